/*
 * Checks that the data-lineage recipe reports a value read from a ResultSet column flowing to a
 * PrintWriter. The expected arguments give the marker, then the source line and text, then the
 * sink line and text, then the flow type.
 */
package org.dorlerio.analysis.java.datalineage;

import static org.dorlerio.analysis.java.taint.RecipeFlows.assertFlow;

import org.junit.jupiter.api.Test;

class TrackDataLineageTest {
    @Test
    void resultSetValueWrittenToResponse() {
        assertFlow(new TrackDataLineage(), """
                class A { void f(java.sql.ResultSet rs, java.io.PrintWriter out) throws java.sql.SQLException {
                    String name = rs.getString("name");
                    out.println(name); } }
                """, "DATA_LINEAGE use", 2, "rs.getString(\"name\")", 3, "out.println(name)", "DATA_LINEAGE");
    }
}
