package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.AnalysisResult;

/**
 * Result of a taint-flow analysis, containing block facts and all detected taint flows.
 *
 * This class extends {@link AnalysisResult} to store the block facts
 * (mapping blocks to tainted values) and adds taint-specific information about
 * detected flows from sources to sinks.
 */
@Getter
public class TaintFlows extends AnalysisResult<TaintedValue> {
    /**
     * The taint flows detected during analysis.
     */
    private final List<TaintFlow> flows;

    /**
     * The flow list is copied and wrapped read-only. Later changes to the caller's list do not
     * show here, and getFlows() cannot be modified.
     */
    public TaintFlows(Map<BasicBlock, Set<TaintedValue>> blockFacts, ControlFlowGraph cfg, List<TaintFlow> flows) {
        super(blockFacts, cfg);
        this.flows = Collections.unmodifiableList(new ArrayList<>(flows));
    }
}
