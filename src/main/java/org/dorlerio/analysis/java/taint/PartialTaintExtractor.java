package org.dorlerio.analysis.java.taint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.java.controlflow.ControlFlowGraphs;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.controlflow.JControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;

/**
 * Runs taint analysis on all method bodies, lambdas and initializer blocks in a compilation unit
 * and collects the complete flows found.
 * <p>
 * Tainted fields and tainted method returns are also recorded so that they can be
 * used when analyzing other compilation units.
 */
class PartialTaintExtractor extends JavaIsoVisitor<ExecutionContext> {
    final TaintFlowSpec spec;
    final PartialTaintAnalysis acc;

    PartialTaintExtractor(final TaintFlowSpec spec, final PartialTaintAnalysis acc) {
        this.spec = spec;
        this.acc = acc;
    }

    @Override
    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
        // A unit that cannot contribute is returned untouched, and nothing is added to acc.
        if (!TaintAnalysis.mayContributeTaint(cu, spec, acc)) {
            return cu;
        }

        // Both phases below share these graphs, which are built once per compilation unit.
        ControlFlowGraphs cfgs = ControlFlowSupport.getOrBuildCfgs(cu);

        // Phase 1: Analyze class-level fields to populate taintedFields
        // This must happen before analyzing methods so methods can see field taint
        new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(
                    J.VariableDeclarations multiVariable, ExecutionContext executionContext) {

                // Only process class-level field declarations
                if (getCursor().getParentTreeCursor().getValue() instanceof J.Block
                        && getCursor().getParentTreeCursor().getParentTreeCursor()
                        .getValue() instanceof J.ClassDeclaration) {

                    // Only fields with an initializer and a resolved type are recorded. put
                    // replaces any entry already held for the field, unlike the merge used in
                    // extractPartialFlows.
                    for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                        if (var.getInitializer() != null) {
                            JavaType.Variable fieldType = var.getVariableType();
                            if (fieldType != null) {
                                Set<TaintType> taintTypes =
                                        TaintAnalysis.getTaintTypesFromInitializer(var.getInitializer(), spec,
                                                new Cursor(getCursor(), var.getInitializer()));
                                if (!taintTypes.isEmpty()) {
                                    Cursor initializerCursor = new Cursor(getCursor(), var.getInitializer());
                                    acc.getTaintedFields().put(fieldType,
                                            new PartialTaintAnalysis.TaintedField(fieldType, taintTypes, initializerCursor));
                                }
                            }
                        }
                    }
                    // Both branches recurse, so fields of nested classes are also reached.
                    return super.visitVariableDeclarations(multiVariable, executionContext);
                }
                return super.visitVariableDeclarations(multiVariable, executionContext);
            }
        }.visit(cu, ctx);

        // Phase 2: Analyze methods, initializer blocks, and lambdas to collect flows
        new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext executionContext) {
                // If no graph exists for this method, nothing is analyzed or recorded for it.
                ControlFlowGraph cfg = cfgs.getCfg(method);
                if (cfg != null) {
                    TaintFlowSpec effectiveSpec = spec;

                    // Check if any parameters are annotated with taint sources
                    Map<String, Set<? extends TaintType>> annotatedParams = new HashMap<>();
                    // Every name in one declaration, e.g. "a, b", gets the same source types,
                    // keyed by simple name.
                    for (Statement param : method.getParameters()) {
                        if (param instanceof J.VariableDeclarations) {
                            J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                            Set<? extends TaintType> paramTypes = spec.matchParameterSource(varDecl);
                            if (!paramTypes.isEmpty()) {
                                for (J.VariableDeclarations.NamedVariable var : varDecl.getVariables()) {
                                    annotatedParams.put(var.getSimpleName(), paramTypes);
                                }
                            }
                        }
                    }

                    // Create a wrapper spec if we have annotated parameters
                    if (!annotatedParams.isEmpty()) {
                        // The wrapper is used only when some parameter matched. Otherwise the
                        // plain spec is used.
                        effectiveSpec = new TaintAnalysis.AnnotationParameterTaintSpec(spec, method, annotatedParams);
                    }

                    // Passing the shared field map lets Phase 1 results, and fields from earlier
                    // units, seed the analysis.
                    TaintAnalysis analysis = new TaintAnalysis(cfg, effectiveSpec, cu, acc.getTaintedFields());
                    TaintFlows result = analysis.analyze();
                    extractPartialFlows(result, acc, cfg);

                    // Track tainted method return values for cross-file inference
                    if (method.getMethodType() != null) {
                        extractTaintedMethodReturns(result, acc, cfg, method.getMethodType());
                    }
                }
                // Recursing reaches lambdas and the methods of local or anonymous classes inside
                // the body, which have graphs of their own.
                return super.visitMethodDeclaration(method, executionContext);
            }

            @Override
            public J.Lambda visitLambda(J.Lambda lambda, ExecutionContext executionContext) {
                ControlFlowGraph cfg = cfgs.getCfg(lambda);
                if (cfg != null) {
                    // Lambdas use the plain spec. Annotated lambda parameters are not treated as
                    // sources.
                    TaintAnalysis analysis = new TaintAnalysis(cfg, spec, cu, acc.getTaintedFields());
                    TaintFlows result = analysis.analyze();
                    extractPartialFlows(result, acc, cfg);
                }
                // Recursing reaches lambdas nested inside this lambda.
                return super.visitLambda(lambda, executionContext);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext executionContext) {
                // Process initializer blocks declared directly in the class body
                for (Statement statement : classDecl.getBody().getStatements()) {
                    // This matches every block directly in the class body, whether or not it is
                    // static.
                    if (statement instanceof J.Block) {
                        J.Block initializerBlock = (J.Block) statement;
                        ControlFlowGraph cfg = cfgs.getCfg(initializerBlock);
                        if (cfg != null) {
                            // Unlike methods and lambdas, initializer blocks are analyzed without
                            // the shared tainted-field map.
                            TaintAnalysis analysis = new TaintAnalysis(cfg, spec, cu);
                            TaintFlows result = analysis.analyze();
                            extractPartialFlows(result, acc, cfg);
                        }
                    }
                }
                // Recursing reaches methods, lambdas and blocks of nested classes.
                return super.visitClassDeclaration(classDecl, executionContext);
            }
        }.visit(cu, ctx);

        // The tree is never modified. This visitor only fills acc.
        return cu;
    }

    /**
     * Extract complete flows from a TaintFlows result and store them in acc.getPartialFlows().
     * Also tracks tainted fields for cross-file analysis.
     */
    final void extractPartialFlows(TaintFlows result, PartialTaintAnalysis acc, ControlFlowGraph cfg) {
        // Each flow is stored as COMPLETE_FLOW with the three location fields null. The source
        // text is null when the flow has no source.
        for (TaintFlow flow : result.getFlows()) {
            acc.getPartialFlows().add(PartialTaintFlow.fromCompleteFlow(flow));
        }

        // Check for tainted fields
        result.allFacts().forEach(tv -> {
            // Only field facts with a resolved variable are recorded. Local facts stay within this
            // unit.
            if (tv.isField() && tv.getVariable() != null) {
                // Track this field as tainted for cross-file analysis
                Cursor sourceCursor = null;
                // The cursor stays null when the fact has no location or the graph is not a
                // JControlFlowGraph.
                if (tv.getLocation() != null && cfg instanceof JControlFlowGraph) {
                    sourceCursor = ((JControlFlowGraph) cfg).getCursor(tv.getLocation());
                }
                PartialTaintAnalysis.TaintedField newField = new PartialTaintAnalysis.TaintedField(
                        tv.getVariable(), tv.getTaintTypes(), sourceCursor);
                // Taint types are unioned, e.g. {PII} then {CREDENTIALS} gives {PII, CREDENTIALS}.
                // The first entry's field and cursor are kept.
                acc.getTaintedFields().merge(tv.getVariable(), newField,
                        (existing, newOne) -> {
                            Set<TaintType> combined = new HashSet<>(existing.getTaintTypes());
                            combined.addAll(newOne.getTaintTypes());
                            return new PartialTaintAnalysis.TaintedField(
                                    existing.getField(), combined, existing.getSourceCursor());
                        });
            }
        });
    }

    /**
     * Extract tainted method returns from a TaintFlows result for cross-file analysis.
     * Identifies return statements where tainted values flow to the method's return.
     */
    final void extractTaintedMethodReturns(TaintFlows result, PartialTaintAnalysis acc, ControlFlowGraph cfg,
                                            JavaType.@Nullable Method methodType) {
        // The caller already checks this, but the method also guards on its own.
        if (methodType == null) {
            return;
        }

        // Traverse CFG to find return statements with tainted values
        for (BasicBlock block : cfg.getAllBlocks()) {
            for (Tree stmt : block.getStatements()) {
                if (stmt instanceof J.Return) {
                    J.Return returnStmt = (J.Return) stmt;
                    // A bare "return;" carries no value and is skipped.
                    if (returnStmt.getExpression() != null) {
                        // Check if this return has tainted data flowing through it
                        Set<TaintedValue> taints = result.getFactsAfter(returnStmt);

                        // Check if the return expression itself is in the tainted set
                        Set<TaintType> returnTaintTypes = getReturnExpressionTaintTypes(
                                returnStmt.getExpression(), taints);

                        // An empty set means no fact matched this return, so nothing is recorded
                        // for it.
                        if (!returnTaintTypes.isEmpty()) {
                            Cursor returnCursor = null;
                            if (cfg instanceof JControlFlowGraph) {
                                returnCursor = ((JControlFlowGraph) cfg).getCursor(returnStmt);
                            }

                            // Types are unioned across all returns of the method, e.g. one branch
                            // giving PII and another SQL_INJECTION records both. The first
                            // return's cursor is kept.
                            PartialTaintAnalysis.TaintedMethodReturn taintedReturn =
                                    new PartialTaintAnalysis.TaintedMethodReturn(
                                            methodType, returnTaintTypes, returnCursor);

                            // Merge with existing method returns
                            acc.getTaintedMethodReturns().merge(methodType, taintedReturn,
                                    (existing, newOne) -> {
                                        Set<TaintType> combined = new HashSet<>(existing.getTaintTypes());
                                        combined.addAll(newOne.getTaintTypes());
                                        return new PartialTaintAnalysis.TaintedMethodReturn(
                                                existing.getMethod(), combined,
                                                existing.getReturnCursor());
                                    });
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the taint types for a return expression by looking up what taints the expression produces.
     */
    private Set<TaintType> getReturnExpressionTaintTypes(Expression expr, Set<TaintedValue> taints) {
        Set<TaintType> taintTypes = new HashSet<>();

        // Both rules below may add types for the same fact. The location test compares node
        // identity, not equality.
        for (TaintedValue tv : taints) {
            // Match by location (for method invocations and direct expressions)
            if (tv.getLocation() == expr) {
                taintTypes.addAll(tv.getTaintTypes());
            }
            // Match by variable type (for identifiers like "data")
            if (expr instanceof J.Identifier && tv.getVariable() != null) {
                J.Identifier id = (J.Identifier) expr;
                // This matches the variable the identifier refers to, which covers fields and
                // locals alike.
                if (id.getFieldType() != null && tv.getVariable().equals(id.getFieldType())) {
                    taintTypes.addAll(tv.getTaintTypes());
                }
            }
        }

        return taintTypes;
    }
}
