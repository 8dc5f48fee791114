package org.dorlerio.analysis.java.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.PathSensitiveForwardDataFlowAnalysis;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.search.SemanticallyEqual;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;

/**
 * A path-sensitive null analysis that tracks null information along execution paths.
 *
 * This analysis uses the path condition to recognize conditions like:
 * - if (x == null) { ... }
 * - if (x != null) { ... }
 */
public class PathSensitiveNullAnalysis extends PathSensitiveForwardDataFlowAnalysis<NullFact> {

    /**
     * The graph is kept by the base class; this class only supplies the initial facts and the
     * transfer functions.
     */
    public PathSensitiveNullAnalysis(ControlFlowGraph cfg) {
        super(cfg);
    }

    @Override
    protected Set<NullFact> getInitialBaseFacts() {
        // For null analysis, we typically don't have initial null facts
        Set<NullFact> initialFacts = new HashSet<>();

        // Use the unchecked null marker for variables we know nothing about
        // This ensures method parameters and fields are inferred as UNKNOWN
        if (initialFacts.isEmpty()) {
            // The fact carries no variable, so it stands for "nothing known" and names no
            // variable.
            initialFacts.add(new NullFact(null, NullFact.NullStatus.UNKNOWN, null, null));
        }

        return initialFacts;
    }

    /**
     * Transfer function for basic blocks.
     * Applies facts implied by the path constraints, then processes the block's statements.
     */
    @Override
    protected Set<NullFact> transferBase(BasicBlock block, Set<NullFact> inFacts, PathCondition pathCondition) {
        // Create a mutable map to track facts by variable
        Map<String, NullFact> factMap = new HashMap<>();
        // Facts are keyed by variable name, so a later fact for the same name replaces an earlier
        // one, including for different variables that share a name.
        for (NullFact fact : inFacts) {
            factMap.put(fact.getVariableName(), fact);
        }
        
        // Extract and add facts from path constraints
        for (PathCondition.Constraint constraint : pathCondition.getConstraints()) {
            // Check for null/non-null checks in conditions
            if (isNullCheck(constraint.getCondition())) {
                // The cast holds because isNullCheck returned true only for a J.Binary. The result
                // is still null when the non-null side is not a plain identifier, for example `a.b
                // == null` or `foo() == null`.
                JavaType.Variable var = extractNullCheck((J.Binary) constraint.getCondition());
                if (var != null && var.getName() != null) {
                    // Example: the constraint `x != null` with mustBeTrue false gives
                    // DEFINITELY_NULL, and `null == x` with mustBeTrue false gives
                    // DEFINITELY_NON_NULL.
                    NullFact.NullStatus status;
                    
                    // Determine the null status based on the condition and whether it must be true
                    if (impliesNull(constraint.getCondition(), constraint.isMustBeTrue(), var)) {
                        status = NullFact.NullStatus.DEFINITELY_NULL;
                    } else if (impliesNonNull(constraint.getCondition(), constraint.isMustBeTrue(), var)) {
                        status = NullFact.NullStatus.DEFINITELY_NON_NULL;
                    } else {
                        continue; // Can't determine null status from this constraint
                    }
                    
                    // Create and add the fact
                    NullFact fact = new NullFact(var, status, null, null);
                    // Facts from the path constraints replace any incoming fact for the same name,
                    // because the constraint holds on this path.
                    factMap.put(var.getName(), fact);
                }
            }
        }
        
        // Check for combinations that prove facts
        inferFromConstraintCombinations(pathCondition, factMap);

        // Process each statement in the block with the path condition context
        for (Tree tree : block.getStatements()) {
            // Non-statement trees in the block are skipped, so a bare expression changes no facts.
            if (tree instanceof Statement) {
                Statement stmt = (Statement) tree;

                // Statements run in block order after the path facts, so an assignment here
                // overrides what the path condition said about that variable.
                processStatement(stmt, factMap, pathCondition);
            }
        }

        return new HashSet<>(factMap.values());
    }

    /**
     * Process a statement to extract or generate null facts.
     */
    private void processStatement(Statement stmt, Map<String, NullFact> facts, PathCondition pathCondition) {
        // Track variable declarations and assignments
        new JavaIsoVisitor<Void>() {
            // Each declared variable with an initializer gets a fact. Declarations without one
            // leave any earlier fact in place. The visitor does not descend into initializers.
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                    Void unused) {
                for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                    if (var.getInitializer() != null && var.getVariableType() != null) {
                        // Check path condition for more precise null status
                        NullFact.NullStatus status = determineNullStatus(var.getInitializer(), facts, pathCondition);
                        NullFact fact = new NullFact(var.getVariableType(), status, var, var.getName());
                        // The key is the simple name, which matches the `var.getName()` key used
                        // for path facts.
                        facts.put(var.getSimpleName(), fact);
                    }
                }
                return multiVariable;
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Void unused) {
                // Only plain identifiers are tracked; `this.x = ...` or `a[i] = ...` produce no
                // fact. Inner chained assignments are not visited, because super is not called.
                if (assignment.getVariable() instanceof J.Identifier) {
                    J.Identifier id = (J.Identifier) assignment.getVariable();
                    JavaType.Variable varType = extractVariable(id);
                    if (varType != null) {
                        // Check path condition for more precise null status
                        NullFact.NullStatus status = determineNullStatus(
                                assignment.getAssignment(), facts, pathCondition);
                        NullFact fact = new NullFact(varType, status, assignment, id);
                        facts.put(id.getSimpleName(), fact);
                    }
                }
                return assignment;
            }

            // super is called here, so declarations and assignments inside the branches are also
            // recorded, in visiting order, without regard to which branch runs.
            @Override
            public J.If visitIf(J.If ifStmt, Void unused) {
                // The path condition already accounts for what we're inside
                Tree condition = ifStmt.getIfCondition().getTree();

                if (condition instanceof J.Binary) {
                    J.Binary binary = (J.Binary) condition;
                    // The result is not used; the path condition information is not overridden
                    extractNullCheck(binary);
                }

                // Continue visiting nested elements
                return super.visitIf(ifStmt, unused);
            }
        }.visitNonNull(stmt, null, new Cursor(null, stmt));
    }
    
    /**
     * Determine null status considering the current path condition.
     */
    private NullFact.NullStatus determineNullStatus(Tree expr, Map<String, NullFact> facts, PathCondition pathCondition) {
        // First check direct expression types
        if (isNullLiteral(expr)) {
            // The checks are ordered: literals and `new` decide at once, then identifiers copy a
            // status. Anything else, such as a method call or field access, is UNKNOWN.
            return NullFact.NullStatus.DEFINITELY_NULL;
        } else if (expr instanceof J.NewClass) {
            return NullFact.NullStatus.DEFINITELY_NON_NULL;
        } else if (expr instanceof J.Literal && ((J.Literal) expr).getValue() != null) {
            return NullFact.NullStatus.DEFINITELY_NON_NULL;
        } else if (expr instanceof J.Identifier) {
            // Example: in `y = x` on a path where `x != null` must be true, y becomes
            // DEFINITELY_NON_NULL even if no fact for x exists yet.
            J.Identifier id = (J.Identifier) expr;
            JavaType.Variable var = extractVariable(id);
            if (var != null) {
                // Check path condition first
                if (pathCondition.isDefinitelyNull(var)) {
                    // The path condition is consulted before the fact map, so a path guarantee
                    // wins over a stale fact for x.
                    return NullFact.NullStatus.DEFINITELY_NULL;
                } else if (pathCondition.isDefinitelyNonNull(var)) {
                    return NullFact.NullStatus.DEFINITELY_NON_NULL;
                }
                
                // Then check existing facts
                NullFact existingFact = facts.get(id.getSimpleName());
                if (existingFact != null) {
                    return existingFact.getStatus();
                }
            }
        }
        
        return NullFact.NullStatus.UNKNOWN;
    }

    /**
     * Transfer function for individual statements.
     */
    public Set<NullFact> transferStatement(Statement stmt, Set<NullFact> inFacts, PathCondition pathCondition) {
        // Create a mutable map
        Map<String, NullFact> factMap = new HashMap<>();
        // Unlike transferBase, constraint facts are not added to the map here. The path condition
        // is used only through determineNullStatus.
        for (NullFact fact : inFacts) {
            factMap.put(fact.getVariableName(), fact);
        }
        
        // Apply the same statement processing logic as in transferBase
        processStatement(stmt, factMap, pathCondition);
        
        return new HashSet<>(factMap.values());
    }
    
    private boolean isNullLiteral(Tree expr) {
        return expr instanceof J.Literal && ((J.Literal) expr).getValue() == null;
    }
    
    private JavaType.Variable extractVariable(J.Identifier identifier) {
        // The identifier's own type is preferred when it is a variable type; otherwise the field
        // type is used. Null means the identifier is not a known variable.
        if (identifier.getType() instanceof JavaType.Variable) {
            return (JavaType.Variable) identifier.getType();
        }
        if (identifier.getFieldType() != null) {
            return identifier.getFieldType();
        }
        return null;
    }
    
    /**
     * Extract a variable checked against null, or null if it's not a null check.
     */
    private JavaType.Variable extractNullCheck(J.Binary binary) {
        // Only the operand form `identifier == null` in either order is recognised. `null == null`
        // and `foo() != null` return null.
        if (binary.getOperator() == J.Binary.Type.Equal ||
                binary.getOperator() == J.Binary.Type.NotEqual) {
            // Check for x == null or x != null pattern
            if (isNullLiteral(binary.getRight()) && binary.getLeft() instanceof J.Identifier) {
                return extractVariable((J.Identifier) binary.getLeft());
            }
            // Check for null == x or null != x pattern
            if (isNullLiteral(binary.getLeft()) && binary.getRight() instanceof J.Identifier) {
                return extractVariable((J.Identifier) binary.getRight());
            }
        }
        return null;
    }
    
    /**
     * Check if a condition is a null check.
     */
    private boolean isNullCheck(Tree condition) {
        // This is looser than extractNullCheck: any ==/!= with a null literal on either side
        // counts, even when no variable can be extracted.
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            if (binary.getOperator() == J.Binary.Type.Equal ||
                    binary.getOperator() == J.Binary.Type.NotEqual) {
                return isNullLiteral(binary.getLeft()) || isNullLiteral(binary.getRight());
            }
        }
        return false;
    }
    
    /**
     * Check if a condition implies a variable is null.
     */
    private boolean impliesNull(Tree condition, boolean mustBeTrue, JavaType.Variable variable) {
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            JavaType.Variable checkedVar = extractNullCheck(binary);
            
            // Variables are compared with equals, not by name, so two variables with the same name
            // still count as different here.
            if (checkedVar != null && checkedVar.equals(variable)) {
                // x == null or null == x
                if (binary.getOperator() == J.Binary.Type.Equal) {
                    return mustBeTrue;
                }
                // x != null or null != x
                if (binary.getOperator() == J.Binary.Type.NotEqual) {
                    return !mustBeTrue;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if a condition implies a variable is non-null.
     */
    private boolean impliesNonNull(Tree condition, boolean mustBeTrue, JavaType.Variable variable) {
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            JavaType.Variable checkedVar = extractNullCheck(binary);
            
            if (checkedVar != null && checkedVar.equals(variable)) {
                // x != null or null != x
                if (binary.getOperator() == J.Binary.Type.NotEqual) {
                    return mustBeTrue;
                }
                // x == null or null == x
                if (binary.getOperator() == J.Binary.Type.Equal) {
                    return !mustBeTrue;
                }
            }
        }
        return false;
    }
    
    /**
     * Infer facts from combinations of constraints.
     * For example, if we know (A && B) is false and A is true, then we know B is false.
     */
    private void inferFromConstraintCombinations(PathCondition pathCondition, Map<String, NullFact> factMap) {
        // Only one level of `&&` is inspected. Example: with `x != null` true and `(x != null && y
        // == null)` false, `y == null` is taken as false, so y is non-null.
        List<PathCondition.Constraint> constraints = pathCondition.getConstraints();
        
        // Look for pattern: constraint with AND condition that is false
        for (PathCondition.Constraint constraint : constraints) {
            if (!constraint.isMustBeTrue() && constraint.getCondition() instanceof J.Binary) {
                J.Binary binary = (J.Binary) constraint.getCondition();
                
                // If (A && B) is false and we know A is true, then B is false
                if (binary.getOperator() == J.Binary.Type.And) {
                    Tree leftCond = binary.getLeft();
                    Tree rightCond = binary.getRight();
                    
                    // Check if we know one side is true
                    boolean leftIsTrue = isConditionKnownTrue(leftCond, constraints);
                    boolean rightIsTrue = isConditionKnownTrue(rightCond, constraints);
                    
                    // When both sides are known true, or neither is, nothing is inferred.
                    if (leftIsTrue && !rightIsTrue) {
                        // Right side must be false if AND is false
                        addNegatedFact(rightCond, factMap);
                    } else if (rightIsTrue && !leftIsTrue) {
                        // Left side must be false if AND is false  
                        addNegatedFact(leftCond, factMap);
                    }
                }
            }
        }
    }
    
    /**
     * Check if a condition is known to be true based on path constraints.
     */
    private boolean isConditionKnownTrue(Tree condition, List<PathCondition.Constraint> constraints) {
        for (PathCondition.Constraint constraint : constraints) {
            // Only constraints that must be true count. Matching is by tree identity or semantic
            // equality, not by text.
            if (constraint.isMustBeTrue() && treesEqual(constraint.getCondition(), condition)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Add a negated fact for a condition.
     */
    private void addNegatedFact(Tree condition, Map<String, NullFact> factMap) {
        // If condition is "x == null" and it's false, x is non-null
        if (isNullCheck(condition) && condition instanceof J.Binary) {
            // The isNullCheck test admits only binaries, so the cast holds. extractNullCheck may
            // still return null for non-identifier operands.
            J.Binary binary = (J.Binary) condition;
            JavaType.Variable var = extractNullCheck(binary);
            
            if (var != null && var.getName() != null) {
                NullFact.NullStatus status;
                if (binary.getOperator() == J.Binary.Type.NotEqual) {
                    // x != null is false means x is null
                    status = NullFact.NullStatus.DEFINITELY_NULL;
                } else {
                    // x == null is false means x is non-null
                    status = NullFact.NullStatus.DEFINITELY_NON_NULL;
                }
                
                // Only add if we don't already have a contradictory fact
                if (!factMap.containsKey(var.getName()) || 
                    factMap.get(var.getName()).getStatus() == NullFact.NullStatus.UNKNOWN) {
                    NullFact fact = new NullFact(var, status, null, null);
                    factMap.put(var.getName(), fact);
                }
            }
        }
    }
    
    /**
     * Check if two trees represent the same expression.
     */
    private boolean treesEqual(Tree t1, Tree t2) {
        // Reference equality, otherwise semantic equality
        return t1 == t2 || (t1 instanceof J && t2 instanceof J && 
               SemanticallyEqual.areEqual((J) t1, (J) t2));
    }
}
