package org.dorlerio.analysis.java.dataflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.AnalysisResult;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;

/**
 * Result of a reaching definitions analysis that provides query APIs
 * for determining which variable definitions reach specific program points.
 * 
 * A definition of variable {@code x} at statement {@code s1} reaches
 * statement {@code s2} if there exists a path from {@code s1} to {@code s2}
 * where {@code x} is not redefined.
 */
public class ReachingDefinitions extends AnalysisResult<Definition> {

    public ReachingDefinitions(Map<BasicBlock, Set<Definition>> blockFacts, ControlFlowGraph cfg) {
        super(blockFacts, cfg);
    }

    /**
     * Get all definitions that reach a specific statement.
     * 
     * @param statement The statement to query
     * @return Set of all definitions that reach this statement
     */
    public Set<Definition> getReachingDefinitions(Tree statement) {
        return getFactsBefore(statement);
    }

    /**
     * Get definitions of a specific variable that reach a statement.
     * 
     * @param variableName The variable name to filter by
     * @param statement The statement to query
     * @return Set of definitions of the variable that reach this statement
     */
    public Set<Definition> getReachingDefinitions(String variableName, Tree statement) {
        // Definitions are filtered by exact, case-sensitive name.
        Set<Definition> set = new HashSet<>();
        for (Definition def : getFactsBefore(statement)) {
            if (def.getVariableName().equals(variableName)) {
                set.add(def);
            }
        }
        return set;
    }

    /**
     * Get all definitions that reach the entry of a basic block.
     * 
     * @param block The basic block to query
     * @return Set of all definitions that reach this block
     */
    public Set<Definition> getReachingDefinitions(BasicBlock block) {
        return getFactsAtEntry(block);
    }

    /**
     * Get definitions of a specific variable that reach a basic block.
     * 
     * @param variableName The variable name to filter by
     * @param block The block to query
     * @return Set of definitions of the variable that reach this block
     */
    public Set<Definition> getReachingDefinitions(String variableName, BasicBlock block) {
        Set<Definition> set = new HashSet<>();
        for (Definition def : getFactsAtEntry(block)) {
            if (def.getVariableName().equals(variableName)) {
                set.add(def);
            }
        }
        return set;
    }

    /**
     * Check if a specific definition reaches a statement.
     * 
     * @param definition The definition to check
     * @param statement The statement to query
     * @return true if the definition reaches the statement
     */
    public boolean reaches(Definition definition, Tree statement) {
        return getFactsBefore(statement).contains(definition);
    }

    /**
     * Get the unique definition of a variable that reaches a statement.
     * This is useful when you know there should be exactly one definition
     * (e.g., when checking if a variable is initialized).
     * 
     * @param variableName The variable to check
     * @param statement The statement to query
     * @return The unique definition, or Optional.empty() if zero or multiple definitions reach
     */
    public Optional<Definition> getUniqueDefinition(String variableName, Tree statement) {
        Set<Definition> defs = getReachingDefinitions(variableName, statement);
        // Zero or more than one definition both give empty. Example: after `int x;` followed by `x
        // = 1` in only one branch, a use of x sees one definition and gets it.
        return defs.size() == 1 ? Optional.of(defs.iterator().next()) : Optional.empty();
    }

    /**
     * Check if multiple different definitions of a variable reach a statement.
     * This indicates the variable could have different values depending on the path taken.
     * 
     * @param variableName The variable to check
     * @param statement The statement to query
     * @return true if multiple distinct definitions reach this statement
     */
    public boolean hasMultipleDefinitions(String variableName, Tree statement) {
        // Distinct definitions are counted, so two assignments on different paths give true.
        return getReachingDefinitions(variableName, statement).size() > 1;
    }

    /**
     * Get all variables that have at least one definition reaching a statement.
     * 
     * @param statement The statement to query
     * @return Set of variable names with reaching definitions
     */
    public Set<String> getDefinedVariables(Tree statement) {
        Set<String> set = new HashSet<>();
        for (Definition definition : getFactsBefore(statement)) {
            set.add(definition.getVariableName());
        }
        return set;
    }

    /**
     * Find definitions that are never used.
     * These are potentially dead assignments.
     * 
     * @return Set of unused definitions
     */
    public Set<Definition> findUnusedDefinitions() {
        // Every definition that appears in any block's facts, or before any statement, is a
        // candidate. A candidate is dropped once a statement using its variable sees it reach that
        // statement.
        Set<Definition> allDefinitions = allFacts().collect(Collectors.toSet());
        Set<Definition> usedDefinitions = new HashSet<>();
        
        for (BasicBlock block : cfg.getAllBlocks()) {
            // Check each statement to see if it uses any reaching definition
            int before = 0;
            for (Tree stmt : block.getStatements()) {
                Set<Definition> reachingDefs = factsAfterFirst(block, before++);
                allDefinitions.addAll(reachingDefs);
                Set<String> usedVars = findUsedVariables(stmt);
                for (String varName : usedVars) {
                    usedDefinitions.addAll(
                        reachingDefs.stream()
                            .filter(def -> def.getVariableName().equals(varName))
                            .collect(Collectors.toSet())
                    );
                }
            }
        }
        
        Set<Definition> unused = new HashSet<>(allDefinitions);
        unused.removeAll(usedDefinitions);
        return unused;
    }

    /**
     * Get all definition sites (assignment locations) in the method.
     * 
     * @return Set of all statements that contain variable definitions
     */
    public Set<Tree> getDefinitionSites() {
        return allFacts()
            .map(Definition::getLocation)
            .collect(Collectors.toSet());
    }

    /**
     * Get all variables that are defined somewhere in the method.
     * 
     * @return Set of all variable names that have definitions
     */
    public Set<String> getAllDefinedVariables() {
        return allFacts()
            .map(Definition::getVariableName)
            .collect(Collectors.toSet());
    }

    /**
     * Check if a variable is defined before it is used at a given statement.
     * This helps determine if a variable might be uninitialized.
     * 
     * @param variableName The variable to check
     * @param statement The statement where the variable is used
     * @return true if the variable has at least one definition that reaches this point
     */
    public boolean isDefined(String variableName, Tree statement) {
        // A declaration without an initializer adds no definition, so `int x;` alone leaves x
        // undefined here.
        return getFactsBefore(statement).stream()
            .anyMatch(def -> def.getVariableName().equals(variableName));
    }

    /**
     * Get definitions grouped by variable name at a specific statement.
     * Useful for analyzing all reaching definitions at once.
     * 
     * @param statement The statement to query
     * @return Map from variable name to set of its reaching definitions
     */
    public Map<String, Set<Definition>> getDefinitionsByVariable(Tree statement) {
        return getFactsBefore(statement).stream()
            .collect(Collectors.groupingBy(
                Definition::getVariableName,
                Collectors.toSet()
            ));
    }

    // Helper method - the names of the variables the statement reads
    private Set<String> findUsedVariables(Tree stmt) {
        Set<String> used = new HashSet<>();
        new JavaIsoVisitor<Set<String>>() {
            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Set<String> names) {
                // The target of a plain assignment to a variable is written, not read.
                if (!(assignment.getVariable() instanceof J.Identifier)) {
                    visit(assignment.getVariable(), names);
                }
                visit(assignment.getAssignment(), names);
                return assignment;
            }

            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable,
                                                                       Set<String> names) {
                visit(variable.getInitializer(), names);
                return variable;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Set<String> names) {
                if (identifier.getFieldType() != null) {
                    names.add(identifier.getSimpleName());
                }
                return identifier;
            }
        }.visit(stmt, used);
        return used;
    }
}
