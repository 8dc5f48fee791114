package org.dorlerio.analysis.dataflow;

import lombok.Value;
import lombok.With;

import org.dorlerio.analysis.controlflow.DataFlowFact;
import org.dorlerio.analysis.java.dataflow.PathCondition;

/**
 * A fact together with the condition of the paths on which it holds.
 */
@Value
public class PathSensitiveFact<F extends DataFlowFact> {
    @With
    PathCondition pathCondition;
    F fact;

    /**
     * Whether some path can satisfy the condition.
     */
    public boolean isFeasible() {
        return pathCondition.isFeasible();
    }
}
