package org.dorlerio.analysis.java.controlflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;

/**
 * A basic block of a Java control flow graph. Its trees are added by
 * {@link JControlFlowGraph.Builder#mapNodeToBlock}; blocks are compared by identity.
 */
@RequiredArgsConstructor
public class JavaBasicBlock implements BasicBlock {
    @Getter
    private final BlockType type;

    private final List<Tree> statements = new ArrayList<>();

    @Override
    public List<Tree> getStatements() {
        return Collections.unmodifiableList(statements);
    }

    void addStatement(Tree statement) {
        statements.add(statement);
    }

    @Override
    public String toString() {
        return type + statements.toString();
    }
}
