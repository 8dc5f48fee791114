package org.dorlerio.analysis.dataflow;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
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

    /**
     * The transfer function of the analysis that made this result, which carries a block's entry
     * facts past its statements; without it, queries by tree answer for the whole block.
     */
    @Nullable BiFunction<BasicBlock, Set<F>, Set<F>> transfer;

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
     * The facts just before the tree, one of those the graph's blocks hold.
     */
    public Set<F> getFactsBefore(Tree statement) {
        BasicBlock block = blockOf(statement);
        return block == null ? Collections.emptySet() : factsAfterFirst(block, indexIn(block, statement));
    }

    /**
     * The facts just after the tree; without the analysis's transfer function, those that leave its
     * block: the facts at the entry of its successors.
     */
    public Set<F> getFactsAfter(Tree statement) {
        BasicBlock block = blockOf(statement);
        if (block == null || cfg == null) {
            return Collections.emptySet();
        }
        if (transfer != null) {
            return factsAfterFirst(block, indexIn(block, statement) + 1);
        }
        Set<F> after = new HashSet<>();
        for (BasicBlock successor : cfg.getSuccessors(block)) {
            after.addAll(getFactsAtEntry(successor));
        }
        return after;
    }

    /**
     * The facts after the first {@code count} trees of the block.
     */
    protected Set<F> factsAfterFirst(BasicBlock block, int count) {
        Set<F> entry = getFactsAtEntry(block);
        if (transfer == null || count == 0) {
            return entry;
        }
        List<Tree> first = block.getStatements().subList(0, count);
        return transfer.apply(new BasicBlock() {
            @Override
            public BlockType getType() {
                return block.getType();
            }

            @Override
            public List<Tree> getStatements() {
                return first;
            }
        }, entry);
    }

    private static int indexIn(BasicBlock block, Tree tree) {
        List<Tree> statements = block.getStatements();
        for (int i = 0; i < statements.size(); i++) {
            if (statements.get(i) == tree) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every fact of every block.
     */
    public Stream<F> allFacts() {
        return blockFacts.values().stream().flatMap(Set::stream);
    }

    private @Nullable BasicBlock blockOf(Tree tree) {
        return cfg == null ? null : cfg.getBlockOf(tree);
    }
}
