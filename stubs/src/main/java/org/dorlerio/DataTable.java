/*
 * Stand-in for the host framework: a table of rows that a recipe writes during a run.
 */
package org.dorlerio;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DataTable<Row> {
    private final String name;

    public DataTable(Recipe recipe, String displayName, String description) {
        this.name = displayName;
    }

    public String getName() {
        return name;
    }

    public void insertRow(ExecutionContext ctx, Row row) {
        ((InMemoryExecutionContext) ctx).addRow(this, row);
    }

    /**
     * The columns of a row class: its {@link Column} fields in declaration order.
     */
    public static List<Field> columns(Class<?> rowType) {
        List<Field> columns = new ArrayList<>();
        for (Field field : rowType.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }
}
