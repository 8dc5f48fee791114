package org.dorlerio.analysis.dataflow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;

/**
 * The facts a data flow analysis found at the entry of each block of a graph. The graph may be
 * absent, as for results gathered from several graphs; the queries by tree then find nothing.
 */
public class AnalysisResult<F> {
    protected final Map<BasicBlock, Set<F>> blockFacts;
    protected final @Nullable ControlFlowGraph cfg;

    public AnalysisResult(Map<BasicBlock, Set<F>> blockFacts, @Nullable ControlFlowGraph cfg) {
        this.blockFacts = blockFacts;
        this.cfg = cfg;
    }

    public Map<BasicBlock, Set<F>> getRawBlockFacts() {
        return blockFacts;
    }

    public Set<F> getFactsAtEntry(BasicBlock block) {
        return blockFacts.getOrDefault(block, Collections.emptySet());
    }

    /**
     * The facts at the entry of the block that holds the tree.
     */
    public Set<F> getFactsBefore(Tree statement) {
        BasicBlock block = blockOf(statement);
        return block == null ? Collections.emptySet() : getFactsAtEntry(block);
    }

    /**
     * The facts that leave the block holding the tree: those at the entry of its successors.
     */
    public Set<F> getFactsAfter(Tree statement) {
        BasicBlock block = blockOf(statement);
        if (block == null || cfg == null) {
            return Collections.emptySet();
        }
        Set<F> after = new HashSet<>();
        for (BasicBlock successor : cfg.getSuccessors(block)) {
            after.addAll(getFactsAtEntry(successor));
        }
        return after;
    }

    /**
     * Every fact of every block.
     */
    public Stream<F> allFacts() {
        return blockFacts.values().stream().flatMap(Set::stream);
    }

    private @Nullable BasicBlock blockOf(Tree tree) {
        if (cfg == null) {
            return null;
        }
        for (BasicBlock block : cfg.getAllBlocks()) {
            for (Tree statement : block.getStatements()) {
                if (statement == tree) {
                    return block;
                }
            }
        }
        return null;
    }
}
