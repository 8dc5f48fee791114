package org.dorlerio.analysis.java.dataflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.ForwardDataFlowAnalysis;
import org.dorlerio.java.tree.J;

/**
 * A forward dataflow analysis that computes reaching definitions.
 * A definition reaches a program point if there exists a path from the
 * definition to that point without any intervening redefinition of the variable.
 * 
 * This analysis tracks which definitions of each variable "reach" each program point.
 */
public class ReachingDefinitionsAnalysis extends ForwardDataFlowAnalysis<Definition, ReachingDefinitions> {

    public ReachingDefinitionsAnalysis(ControlFlowGraph cfg) {
        super(cfg);
    }

    @Override
    protected Set<Definition> transfer(BasicBlock block, Set<Definition> inFacts) {
        // Only the top-level statements of the block are examined; an assignment nested in an
        // expression, such as `foo(x = 1)`, adds no definition.
        Set<Definition> result = new HashSet<>(inFacts);
        
        // Process each statement in the block
        for (Tree stmt : block.getStatements()) {
            // Each handler kills by name and then adds, so within a block the last write to a name
            // is the only one of its definitions that survives.
            if (stmt instanceof J.VariableDeclarations) {
                handleVariableDeclarations((J.VariableDeclarations) stmt, result);
            } else if (stmt instanceof J.Assignment) {
                handleAssignment((J.Assignment) stmt, result);
            } else if (stmt instanceof J.AssignmentOperation) {
                handleAssignmentOperation((J.AssignmentOperation) stmt, result);
            } else if (stmt instanceof J.Unary) {
                handleUnary((J.Unary) stmt, result);
            }
        }
        
        return result;
    }

    /**
     * Handle variable declarations (kills previous definitions and adds new ones if initialized).
     */
    private void handleVariableDeclarations(J.VariableDeclarations decls, Set<Definition> facts) {
        for (J.VariableDeclarations.NamedVariable var : decls.getVariables()) {
            String varName = var.getSimpleName();
            
            // Kill any previous definitions of this variable
            facts.removeIf(def -> def.getVariableName().equals(varName));
            
            // Add new definition only if initialized
            if (var.getInitializer() != null) {
                // The declared variable's name identifier and the NamedVariable are stored as the
                // definition and its location.
                facts.add(new Definition(varName, var.getName(), var));
            }
        }
    }

    /**
     * Handle simple assignments (kills previous definitions and adds new one).
     */
    private void handleAssignment(J.Assignment assignment, Set<Definition> facts) {
        // Only plain identifiers are tracked; field or array targets neither kill nor add
        // definitions.
        if (assignment.getVariable() instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) assignment.getVariable();
            String varName = id.getSimpleName();
            
            // Kill previous definitions
            facts.removeIf(def -> def.getVariableName().equals(varName));
            
            // Add new definition
            facts.add(new Definition(varName, id, assignment));
        }
    }

    /**
     * Handle assignment operations like +=, -=, etc.
     * These both kill and generate a new definition.
     */
    private void handleAssignmentOperation(J.AssignmentOperation assignOp, Set<Definition> facts) {
        if (assignOp.getVariable() instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) assignOp.getVariable();
            String varName = id.getSimpleName();
            
            // Kill previous definitions
            facts.removeIf(def -> def.getVariableName().equals(varName));
            
            // Add new definition
            facts.add(new Definition(varName, id, assignOp));
        }
    }

    /**
     * Handle unary operations like ++, --.
     */
    private void handleUnary(J.Unary unary, Set<Definition> facts) {
        // Only increment and decrement redefine the variable; `-x` or `!x` are reads and are
        // ignored.
        if ((unary.getOperator() == J.Unary.Type.PreIncrement ||
             unary.getOperator() == J.Unary.Type.PostIncrement ||
             unary.getOperator() == J.Unary.Type.PreDecrement ||
             unary.getOperator() == J.Unary.Type.PostDecrement) &&
            unary.getExpression() instanceof J.Identifier) {
            
            J.Identifier id = (J.Identifier) unary.getExpression();
            String varName = id.getSimpleName();
            
            // Kill previous definitions
            facts.removeIf(def -> def.getVariableName().equals(varName));
            
            // Add new definition
            facts.add(new Definition(varName, id, unary));
        }
    }

    /**
     * This is a may-analysis: with `x = 1` in one branch and `x = 2` in the other, both
     * definitions reach the join.
     */
    @Override
    protected Set<Definition> merge(Set<Definition> facts1, Set<Definition> facts2) {
        // Union of all reaching definitions - may-analysis
        Set<Definition> result = new HashSet<>(facts1);
        result.addAll(facts2);
        return result;
    }

    @Override
    protected Set<Definition> getInitialFacts() {
        // Initially, no definitions reach the entry point
        return new HashSet<>();
    }

    /**
     * Get the definitions of the used variable that reach a basic block,
     * according to the given analysis result.
     */
    public static Set<Definition> getReachingDefinitions(
            J.Identifier use,
            BasicBlock block,
            Map<BasicBlock, Set<Definition>> analysisResult) {
        
        // A block with no entry in the result yields a new empty set, not null.
        Set<Definition> reachingDefs = analysisResult.get(block);
        if (reachingDefs == null) {
            return new HashSet<>();
        }
        
        // Filter to only definitions of the variable being used
        String varName = use.getSimpleName();
        Set<Definition> set = new HashSet<>();
        for (Definition def : reachingDefs) {
            if (def.getVariableName().equals(varName)) {
                set.add(def);
            }
        }
        return set;
    }

    @Override
    protected ReachingDefinitions analyzeBasicBlockFacts(Map<BasicBlock, Set<Definition>> blockFacts) {
        return new ReachingDefinitions(blockFacts, cfg);
    }
}
