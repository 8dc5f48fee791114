package org.dorlerio.analysis.controlflow;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;

/**
 * An edge of a control flow graph. Branch edges of if, while, do-while and for carry the condition
 * that decides them, and a switch-case edge carries the first label of its case.
 */
@Value
public class ControlFlowEdge {

    public enum EdgeType {
        UNCONDITIONAL,
        TRUE_BRANCH,
        FALSE_BRANCH,
        LOOP_BACK_EDGE,
        SWITCH_CASE,
        SWITCH_DEFAULT,
        RETURN,
        EXCEPTION,
        FINALLY,
        BREAK,
        CONTINUE
    }

    BasicBlock source;
    BasicBlock target;
    EdgeType type;
    @Nullable Tree condition;
}
