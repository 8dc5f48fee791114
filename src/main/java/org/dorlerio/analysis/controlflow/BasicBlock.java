package org.dorlerio.analysis.controlflow;

import java.util.List;

import org.dorlerio.Tree;

/**
 * A node of a control flow graph: trees that run one after another, with no branch between them.
 * Blocks are compared by identity.
 */
public interface BasicBlock {

    enum BlockType {
        ENTRY,
        EXIT,
        SEQUENTIAL,
        LOOP_HEADER,
        LOOP_BODY,
        EXCEPTIONAL_EXIT,
        EXCEPTION_HANDLER,
        FINALLY
    }

    BlockType getType();

    /**
     * The trees mapped into this block, in the order they were mapped. Besides statements this
     * holds conditions, resources and statement-like expressions nested in other statements.
     */
    List<Tree> getStatements();
}
