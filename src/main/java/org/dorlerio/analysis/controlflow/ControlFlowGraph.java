package org.dorlerio.analysis.controlflow;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;

/**
 * The control flow graph of one method body, lambda or initializer block. A graph may have several
 * exit blocks, and blocks that nothing reaches.
 */
public interface ControlFlowGraph {

    enum Scope {
        METHOD,
        LAMBDA,
        INITIALIZER
    }

    Scope getScope();

    /**
     * Every block, in the order the blocks were created.
     */
    List<BasicBlock> getAllBlocks();

    /**
     * The first block of the graph; null for a method without a body, whose graph has no blocks.
     */
    @Nullable BasicBlock getEntryBlock();

    List<ControlFlowEdge> getEdges();

    List<ControlFlowEdge> getIncomingEdges(BasicBlock block);

    Set<BasicBlock> getSuccessors(BasicBlock block);

    /**
     * The block that holds the tree itself, or null when no block holds it.
     */
    default @Nullable BasicBlock getBlockOf(Tree tree) {
        for (BasicBlock block : getAllBlocks()) {
            for (Tree statement : block.getStatements()) {
                if (statement == tree) {
                    return block;
                }
            }
        }
        return null;
    }
}
