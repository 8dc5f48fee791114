/*
 * Declares the data table, named and described for the recipe it is built with, whose rows are
 * method complexity values.
 */
package org.dorlerio.analysis.java.controlflow.table;

import org.dorlerio.DataTable;
import org.dorlerio.Recipe;
import org.dorlerio.analysis.java.controlflow.search.FindCyclomaticComplexity;

public class ComplexityTable extends DataTable<FindCyclomaticComplexity.MethodComplexity> {
    public ComplexityTable(Recipe recipe) {
        super(recipe, "Method complexity", "The cyclomatic complexity of each method with a body.");
    }
}
