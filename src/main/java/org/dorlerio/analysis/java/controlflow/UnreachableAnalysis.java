/*
 * Walks the graph breadth first from the entry block along successor sets, then answers whether
 * the statement's block was left unvisited.
 */
package org.dorlerio.analysis.java.controlflow;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.tree.Statement;

/**
 * True when the block holding the statement cannot be reached from the graph's entry. A statement
 * the graph does not hold is not reported.
 */
@RequiredArgsConstructor
public class UnreachableAnalysis implements ControlFlowAnalysis<Boolean> {
    private final Statement statement;

    @Override
    public Boolean analyze(Cursor cursor, ControlFlowGraph cfg) {
        BasicBlock holder = cfg.getBlockOf(statement);
        BasicBlock entry = cfg.getEntryBlock();
        // Without a holding block or an entry, the answer is false, the same as for a reachable
        // statement.
        if (holder == null || entry == null) {
            return false;
        }
        Set<BasicBlock> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<BasicBlock> toVisit = new ArrayDeque<>();
        toVisit.add(entry);
        while (!toVisit.isEmpty()) {
            BasicBlock block = toVisit.poll();
            // A block is expanded only the first time it is reached, so loop back edges and other
            // cycles cannot keep the walk going; the identity set matches blocks being compared by
            // identity.
            if (reached.add(block)) {
                toVisit.addAll(cfg.getSuccessors(block));
            }
        }
        return !reached.contains(holder);
    }
}
