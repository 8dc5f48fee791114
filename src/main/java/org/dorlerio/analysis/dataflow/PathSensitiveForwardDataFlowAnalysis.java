package org.dorlerio.analysis.dataflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.controlflow.DataFlowFact;
import org.dorlerio.analysis.java.dataflow.PathCondition;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * A path-sensitive version of ForwardDataFlowAnalysis that tracks both dataflow facts
 * and the path conditions that lead to them.
 * This implementation tracks conditions through branches.
 */
public abstract class PathSensitiveForwardDataFlowAnalysis<F extends DataFlowFact> extends ForwardDataFlowAnalysis<PathSensitiveFact<F>, PathSensitiveAnalysisResult<F>> {
    
    /**
     * The graph is kept in the inherited cfg field, which every override below reads.
     */
    protected PathSensitiveForwardDataFlowAnalysis(ControlFlowGraph cfg) {
        super(cfg);
    }
    
    /**
     * Execute dataflow analysis at basic block level.
     */
    @Override
    protected Map<BasicBlock, Set<PathSensitiveFact<F>>> computeBlockFacts() {
        // Get all blocks
        Map<BasicBlock, Set<PathSensitiveFact<F>>> entryFacts = new HashMap<>();
        Map<BasicBlock, Set<PathSensitiveFact<F>>> exitFacts = new HashMap<>();
        
        // Initialize all blocks with bottom (empty set). Exit facts stay unset until a block is
        // first processed, so that first visit reaches its successors even when it yields bottom.
        for (BasicBlock block : cfg.getAllBlocks()) {
            entryFacts.put(block, getBottom());
        }
        
        // Initialize entry block with initial facts
        BasicBlock entryBlock = cfg.getEntryBlock();
        // Each initial base fact starts with an empty path condition, so it holds on every path
        // out of the entry block.
        Set<F> initialBaseFacts = getInitialBaseFacts();
        Set<PathSensitiveFact<F>> initialFacts = new HashSet<>();
        PathCondition emptyCondition = new PathCondition();
        for (F fact : initialBaseFacts) {
            initialFacts.add(new PathSensitiveFact<>(emptyCondition, fact));
        }
        // Don't collapse here - we want to preserve states for proper branch handling
        entryFacts.put(entryBlock, initialFacts);
        
        // Worklist of blocks to process
        Queue<BasicBlock> worklist = new LinkedList<>();
        // The FIFO queue and the inWorklist set keep each block queued at most once. A block that
        // is already waiting reads the newest predecessor exit facts when it is polled.
        worklist.add(entryBlock);
        Set<BasicBlock> inWorklist = new HashSet<>();
        inWorklist.add(entryBlock);
        
        // Process until fixpoint
        int iterations = 0;
        
        // This caps the loop at 10000 block visits. If the cap is hit while blocks are still
        // queued, the facts computed so far are returned even though they have not settled.
        while (!worklist.isEmpty() && iterations++ < MAX_ITERATIONS) {
            BasicBlock current = worklist.poll();
            inWorklist.remove(current);
            
            // Compute entry facts (join of predecessor exit facts with conditions)
            Set<PathSensitiveFact<F>> currentEntryFacts = new HashSet<>();
            
            for (ControlFlowEdge edge : cfg.getIncomingEdges(current)) {
                BasicBlock pred = edge.getSource();
                // A predecessor not processed yet, or missing from getAllBlocks, contributes
                // nothing rather than failing.
                Set<PathSensitiveFact<F>> predExitFacts = exitFacts.getOrDefault(pred, getBottom());
                
                // Apply edge condition to facts
                for (PathSensitiveFact<F> fact : predExitFacts) {
                    // Only TRUE_BRANCH and FALSE_BRANCH edges narrow the condition. A fact whose
                    // narrowed condition contradicts itself is dropped at the edge, so it never
                    // reaches this block.
                    PathCondition updatedCondition = updatePathCondition(fact.getPathCondition(), edge);
                    if (updatedCondition.isFeasible()) {
                        currentEntryFacts.add(fact.withPathCondition(updatedCondition));
                    }
                }
            }

            // When merging from multiple predecessors, collapse equivalent facts
            // by merging their path conditions (OR semantics)
            // This prevents an explosion of facts when dealing with many branches
            currentEntryFacts = collapseByBaseFact(currentEntryFacts);
            
            // Update entry facts only if not entry block (entry block keeps initial facts)
            if (current != entryBlock) {
                // Facts that reach the entry block through back edges are computed but never
                // stored, so its entry set stays the initial one.
                entryFacts.put(current, currentEntryFacts);
            }
            
            // Compute exit facts using transfer function
            Set<PathSensitiveFact<F>> newExitFacts = transfer(current, entryFacts.get(current));
            
            // Remove infeasible facts - this handles both BOTTOM checks and infeasible path conditions
            // Use the isFeasible() method which checks for contradictions in null constraints
            newExitFacts = newExitFacts.stream()
                    .filter(PathSensitiveFact::isFeasible)
                    .collect(Collectors.toSet());

            // Collapse exit facts sharing the same base fact
            newExitFacts = collapseByBaseFact(newExitFacts);
            
            // Check if exit facts changed
            if (!newExitFacts.equals(exitFacts.get(current))) {
                // Successors are queued on a block's first visit, and later only when the collapsed
                // exit set differs by equals().
                // Termination therefore depends on these sets settling, or on the iteration cap.
                exitFacts.put(current, newExitFacts);
                
                // Add successors to worklist
                for (BasicBlock successor : cfg.getSuccessors(current)) {
                    if (!inWorklist.contains(successor)) {
                        worklist.add(successor);
                        inWorklist.add(successor);
                    }
                }
            }
        }
        
        // Return entry facts as the canonical result for each block
        return entryFacts;
    }

    /**
     * Collapse facts that have the same base fact by merging their path conditions.
     * Used to avoid fact explosion.
     */
    private Set<PathSensitiveFact<F>> collapseByBaseFact(Set<PathSensitiveFact<F>> facts) {
        // Sets of size 0 or 1 are returned as the same instance, not copied.
        if (facts.size() <= 1) {
            return facts;
        }

        // Group facts by their base fact
        Map<F, PathCondition> byBaseFact = new LinkedHashMap<>();
        for (PathSensitiveFact<F> fact : facts) {
            // Facts with equal base facts fold into one entry whose conditions are combined by
            // PathCondition::merge. For example {(c1, f), (c2, f), (c3, g)} becomes {(merge(c1,
            // c2), f), (c3, g)}.
            byBaseFact.merge(fact.getFact(), fact.getPathCondition(), PathCondition::merge);
        }

        // If no collapsing happened, return original
        if (byBaseFact.size() == facts.size()) {
            return facts;
        }

        // Create collapsed set
        Set<PathSensitiveFact<F>> collapsed = new HashSet<>();
        for (Map.Entry<F, PathCondition> entry : byBaseFact.entrySet()) {
            collapsed.add(new PathSensitiveFact<>(entry.getValue(), entry.getKey()));
        }
        return collapsed;
    }
    
    @Override
    protected PathSensitiveAnalysisResult<F> analyzeBasicBlockFacts(Map<BasicBlock, Set<PathSensitiveFact<F>>> blockFacts) {
        return new PathSensitiveAnalysisResult<>(blockFacts, cfg);
    }
    
    /**
     * Update the path condition based on an edge traversal.
     */
    private PathCondition updatePathCondition(PathCondition condition, ControlFlowEdge edge) {
        Tree edgeCondition = edge.getCondition();
        
        // Edges without a condition leave the path condition untouched, whatever their type.
        if (edgeCondition != null) {
            // Determine if this is a true or false branch
            boolean mustBeTrue;
            switch (edge.getType()) {
                case TRUE_BRANCH:
                    mustBeTrue = true;
                    break;
                case FALSE_BRANCH:
                    mustBeTrue = false;
                    break;
                default:
                    // For other edge types (sequential, loop, etc.), keep condition unchanged
                    return condition;
            }
            
            // Add constraints from the condition
            return addConditionConstraints(condition, edgeCondition, mustBeTrue);
        }
        
        return condition;
    }
    
    /**
     * Add constraints from a condition expression to the path condition.
     */
    private PathCondition addConditionConstraints(PathCondition condition, Tree tree, boolean mustBeTrue) {
        if (tree instanceof J.Binary) {
            J.Binary binary = (J.Binary) tree;
            
            // This follows De Morgan. A true `a && b` gives two separate constraints, one for a
            // and one for b. A false one cannot tell which side failed, so the whole expression is
            // kept as a single constraint. Recursion splits nested && chains.
            if (binary.getOperator() == J.Binary.Type.And) {
                // For AND conditions, decompose
                if (mustBeTrue) {
                    // Both sides must be true
                    condition = addConditionConstraints(condition, binary.getLeft(), true);
                    condition = addConditionConstraints(condition, binary.getRight(), true);
                } else {
                    // At least one must be false - keep as a general constraint
                    condition = condition.withConstraint(tree, mustBeTrue);
                }
                return condition;
            }
            
            // A false `a || b` means both sides are false and splits like a true &&. A true one is
            // kept whole.
            if (binary.getOperator() == J.Binary.Type.Or) {
                // For OR conditions, decompose
                if (mustBeTrue) {
                    // At least one must be true - keep as a general constraint
                    condition = condition.withConstraint(tree, mustBeTrue);
                } else {
                    // Both sides must be false
                    condition = addConditionConstraints(condition, binary.getLeft(), false);
                    condition = addConditionConstraints(condition, binary.getRight(), false);
                }
                return condition;
            }
        }
        
        // For single conditions, add as-is
        return condition.withConstraint(tree, mustBeTrue);
    }

    
    @Override
    protected Set<PathSensitiveFact<F>> transfer(BasicBlock block, Set<PathSensitiveFact<F>> inFacts) {
        Set<PathSensitiveFact<F>> outFacts = new HashSet<>();
        
        // Special handling for method entry block when there are no incoming facts
        if (inFacts.isEmpty() && block == cfg.getEntryBlock()) {
            // Initialize with the initial facts (parameters, etc.)
            Set<F> initialBaseFacts = getInitialBaseFacts();
            PathCondition emptyCondition = new PathCondition();
            for (F fact : initialBaseFacts) {
                outFacts.add(new PathSensitiveFact<>(emptyCondition, fact));
            }
        }
        
        // Transfer each feasible fact under its own path condition
        for (PathSensitiveFact<F> pathFact : inFacts) {
            // Skip facts with infeasible conditions
            if (!pathFact.isFeasible()) {
                continue;
            }
            
            // Each fact goes through transferBase on its own, so every output inherits only the
            // condition of the fact that produced it.
            Set<F> baseFacts = Collections.singleton(pathFact.getFact());
            
            // Apply base transfer function with awareness of current path condition
            Set<F> transferredFacts = transferBase(block, baseFacts, pathFact.getPathCondition());
            
            // Preserve the path condition through transfer
            for (F fact : transferredFacts) {
                outFacts.add(new PathSensitiveFact<>(pathFact.getPathCondition(), fact));
            }
        }
        
        // If no facts were produced, we still need to handle assignments that
        // should generate new facts. These facts need to propagate
        // even when there are no existing facts to flow around.
        if (outFacts.isEmpty()) {
            // This runs whenever nothing came out: when no facts came in, when all of them were
            // infeasible, or when transferBase killed every one. Facts generated here carry an
            // empty condition.
            Set<F> transferredFacts = transferBase(block, new HashSet<>(), new PathCondition());
            for (F fact : transferredFacts) {
                outFacts.add(new PathSensitiveFact<>(new PathCondition(), fact));
            }
        }
        
        return outFacts;
    }
    
    @Override
    protected Set<PathSensitiveFact<F>> merge(Set<PathSensitiveFact<F>> facts1, Set<PathSensitiveFact<F>> facts2) {
        // This is a plain union with no collapsing. Duplicates disappear only where
        // PathSensitiveFact instances are equal.
        Set<PathSensitiveFact<F>> merged = new HashSet<>();
        merged.addAll(facts1);
        merged.addAll(facts2);
        
        // Keep all facts and let path conditions distinguish them
        
        return merged;
    }
    
    @Override
    protected Set<PathSensitiveFact<F>> getInitialFacts() {
        // Start with empty facts - let transfer function initialize
        // with the initial base facts when processing the entry block
        return new HashSet<>();
    }
    
    /**
     * Get the initial base facts (without path conditions).
     * Subclasses should override this to provide their specific initial facts.
     */
    protected abstract Set<F> getInitialBaseFacts();
    
    /**
     * Compute transfer function for a block, working with base facts.
     * The path condition is available but the base transfer logic doesn't need to worry about it.
     */
    protected abstract Set<F> transferBase(BasicBlock block, Set<F> baseFacts, PathCondition condition);
    
    /**
     * Check if a variable is definitely null under the given path condition.
     * Subclasses can use this to provide path-sensitive analysis.
     */
    protected boolean isDefinitelyNull(PathCondition condition, JavaType.Variable variable) {
        return condition.isDefinitelyNull(variable);
    }
    
    /**
     * Check if a variable is definitely non-null under the given path condition.
     * Subclasses can use this to provide path-sensitive analysis.
     */
    protected boolean isDefinitelyNonNull(PathCondition condition, JavaType.Variable variable) {
        return condition.isDefinitelyNonNull(variable);
    }
}
