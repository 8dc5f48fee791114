package org.dorlerio.analysis.controlflow;

import org.dorlerio.Cursor;

/**
 * An analysis run on the control flow graph of the method, lambda or initializer around a cursor.
 */
@FunctionalInterface
public interface ControlFlowAnalysis<R> {
    R analyze(Cursor cursor, ControlFlowGraph cfg);
}
