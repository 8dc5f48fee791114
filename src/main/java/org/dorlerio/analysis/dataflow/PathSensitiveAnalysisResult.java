package org.dorlerio.analysis.dataflow;

import java.util.Map;
import java.util.Set;

import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.controlflow.DataFlowFact;

/**
 * The result of a path-sensitive analysis: each block's entry facts with their path conditions.
 */
public class PathSensitiveAnalysisResult<F extends DataFlowFact> extends AnalysisResult<PathSensitiveFact<F>> {
    public PathSensitiveAnalysisResult(Map<BasicBlock, Set<PathSensitiveFact<F>>> blockFacts, ControlFlowGraph cfg) {
        super(blockFacts, cfg);
    }
}
