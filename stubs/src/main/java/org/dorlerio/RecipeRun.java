/*
 * Stand-in for the host framework: runs one recipe over parsed source files the way the host
 * does, and keeps what it changed and the data-table rows it wrote.
 */
package org.dorlerio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RecipeRun {
    private final List<SourceFile> changed;
    private final List<Map.Entry<DataTable<?>, List<Object>>> dataTables;

    private RecipeRun(List<SourceFile> changed, List<Map.Entry<DataTable<?>, List<Object>>> dataTables) {
        this.changed = changed;
        this.dataTables = dataTables;
    }

    /**
     * A plain recipe's visitor runs over each file. A scanning recipe gets its accumulator once,
     * its scanner runs over every file, then its visitor over every file, with that one
     * accumulator throughout.
     */
    @SuppressWarnings("unchecked")
    public static RecipeRun run(Recipe recipe, List<? extends SourceFile> sources) {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext();
        List<SourceFile> changed = new ArrayList<>();
        if (recipe instanceof ScanningRecipe) {
            ScanningRecipe<Object> scanning = (ScanningRecipe<Object>) recipe;
            Object acc = scanning.getInitialValue(ctx);
            for (SourceFile source : sources) {
                scanning.getScanner(acc).visit(source, ctx);
            }
            for (SourceFile source : sources) {
                keepIfChanged(source, scanning.getVisitor(acc).visit(source, ctx), changed);
            }
        } else {
            for (SourceFile source : sources) {
                keepIfChanged(source, recipe.getVisitor().visit(source, ctx), changed);
            }
        }
        return new RecipeRun(changed, ctx.getDataTableRows());
    }

    private static void keepIfChanged(SourceFile before, Tree after, List<SourceFile> changed) {
        if (after != before && after instanceof SourceFile) {
            changed.add((SourceFile) after);
        }
    }

    /**
     * The files the recipe changed or marked, as they are after the run.
     */
    public List<SourceFile> getChanged() {
        return changed;
    }

    /**
     * Each data table that got rows, with its rows in the order they were written.
     */
    public List<Map.Entry<DataTable<?>, List<Object>>> getDataTables() {
        return dataTables;
    }

    /**
     * The rows of the table with this name, each as its column values in column order.
     */
    public List<List<Object>> rows(String tableName) {
        List<List<Object>> rows = new ArrayList<>();
        for (Map.Entry<DataTable<?>, List<Object>> table : dataTables) {
            if (table.getKey().getName().equals(tableName)) {
                for (Object row : table.getValue()) {
                    rows.add(values(row));
                }
            }
        }
        return rows;
    }

    static List<Object> values(Object row) {
        List<Object> values = new ArrayList<>();
        try {
            for (java.lang.reflect.Field column : DataTable.columns(row.getClass())) {
                values.add(column.get(row));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
