package org.dorlerio.analysis.java.controlflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.java.dataflow.Definition;
import org.dorlerio.analysis.java.dataflow.ReachingDefinitions;
import org.dorlerio.analysis.java.dataflow.ReachingDefinitionsAnalysis;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;

/**
 * Reports definition sites (initialized declarations, assignments, compound assignments,
 * increments and decrements) whose value no later statement reads while that definition is live.
 */
public class UnusedDefinitionsAnalysis implements ControlFlowAnalysis<Set<J>> {

    @Override
    public Set<J> analyze(Cursor cursor, ControlFlowGraph cfg) {
        // Use ReachingDefinitions to compute definition-use chains
        ReachingDefinitionsAnalysis reachingDefs = new ReachingDefinitionsAnalysis(cfg);
        // The block facts are the definitions reaching the start of each block, and they seed the
        // statement-by-statement simulation below.
        ReachingDefinitions result = reachingDefs.analyze();
        Map<BasicBlock, Set<Definition>> reachingDefsMap = result.getRawBlockFacts();
        
        // Collect all definitions that are used
        Set<Definition> usedDefinitions = new HashSet<>();
        
        // Collect all definitions
        Set<Definition> allDefinitions = new HashSet<>();
        
        // Process each basic block to find variable usages
        for (BasicBlock block : cfg.getAllBlocks()) {
            Set<Definition> blockEntryDefs = reachingDefsMap.get(block);
            // A block with no recorded fact starts with no live definitions, so reads inside it
            // credit nothing until the block defines something itself.
            if (blockEntryDefs == null) {
                blockEntryDefs = new HashSet<>();
            }
            
            // Track current definitions as we process statements in the block
            Set<Definition> currentDefs = new HashSet<>(blockEntryDefs);
            
            // Uses are collected before the transfer so that in `x = x + 1` the read credits the
            // earlier definition of x, not the one this statement creates.
            for (Tree stmt : block.getStatements()) {
                // First, find variable uses in this statement
                findVariableUses((J) stmt, currentDefs, usedDefinitions);
                
                // Then update current definitions based on the statement. What the statement
                // defines counts as new even when it already came round a loop back edge.
                Set<Definition> beforeStmt = new HashSet<>(currentDefs);
                beforeStmt.removeAll(simulateTransfer(stmt, new HashSet<>()));
                currentDefs = simulateTransfer(stmt, currentDefs);
                
                // Any new definitions we see are tracked
                for (Definition def : currentDefs) {
                    // Only definitions created by this statement are collected, so every entry in
                    // allDefinitions was made by simulateTransfer.
                    if (!beforeStmt.contains(def)) {
                        allDefinitions.add(def);
                    }
                }
            }
        }
        
        // Find definitions that are never used
        Set<J> unusedDefSites = new HashSet<>();
        for (Definition def : allDefinitions) {
            if (!usedDefinitions.contains(def)) {
                // The location is the NamedVariable, Assignment, AssignmentOperation or Unary that
                // simulateTransfer stored as the definition site.
                unusedDefSites.add((J) def.getLocation());
            }
        }
        
        return unusedDefSites;
    }
    
    /**
     * Gen/kill step: every live definition with the same simple name is killed. Variables match by
     * name only, so same-named variables in different scopes count as one. Other statement kinds,
     * and targets that are not plain identifiers (field or array element), pass the set through
     * unchanged.
     */
    private Set<Definition> simulateTransfer(Tree stmt, Set<Definition> inDefs) {
        Set<Definition> result = new HashSet<>(inDefs);
        
        if (stmt instanceof J.VariableDeclarations) {
            J.VariableDeclarations decls = (J.VariableDeclarations) stmt;
            for (J.VariableDeclarations.NamedVariable var : decls.getVariables()) {
                String varName = var.getSimpleName();
                // Remove previous definitions of this variable
                result.removeIf(def -> def.getVariableName().equals(varName));
                
                // A declaration without an initializer still kills earlier definitions but adds
                // none, so `int x;` is never reported.
                if (var.getInitializer() != null) {
                    // Add new definition if there's an initializer
                    result.add(new Definition(varName, var.getName(), var));
                }
            }
        } else if (stmt instanceof J.Assignment) {
            J.Assignment assignment = (J.Assignment) stmt;
            if (assignment.getVariable() instanceof J.Identifier) {
                J.Identifier id = (J.Identifier) assignment.getVariable();
                String varName = id.getSimpleName();
                result.removeIf(def -> def.getVariableName().equals(varName));
                result.add(new Definition(varName, id, assignment));
            }
        } else if (stmt instanceof J.AssignmentOperation) {
            J.AssignmentOperation assignOp = (J.AssignmentOperation) stmt;
            if (assignOp.getVariable() instanceof J.Identifier) {
                J.Identifier id = (J.Identifier) assignOp.getVariable();
                String varName = id.getSimpleName();
                result.removeIf(def -> def.getVariableName().equals(varName));
                result.add(new Definition(varName, id, assignOp));
            }
        } else if (stmt instanceof J.Unary) {
            J.Unary unary = (J.Unary) stmt;
            // Only ++ and -- write the variable; negation, `!` and `~` leave the definitions
            // unchanged.
            if ((unary.getOperator() == J.Unary.Type.PreIncrement ||
                unary.getOperator() == J.Unary.Type.PostIncrement ||
                unary.getOperator() == J.Unary.Type.PreDecrement ||
                unary.getOperator() == J.Unary.Type.PostDecrement) &&
                unary.getExpression() instanceof J.Identifier) {
                J.Identifier id = (J.Identifier) unary.getExpression();
                String varName = id.getSimpleName();
                result.removeIf(def -> def.getVariableName().equals(varName));
                result.add(new Definition(varName, id, unary));
            }
        }
        
        return result;
    }
    
    /**
     * Every available definition whose name matches any identifier read anywhere inside the
     * statement, including nested expressions, is marked used.
     */
    private void findVariableUses(J tree, Set<Definition> availableDefs, Set<Definition> usedDefs) {
        new JavaIsoVisitor<Set<Definition>>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Set<Definition> defs) {
                // Identifiers that are only written are skipped so that a definition is not
                // counted as its own use.
                if (isAssignmentTarget(getCursor())) {
                    return id;
                }
                
                // This is a use of a variable - find which definitions it uses
                String varName = id.getSimpleName();
                for (Definition def : defs) {
                    if (def.getVariableName().equals(varName)) {
                        usedDefs.add(def);
                    }
                }
                
                return id;
            }
            
            /**
             * Determines if the identifier at the given cursor is an assignment target
             * rather than a use on the RHS of an assignment or in a conditional structure.
             */
            private boolean isAssignmentTarget(Cursor cursor) {
                // Check for assignment via J.Assignment
                Cursor current = cursor;
                // The upward walk stops at the enclosing method declaration.
                while (current != null) {
                    Object value = current.getValue();
                    if (value instanceof J.Assignment) {
                        // The nearest enclosing assignment-like node decides: an identifier is a
                        // target only if it is that node's target by identity. Any other
                        // identifier under it, such as one on the right-hand side, returns false
                        // without looking further up.
                        return ((J.Assignment) value).getVariable() == cursor.getValue();
                    } else if (value instanceof J.AssignmentOperation) {
                        // `x += 1` reads x before it writes it, so its target is a use.
                        return false;
                    } else if (value instanceof J.VariableDeclarations.NamedVariable) {
                        return ((J.VariableDeclarations.NamedVariable) value).getName() == cursor.getValue();
                    } else if (value instanceof J.Unary) {
                        // `x++` and `--x` read x before they write it, so x is a use.
                        return false;
                    } else if (value instanceof J.MethodDeclaration) {
                        // Don't go up the hierarchy too far
                        break;
                    }
                    current = current.getParent();
                }
                return false;
            }
        }.visit(tree, availableDefs);
    }
}
