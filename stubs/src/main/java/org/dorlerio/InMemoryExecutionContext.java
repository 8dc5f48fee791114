/*
 * Stand-in for the host framework: an execution context that keeps the data-table rows of a run.
 */
package org.dorlerio;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InMemoryExecutionContext implements ExecutionContext {
    // Tables are told apart by instance, not by equals: a Lombok @Value table equals every
    // other table of its class.
    private final List<Map.Entry<DataTable<?>, List<Object>>> dataTableRows = new ArrayList<>();

    void addRow(DataTable<?> table, Object row) {
        for (Map.Entry<DataTable<?>, List<Object>> entry : dataTableRows) {
            if (entry.getKey() == table) {
                entry.getValue().add(row);
                return;
            }
        }
        List<Object> rows = new ArrayList<>();
        rows.add(row);
        dataTableRows.add(new AbstractMap.SimpleImmutableEntry<>(table, rows));
    }

    /**
     * Each table that got rows, with its rows, in the order the tables got their first row.
     */
    public List<Map.Entry<DataTable<?>, List<Object>>> getDataTableRows() {
        return dataTableRows;
    }
}
