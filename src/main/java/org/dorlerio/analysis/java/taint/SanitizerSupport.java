package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.java.taint.external.ExternalMethodSummaries;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * Decides, for the expression a sink receives, which of the live taints actually reach it and
 * are not removed by a taint remover on every path through it.
 * <p>
 * A taint reaches an expression through a variable or field it names, a synthetic
 * {@code literal:} taint of a literal, or a taint recorded on the node itself (such as the
 * {@code return:} taint of a source call). Operands, parentheses, casts and call arguments pass
 * their taints on; a call passes on its receiver's taints only when an external model says its
 * return value carries the receiver. A call or {@code new} that some spec names as a taint remover
 * takes its removed types off everything that flows into it. The alternatives of a conditional
 * are the paths: a taint type survives when it survives on one of them, as in
 * {@code c ? sanitize(x) : x}.
 */
final class SanitizerSupport {

    private SanitizerSupport() {
    }

    /**
     * What reaches one sink expression.
     */
    static final class SanitizerAnalysisResult {
        /**
         * True when no taint reaches the expression with a type left.
         */
        final boolean allPathsSanitized;

        /**
         * The taints that reach the expression, in the order their uses appear in it, each
         * narrowed to the types that survive the removers.
         */
        final List<TaintedValue> unsanitizedTaints;

        SanitizerAnalysisResult(List<TaintedValue> unsanitizedTaints) {
            this.allPathsSanitized = unsanitizedTaints.isEmpty();
            this.unsanitizedTaints = unsanitizedTaints;
        }
    }

    /**
     * @param expr         the argument, constructor argument or array index the sink receives
     * @param taintedValues the taints live at the sink's statement
     * @param specs        the specs whose taint removers apply
     * @param sinkCursor   the cursor on the invocation, {@code new} or array access; the cursors
     *                     handed to the specs descend from it
     */
    static SanitizerAnalysisResult analyzeExpression(Expression expr, Set<TaintedValue> taintedValues,
                                                     List<TaintFlowSpec> specs, Cursor sinkCursor) {
        Map<TaintedValue, Set<TaintType>> reaching =
                reaching(expr, new Cursor(sinkCursor, expr), taintedValues, specs);
        List<TaintedValue> unsanitized = new ArrayList<>();
        for (Map.Entry<TaintedValue, Set<TaintType>> entry : reaching.entrySet()) {
            unsanitized.add(entry.getKey().withFilteredTypes(entry.getValue()));
        }
        return new SanitizerAnalysisResult(unsanitized);
    }

    /**
     * The taints that reach {@code expr} (whose cursor is {@code cursor}), each with the types
     * that survive on some path. Taints whose types are all removed are left out.
     */
    private static Map<TaintedValue, Set<TaintType>> reaching(Expression expr, Cursor cursor,
                                                              Set<TaintedValue> taints, List<TaintFlowSpec> specs) {
        Map<TaintedValue, Set<TaintType>> found = new LinkedHashMap<>();
        // Taints recorded on this very node, such as the return value of a source call.
        for (TaintedValue taint : taints) {
            if (taint.getSubject() == expr) {
                add(found, taint, taint.getTaintTypes());
            }
        }

        if (expr instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) expr;
            JavaType.Variable idVar = TaintAnalysis.extractVariableType(id);
            for (TaintedValue taint : taints) {
                // The rule of TaintAnalysis.findTaintsInExpression: with types on both sides they
                // must match, and a name-only match never applies to fields.
                if (taint.getVariableName().equals(id.getSimpleName()) &&
                        (idVar != null && taint.getVariable() != null ? taint.matches(idVar) : !taint.isField())) {
                    add(found, taint, taint.getTaintTypes());
                }
            }
        } else if (expr instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) expr;
            JavaType.Variable fieldVar = TaintAnalysis.extractVariableType(fieldAccess);
            for (TaintedValue taint : taints) {
                if (taint.isField() && fieldVar != null && taint.matches(fieldVar)) {
                    add(found, taint, taint.getTaintTypes());
                }
            }
            addAll(found, child(fieldAccess.getTarget(), cursor, taints, specs));
        } else if (expr instanceof J.Literal) {
            String syntheticName = "literal:" + ((J.Literal) expr).getValue();
            for (TaintedValue taint : taints) {
                if (taint.getVariableName().equals(syntheticName)) {
                    add(found, taint, taint.getTaintTypes());
                }
            }
        } else if (expr instanceof J.Ternary) {
            // The condition decides the path; only the two alternatives give the value.
            J.Ternary ternary = (J.Ternary) expr;
            addAll(found, child(ternary.getTruePart(), cursor, taints, specs));
            addAll(found, child(ternary.getFalsePart(), cursor, taints, specs));
        } else if (expr instanceof J.Assignment) {
            addAll(found, child(((J.Assignment) expr).getAssignment(), cursor, taints, specs));
        } else if (expr instanceof J.MethodInvocation) {
            J.MethodInvocation method = (J.MethodInvocation) expr;
            Map<TaintedValue, Set<TaintType>> flowingIn = new LinkedHashMap<>();
            if (method.getSelect() != null && returnsReceiverTaint(method.getMethodType())) {
                addAll(flowingIn, child(method.getSelect(), cursor, taints, specs));
            }
            for (Expression arg : method.getArguments()) {
                addAll(flowingIn, child(arg, cursor, taints, specs));
            }
            addAll(found, remove(flowingIn, removedTypes(cursor, specs)));
        } else if (expr instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) expr;
            Map<TaintedValue, Set<TaintType>> flowingIn = new LinkedHashMap<>();
            for (Expression arg : newClass.getArguments()) {
                addAll(flowingIn, child(arg, cursor, taints, specs));
            }
            addAll(found, remove(flowingIn, removedTypes(cursor, specs)));
        } else {
            // Operands, parentheses, casts, array elements and the like pass on whatever reaches
            // the expressions directly inside them.
            new JavaIsoVisitor<Integer>() {
                @Override
                public @Nullable J visit(@Nullable Tree tree, Integer p) {
                    if (tree != expr && tree instanceof Expression) {
                        addAll(found, reaching((Expression) tree, new Cursor(getCursor(), tree), taints, specs));
                        return (J) tree;
                    }
                    return super.visit(tree, p);
                }
            }.visit(expr, 0, cursor.getParent());
        }
        return found;
    }

    private static Map<TaintedValue, Set<TaintType>> child(Expression child, Cursor parent,
                                                           Set<TaintedValue> taints, List<TaintFlowSpec> specs) {
        return reaching(child, new Cursor(parent, child), taints, specs);
    }

    /**
     * Whether an external model says the call's return value carries its receiver's taint, as
     * TaintAnalysis reads the same summary.
     */
    private static boolean returnsReceiverTaint(JavaType.@Nullable Method methodType) {
        if (methodType == null) {
            return false;
        }
        TaintAnalysis.MethodSummary summary = ExternalMethodSummaries.getExternalSummary(methodType);
        return summary != null && summary.isReturnTaintedByReceiver();
    }

    private static Set<TaintType> removedTypes(Cursor cursor, List<TaintFlowSpec> specs) {
        Set<TaintType> removed = new HashSet<>();
        for (TaintFlowSpec spec : specs) {
            removed.addAll(spec.matchTaintRemovers(cursor));
        }
        return removed;
    }

    private static Map<TaintedValue, Set<TaintType>> remove(Map<TaintedValue, Set<TaintType>> flowingIn,
                                                            Set<TaintType> removed) {
        if (removed.isEmpty()) {
            return flowingIn;
        }
        Map<TaintedValue, Set<TaintType>> remaining = new LinkedHashMap<>();
        for (Map.Entry<TaintedValue, Set<TaintType>> entry : flowingIn.entrySet()) {
            Set<TaintType> types = new HashSet<>(entry.getValue());
            types.removeAll(removed);
            add(remaining, entry.getKey(), types);
        }
        return remaining;
    }

    /**
     * Unions the types of one taint; a taint with no type left is not added.
     */
    private static void add(Map<TaintedValue, Set<TaintType>> found, TaintedValue taint, Set<TaintType> types) {
        if (!types.isEmpty()) {
            found.computeIfAbsent(taint, k -> new HashSet<>()).addAll(types);
        }
    }

    private static void addAll(Map<TaintedValue, Set<TaintType>> found, Map<TaintedValue, Set<TaintType>> more) {
        for (Map.Entry<TaintedValue, Set<TaintType>> entry : more.entrySet()) {
            add(found, entry.getKey(), entry.getValue());
        }
    }
}
