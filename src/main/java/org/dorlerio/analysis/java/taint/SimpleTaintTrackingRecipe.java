package org.dorlerio.analysis.java.taint;

import org.dorlerio.ExecutionContext;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.taint.table.TaintFlowTable;

/**
 * A taint-tracking recipe built from one {@link TaintFlowSpec}. The scanner collects the flows of
 * every file into a {@link PartialTaintAnalysis}; the visitor then marks each sink and writes a
 * {@link TaintFlowTable} row for every flow whose sink lies in the visited file.
 * <p>
 * Subclasses give the spec, and the display name and description (usually as Lombok getters).
 */
public abstract class SimpleTaintTrackingRecipe extends ScanningRecipe<PartialTaintAnalysis> {

    /**
     * Being transient keeps the table out of serialization and out of Lombok's equals and
     * hashCode.
     */
    transient TaintFlowTable taintFlowTable = new TaintFlowTable(this);

    /**
     * The spec of sources, sinks and taint removers. It may be called more than once per run.
     */
    protected abstract TaintFlowSpec getTaintFlowSpec();

    @Override
    public PartialTaintAnalysis getInitialValue(ExecutionContext ctx) {
        return new PartialTaintAnalysis();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(PartialTaintAnalysis acc) {
        return new PartialTaintExtractor(getTaintFlowSpec(), acc);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(PartialTaintAnalysis acc) {
        return TaintAnalysis.completeFlowsAndMarkWithDataTable(acc, getTaintFlowSpec(), taintFlowTable);
    }
}
