/*
 * A scanning recipe that rewrites logging calls whose arguments carry tainted input. The scanner
 * phase fills a shared PartialTaintAnalysis accumulator through TaintAnalysis.scanner, using the
 * log-injection spec. The edit phase then runs per compilation unit: it asks
 * TaintAnalysis.completeFlows for finished flows, keeps the ids of sinks that are method
 * invocations, and hands them to SanitizeVisitor. That visitor wraps each non-literal operand of a
 * matching call's arguments in a replaceAll call that swaps newline, carriage return and tab for
 * an underscore.
 */
package org.dorlerio.analysis.java.security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.taint.PartialTaintAnalysis;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.analysis.java.taint.TaintFlow;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;

/**
 * Sanitizes user-controlled input before it flows into logging methods by stripping
 * newline, carriage return, and tab characters that could enable log forging.
 */
@EqualsAndHashCode(callSuper = false)
@Value
public class SanitizeLogInjection extends ScanningRecipe<PartialTaintAnalysis> {
    String displayName = "Sanitize log injection vulnerabilities";

    String description = "Sanitizes user-controlled input before it flows into logging methods by " +
            "stripping newline, carriage return, and tab characters that could enable log forging.";

    /**
     * One spec serves both phases, so the scanner and the edit phase agree on which calls count as
     * sources and sinks.
     */
    private static final TaintFlowSpec SPEC = new FindLogInjection.LogInjectionSpec();

    @Override
    public PartialTaintAnalysis getInitialValue(ExecutionContext ctx) {
        return new PartialTaintAnalysis();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(PartialTaintAnalysis acc) {
        return TaintAnalysis.scanner(acc, SPEC);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(PartialTaintAnalysis acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // An empty list returns the unit untouched, so files without log-injection flows
                // are left unchanged.
                List<TaintFlow> flows = TaintAnalysis.completeFlows(cu, acc, SPEC);
                if (flows.isEmpty()) {
                    return cu;
                }
                // SanitizeVisitor matches sinks by UUID, and only method-invocation sinks are kept
                // because it checks nothing but method invocations.
                Set<UUID> sinkIds = new HashSet<>();
                for (TaintFlow flow : flows) {
                    Tree sink = flow.getSink();
                    if (sink instanceof J.MethodInvocation) {
                        sinkIds.add(sink.getId());
                    }
                }
                if (sinkIds.isEmpty()) {
                    return cu;
                }
                return (J.CompilationUnit) new SanitizeVisitor(sinkIds).visitNonNull(cu, ctx);
            }
        };
    }

    private static class SanitizeVisitor extends JavaIsoVisitor<ExecutionContext> {
        private final Set<UUID> sinkIds;

        /**
         * Takes one String expression and appends the replaceAll call, so that "user: " + name
         * becomes "user: " + name.replaceAll(...).
         */
        private static final JavaTemplate SANITIZE_TEMPLATE =
                JavaTemplate.builder("#{any(java.lang.String)}.replaceAll(\"[\\n\\r\\t]\", \"_\")")
                        .build();

        SanitizeVisitor(Set<UUID> sinkIds) {
            this.sinkIds = sinkIds;
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
            // Calling super first rewrites calls nested in the arguments before this call is
            // checked and edited.
            J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
            if (!sinkIds.contains(mi.getId())) {
                return mi;
            }

            List<Expression> args = mi.getArguments();
            // The copy of the argument list is made lazily; it stays null when no argument has a
            // leaf, so the original invocation is returned as it was.
            List<Expression> newArgs = null;

            for (int i = 0; i < args.size(); i++) {
                Expression arg = args.get(i);
                // Find the innermost non-literal leaves to sanitize (targeted, not whole-arg)
                List<Expression> leaves = new ArrayList<>();
                collectNonLiteralLeaves(arg, leaves);
                if (!leaves.isEmpty()) {
                    if (newArgs == null) {
                        newArgs = new ArrayList<>(args);
                    }
                    // Reads from newArgs so that each leaf replacement builds on the previous ones
                    // for the same argument.
                    Expression current = newArgs.get(i);
                    // Sanitize each non-literal leaf in place
                    for (Expression leaf : leaves) {
                        Expression sanitized = SANITIZE_TEMPLATE.apply(
                                new Cursor(getCursor(), leaf),
                                leaf.getCoordinates().replace(),
                                leaf);
                        // replaceIn matches by reference. Each rebuild copies only the Binary
                        // nodes above one leaf, so the other leaf objects are still reachable for
                        // later passes.
                        current = replaceIn(current, leaf, sanitized);
                    }
                    newArgs.set(i, current);
                }
            }

            return newArgs != null ? mi.withArguments(newArgs) : mi;
        }

        /**
         * Descends only through Binary nodes and keeps leaves left to right, so "id=" + id +
         * obj.name yields id and then obj.name. Literals and other node kinds add nothing.
         */
        private void collectNonLiteralLeaves(Expression expr, List<Expression> leaves) {
            if (expr instanceof J.Binary) {
                J.Binary binary = (J.Binary) expr;
                collectNonLiteralLeaves(binary.getLeft(), leaves);
                collectNonLiteralLeaves(binary.getRight(), leaves);
            } else if (expr instanceof J.Identifier ||
                       expr instanceof J.FieldAccess ||
                       expr instanceof J.MethodInvocation) {
                leaves.add(expr);
            }
        }

        private Expression replaceIn(Expression root, Expression target, Expression replacement) {
            if (root == target) {
                // Keeping the original prefix preserves the whitespace and comments that stood
                // before the replaced leaf.
                return replacement.withPrefix(root.getPrefix());
            }
            if (root instanceof J.Binary) {
                J.Binary binary = (J.Binary) root;
                return binary
                        .withLeft(replaceIn(binary.getLeft(), target, replacement))
                        .withRight(replaceIn(binary.getRight(), target, replacement));
            }
            // Mirrors collectNonLiteralLeaves: the search goes no deeper than Binary nodes, so a
            // leaf found there is always reachable here.
            return root;
        }
    }
}
