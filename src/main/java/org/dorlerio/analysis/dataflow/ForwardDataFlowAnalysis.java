package org.dorlerio.analysis.dataflow;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;

/**
 * A forward data flow analysis over a control flow graph: facts enter at the entry block, are
 * joined where paths meet and changed by each block, until nothing changes.
 */
public abstract class ForwardDataFlowAnalysis<F, R extends AnalysisResult<F>> {
    protected static final int MAX_ITERATIONS = 10000;

    protected final ControlFlowGraph cfg;

    protected ForwardDataFlowAnalysis(ControlFlowGraph cfg) {
        this.cfg = cfg;
    }

    public R analyze() {
        R result = analyzeBasicBlockFacts(computeBlockFacts());
        result.transfer = this::transfer;
        return result;
    }

    /**
     * Runs the worklist to a fixpoint and gives each block's entry facts: the initial facts at
     * the entry block, and elsewhere the merge of the exit facts of the predecessors.
     */
    protected Map<BasicBlock, Set<F>> computeBlockFacts() {
        Map<BasicBlock, Set<F>> entryFacts = new HashMap<>();
        Map<BasicBlock, Set<F>> exitFacts = new HashMap<>();
        for (BasicBlock block : cfg.getAllBlocks()) {
            entryFacts.put(block, getBottom());
        }
        BasicBlock entryBlock = cfg.getEntryBlock();
        if (entryBlock == null) {
            return entryFacts;
        }
        Queue<BasicBlock> worklist = new ArrayDeque<>();
        Set<BasicBlock> queued = new HashSet<>();
        worklist.add(entryBlock);
        queued.add(entryBlock);
        int iterations = 0;
        while (!worklist.isEmpty() && iterations++ < MAX_ITERATIONS) {
            BasicBlock current = worklist.poll();
            queued.remove(current);
            Set<F> in = current == entryBlock ? getInitialFacts() : getBottom();
            for (ControlFlowEdge edge : cfg.getIncomingEdges(current)) {
                Set<F> predecessorExit = exitFacts.get(edge.getSource());
                if (predecessorExit != null) {
                    in = merge(in, predecessorExit);
                }
            }
            entryFacts.put(current, in);
            Set<F> out = transfer(current, in);
            if (!out.equals(exitFacts.get(current))) {
                exitFacts.put(current, out);
                for (BasicBlock successor : cfg.getSuccessors(current)) {
                    if (queued.add(successor)) {
                        worklist.add(successor);
                    }
                }
            }
        }
        return entryFacts;
    }

    protected abstract R analyzeBasicBlockFacts(Map<BasicBlock, Set<F>> blockFacts);

    protected abstract Set<F> transfer(BasicBlock block, Set<F> inFacts);

    protected abstract Set<F> merge(Set<F> facts1, Set<F> facts2);

    protected abstract Set<F> getInitialFacts();

    /**
     * The facts of a block nothing has reached yet: none.
     */
    protected Set<F> getBottom() {
        return new HashSet<>();
    }
}
