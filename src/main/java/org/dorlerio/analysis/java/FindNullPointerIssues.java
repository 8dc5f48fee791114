package org.dorlerio.analysis.java;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.PathSensitiveAnalysisResult;
import org.dorlerio.analysis.dataflow.PathSensitiveFact;
import org.dorlerio.analysis.java.controlflow.ControlFlowGraphs;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.dataflow.NullFact;
import org.dorlerio.analysis.java.dataflow.PathCondition;
import org.dorlerio.analysis.java.dataflow.PathSensitiveNullAnalysis;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.marker.SearchResult;

/**
 * Detects potential null pointer dereferences using path-sensitive analysis
 * to distinguish between definite NPEs, possible NPEs, and safe dereferences.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNullPointerIssues extends Recipe {

    String displayName = "Find null pointer issues";

    String description = "Detects potential null pointer dereferences using path-sensitive analysis " +
            "to distinguish between definite NPEs, possible NPEs, and safe dereferences.";

    private enum NullPointerStatus {
        DEFINITELY_NULL,
        POSSIBLY_NULL,
        DEFINITELY_NON_NULL,
        UNKNOWN
    }
    
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // The graphs are built or fetched once per compilation unit and shared by every
                // method visited afterwards.
                ControlFlowGraphs cfgs = ControlFlowSupport.getOrBuildCfgs(cu);
                
                doAfterVisit(new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Methods without a body, such as abstract or interface methods, are
                        // skipped.
                        if (method.getBody() == null) {
                            return method;
                        }

                        // Get control flow graph for this method
                        ControlFlowGraph cfg = cfgs.getCfg(method);
                        if (cfg == null) {
                            return method;
                        }

                        // Run null analysis on this method
                        PathSensitiveNullAnalysis nullAnalysis = new PathSensitiveNullAnalysis(cfg);
                        PathSensitiveAnalysisResult<NullFact> analysisResult =
                            nullAnalysis.analyze();

                        // Get raw block facts (entry facts for each block)
                        Map<BasicBlock, Set<PathSensitiveFact<NullFact>>> blockEntryFacts =
                            analysisResult.getRawBlockFacts();

                        // Map each statement to the facts that are active when that statement executes
                        Map<Statement, Set<PathSensitiveFact<NullFact>>> statementFactsBefore = new HashMap<>();

                        // For each block, track facts as we go through statements
                        for (BasicBlock block : cfg.getAllBlocks()) {
                            Set<PathSensitiveFact<NullFact>> currentFacts =
                                blockEntryFacts.getOrDefault(block, new HashSet<>());

                            // Nodes that are not Statements are skipped and do not change the
                            // running facts.
                            for (Object node : block.getStatements()) {
                                if (node instanceof Statement) {
                                    Statement stmt = (Statement) node;

                                    // Record the facts BEFORE this statement
                                    statementFactsBefore.put(stmt, new HashSet<>(currentFacts));

                                    // Transfer the facts through this statement to get facts AFTER
                                    Set<PathSensitiveFact<NullFact>> factsAfterStmt = new HashSet<>();
                                    for (PathSensitiveFact<NullFact> fact : currentFacts) {
                                        Set<NullFact> baseFacts = Collections.singleton(fact.getFact());
                                        Set<NullFact> transferred = nullAnalysis.transferStatement(
                                            stmt, baseFacts, fact.getPathCondition()
                                        );
                                        for (NullFact newFact : transferred) {
                                            factsAfterStmt.add(new PathSensitiveFact<>(fact.getPathCondition(), newFact));
                                        }
                                    }

                                    // If there were no facts at all, let the statement generate its own facts
                                    if (factsAfterStmt.isEmpty() && currentFacts.isEmpty()) {
                                        Set<NullFact> transferred = nullAnalysis.transferStatement(
                                            stmt, new HashSet<>(), new PathCondition()
                                        );
                                        for (NullFact newFact : transferred) {
                                            factsAfterStmt.add(new PathSensitiveFact<>(new PathCondition(), newFact));
                                        }
                                    }

                                    // Use the facts after this statement for the next iteration
                                    currentFacts = factsAfterStmt;
                                }
                            }
                        }

                        // Now visit method invocations and field accesses to check variable states
                        doAfterVisit(new JavaIsoVisitor<ExecutionContext>() {
                            @Override
                            public J.MethodInvocation visitMethodInvocation(
                                J.MethodInvocation methodInvocation, ExecutionContext ctx) {
                                // The receiver and arguments are checked first, as calls of their own
                                methodInvocation = super.visitMethodInvocation(methodInvocation, ctx);
                                // Check if this is a method call on a variable
                                if (methodInvocation.getSelect() instanceof J.Identifier) {
                                    J.Identifier receiver = (J.Identifier) methodInvocation.getSelect();
                                    JavaType.Variable var = extractVariable(receiver);

                                    if (var == null) {
                                        return methodInvocation;
                                    }

                                    // Find the statement containing this method invocation
                                    Statement containingStmt =
                                        findContainingStatement(getCursor(), statementFactsBefore);
                                    Set<PathSensitiveFact<NullFact>> facts =
                                        statementFactsBefore.get(containingStmt);

                                    if (facts != null) {
                                        // DEFINITELY_NON_NULL and UNKNOWN results leave the node
                                        // unmarked.
                                        NullPointerStatus status = checkNullStatus(var, facts);

                                        if (status == NullPointerStatus.DEFINITELY_NULL) {
                                            return SearchResult.found(methodInvocation,
                                                "Definite null pointer dereference");
                                        } else if (status == NullPointerStatus.POSSIBLY_NULL) {
                                            return SearchResult.found(methodInvocation,
                                                "Possible null pointer dereference");
                                        }
                                    }
                                }

                                return methodInvocation;
                            }

                            @Override
                            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                                // The target is checked first, as in `x.f.g`
                                fieldAccess = super.visitFieldAccess(fieldAccess, ctx);
                                // Check field access on a variable
                                if (fieldAccess.getTarget() instanceof J.Identifier) {
                                    J.Identifier target = (J.Identifier) fieldAccess.getTarget();
                                    JavaType.Variable var = extractVariable(target);

                                    if (var == null) {
                                        return fieldAccess;
                                    }

                                    // Find the statement containing this field access
                                    Statement containingStmt =
                                        findContainingStatement(getCursor(), statementFactsBefore);
                                    Set<PathSensitiveFact<NullFact>> facts =
                                        statementFactsBefore.get(containingStmt);

                                    if (facts != null) {
                                        NullPointerStatus status = checkNullStatus(var, facts);

                                        if (status == NullPointerStatus.DEFINITELY_NULL) {
                                            return SearchResult.found(fieldAccess,
                                                "Definite null pointer dereference");
                                        } else if (status == NullPointerStatus.POSSIBLY_NULL) {
                                            return SearchResult.found(fieldAccess,
                                                "Possible null pointer dereference");
                                        }
                                    }
                                }

                                return fieldAccess;
                            }
                        });

                        // The methods of local and anonymous classes in the body have graphs of
                        // their own
                        return super.visitMethodDeclaration(method, ctx);
                    }
                });

                return cu;
            }
        };
    }

    private NullPointerStatus checkNullStatus(JavaType.@Nullable Variable var, Set<PathSensitiveFact<NullFact>> facts) {
        // An empty fact set gives UNKNOWN, so nothing is reported. A non-empty set with no fact
        // about the variable gives POSSIBLY_NULL, and that is reported.
        if (facts.isEmpty() || var == null) {
            return NullPointerStatus.UNKNOWN;
        }

        // Track all possible states for better decision-making
        boolean hasDefinitelyNull = false;
        boolean hasDefinitelyNonNull = false;
        boolean hasPossiblyNull = false;
        boolean hasFactForVariable = false;

        for (PathSensitiveFact<NullFact> pathFact : facts) {
            // Check if the path is feasible
            if (!pathFact.isFeasible()) {
                continue; // Skip infeasible paths
            }

            NullFact fact = pathFact.getFact();

            // Check if this fact is about our variable
            // Use EITHER variable identity OR name matching; the seed fact matches no variable
            // but still lends its path condition below
            boolean factMatchesVar = !NullFact.NO_VARIABLE.equals(fact.getVariableName()) &&
                                    ((fact.getVariable() != null && fact.getVariable().equals(var)) ||
                                    (fact.getVariableName() != null && fact.getVariableName().equals(var.getName())));

            if (factMatchesVar) {
                hasFactForVariable = true;

                // In path-sensitive analysis, we trust the fact itself
                // The fact was computed based on the control path that led to this block
                switch (fact.getStatus()) {
                    case DEFINITELY_NULL:
                        hasDefinitelyNull = true;
                        break;
                    case DEFINITELY_NON_NULL:
                        hasDefinitelyNonNull = true;
                        break;
                    case UNKNOWN:
                        hasPossiblyNull = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Fact doesn't directly match our variable, but check path condition
                // to see if this gives us information about our variable
                PathCondition condition = pathFact.getPathCondition();
                if (condition.isDefinitelyNull(var)) {
                    // Path condition tells us this path has a null value for our variable
                    hasDefinitelyNull = true;
                    hasFactForVariable = true;
                } else if (condition.isDefinitelyNonNull(var)) {
                    hasDefinitelyNonNull = true;
                    hasFactForVariable = true;
                }
            }
        }

        // If we have no facts for this variable, it's a potential NPE
        if (!hasFactForVariable) {
            return NullPointerStatus.POSSIBLY_NULL;
        }

        // Determine final status based on what we found
        if (hasDefinitelyNull && !hasDefinitelyNonNull && !hasPossiblyNull) {
            // All relevant paths agree it must be null
            return NullPointerStatus.DEFINITELY_NULL;
        } else if (hasDefinitelyNonNull && !hasDefinitelyNull && !hasPossiblyNull) {
            // All paths agree it's definitely non-null
            return NullPointerStatus.DEFINITELY_NON_NULL;
        } else if (hasDefinitelyNull || hasPossiblyNull) {
            // Mixed facts or unknown - be conservative
            return NullPointerStatus.POSSIBLY_NULL;
        } else {
            // This is reached only when every matching fact had a status the switch does not
            // handle.
            return NullPointerStatus.UNKNOWN;
        }
    }

    private JavaType.@Nullable Variable extractVariable(J.Identifier identifier) {
        // The identifier's own type is used only if it is a Variable. Otherwise this falls back to
        // the field type, and null means the reference is not checked.
        if (identifier.getType() instanceof JavaType.Variable) {
            return (JavaType.Variable) identifier.getType();
        }

        // Try to extract from field type
        if (identifier.getFieldType() != null) {
            return identifier.getFieldType();
        }

        return null;
    }

    private static Statement findContainingStatement(Cursor cursor, Map<Statement, ?> recorded) {
        // The walk starts at the cursor's own value, so a node that is itself a Statement is
        // the first one found. The loop assumes some Statement encloses the cursor.
        while (!(cursor.getValue() instanceof Statement)) {
            cursor = cursor.getParentTreeCursor();
        }
        // A recorded statement inside another recorded one, such as the call in `s = s.trim()`,
        // gives way to the outermost: the graph lists it after that one, whose effect it must
        // not see.
        Statement found = cursor.getValue();
        for (Cursor up = cursor; recorded.containsKey(found) && !(up.getValue() instanceof J.Block);
             up = up.getParentTreeCursor()) {
            if (recorded.containsKey(up.getValue())) {
                found = up.getValue();
            }
        }
        return found;
    }
}
