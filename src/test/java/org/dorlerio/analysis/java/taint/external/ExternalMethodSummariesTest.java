/*
 * Checks the bundled flow and sink models through their users: an argument of
 * Statement.executeQuery counts as a SQL sink, and flow models carry taint through a StringBuilder
 * into such a call.
 */
package org.dorlerio.analysis.java.taint.external;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.security.FindSqlInjection;
import org.dorlerio.analysis.java.taint.RecipeFlows;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

/**
 * Job 20: the bundled /taint/model.csv and /taint/sinks.csv.
 */
class ExternalMethodSummariesTest {
    @Test
    void sinkModelAnswersByArgumentAndKind() {
        J.CompilationUnit cu = Sources.parse("S.java",
                "class S { void f(java.sql.Statement st) throws Exception { st.executeQuery(\"x\"); } }").get(0);
        JavaType.Method executeQuery = CsvFlowModelProviderTest.call(cu, "st");
        // Argument 0 is a sink under both the kind sql and the kind sql-injection, but index 1 is
        // not, and neither is the kind xss.
        assertTrue(ExternalMethodSummaries.isSinkArgument(executeQuery, 0, "sql"));
        assertTrue(ExternalMethodSummaries.isSinkArgument(executeQuery, 0, "sql-injection"));
        assertFalse(ExternalMethodSummaries.isSinkArgument(executeQuery, 1, "sql-injection"));
        assertFalse(ExternalMethodSummaries.isSinkArgument(executeQuery, 0, "xss"));
    }

    @Test
    void flowModelsCarryTaintThroughStringBuilder() {
        // Taint from System.getenv enters the builder through append and leaves it through
        // toString; 4 and 5 are the lines of the source call and the sink call within the snippet.
        RecipeFlows.assertFlow(new FindSqlInjection(), """
                class A {
                    void f(java.sql.Statement st) throws java.sql.SQLException {
                        StringBuilder sb = new StringBuilder();
                        sb.append(System.getenv("X"));
                        st.executeQuery(sb.toString());
                    }
                }
                """, "SQL_INJECTION use", 4, "System.getenv(\"X\")", 5, "st.executeQuery(sb.toString())", "SQL_INJECTION");
    }
}
