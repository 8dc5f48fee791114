/*
 * Defines a data table whose rows pair a taint source with the sink it reaches, recording file,
 * lines, code text and matching taint type.
 */
package org.dorlerio.analysis.java.taint.table;

import lombok.Builder;
import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

public class TaintFlowTable extends DataTable<TaintFlowTable.Row> {
    /**
     * Hands the owning recipe, display name and description to the base table.
     */
    public TaintFlowTable(Recipe recipe) {
        super(recipe, "Taint flow", "Records taint flows from sources to sinks with their taint types.");
    }

    /**
     * Lombok makes each field private and final with a getter, so rows are immutable and created
     * through the generated builder.
     */
    @Value
    @Builder
    public static class Row {

        @Column(displayName = "Source file", description = "The source file that the method call occurred in.")
        String sourceFile;

        /**
         * A boxed Integer, so a line left unset on the builder stays null.
         */
        @Column(displayName = "Source line", description = "The line number where the taint source is located.")
        Integer sourceLine;

        @Column(displayName = "Source", description = "The source code where taint originates.")
        String source;

        @Column(displayName = "Sink line", description = "The line number where the taint sink is located.")
        Integer sinkLine;

        @Column(displayName = "Sink", description = "The sink code where taint flows to.")
        String sink;

        @Column(displayName = "Taint type", description = "The taint type that matched at the sink.")
        String taintType;

    }
}
