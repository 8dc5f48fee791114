/*
 * Runs FindSqlInjection end to end through Sources.run and checks both the printed markers and the
 * "Taint flow" data-table rows. A row reads file, source line, source text, sink line, sink text,
 * taint type, with lines counted from 1 in the text block. The cases cover propagation through
 * assignment, concatenation and calls; removers in several positions, including a conditional with
 * one raw branch; flows into and out of callees; field getters; lambdas and anonymous classes; a
 * static field declared in another file; and, through FindLogInjection, a method reference as the
 * sink.
 */
package org.dorlerio.analysis.java.taint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Comparator;
import java.util.List;

import org.dorlerio.RecipeRun;
import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.security.FindLogInjection;
import org.dorlerio.analysis.java.security.FindSqlInjection;
import org.junit.jupiter.api.Test;

/**
 * The engine rules the taint recipes rest on, through FindSqlInjection (source System.getenv,
 * sink Statement.executeQuery argument 0, removers escapeSql* and isValid*).
 */
class TaintPropagationTest {
    /**
     * Counting MARK + sink checks that this exact sink was marked, and a count of 1 checks that it
     * was marked only once.
     */
    static final String MARK = "/*~~(SQL_INJECTION use)~~>*/";

    /**
     * A null from Sources.changed means the file was left unchanged; "" lets RecipeFlows.count run
     * without a null check and return 0.
     */
    static String marked(RecipeRun run, String name) {
        String printed = Sources.changed(run, name);
        return printed == null ? "" : printed;
    }

    @Test
    void propagatesThroughAssignmentConcatenationAndCalls() {
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", """
                class A {
                    void assign(java.sql.Statement st) throws Exception {
                        String id = System.getenv("ID");
                        String a;
                        a = id;
                        st.executeQuery(a);
                    }
                    void concat(java.sql.Statement st) throws Exception {
                        String b = "x" + System.getenv("ID");
                        st.executeQuery(b);
                    }
                    void call(java.sql.Statement st) throws Exception {
                        String c = String.valueOf(System.getenv("ID"));
                        st.executeQuery(c);
                    }
                }
                """);
        String printed = marked(run, "A.java");
        for (String sink : new String[]{"st.executeQuery(a)", "st.executeQuery(b)", "st.executeQuery(c)"}) {
            assertEquals(1, RecipeFlows.count(printed, MARK + sink), printed);
        }
        List<List<Object>> rows = run.rows("Taint flow");
        assertEquals(3, rows.size());
        assertEquals(List.of("A.java", 3, "System.getenv(\"ID\")", 6, "st.executeQuery(a)", "SQL_INJECTION"), rows.get(0));
        assertEquals(List.of(14, "st.executeQuery(c)"), rows.get(2).subList(3, 5));
    }

    @Test
    void removersInInitializerConditionAndSinkArgument() {
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", """
                class A {
                    void initializer(java.sql.Statement st) throws Exception {
                        String id = System.getenv("ID");
                        String safe = escapeSql(id);
                        st.executeQuery(safe);
                    }
                    void condition(java.sql.Statement st) throws Exception {
                        String id = System.getenv("ID");
                        if (isValidId(id)) { st.executeQuery(id); }
                    }
                    void argument(java.sql.Statement st) throws Exception {
                        String id = System.getenv("ID");
                        st.executeQuery(escapeSql(id));
                    }
                    void onePathUnsanitized(java.sql.Statement st, boolean c) throws Exception {
                        String id = System.getenv("ID");
                        st.executeQuery(c ? escapeSql(id) : id);
                    }
                    boolean isValidId(String s) { return s.matches("[0-9]+"); }
                    String escapeSql(String s) { return s.replace("'", "''"); }
                }
                """);
        assertEquals(List.of(List.of("A.java", 16, "System.getenv(\"ID\")", 17,
                "st.executeQuery(c ? escapeSql(id) : id)", "SQL_INJECTION")), run.rows("Taint flow"));
        // A single marker in the whole file confirms that the three sanitized methods got none.
        assertEquals(1, RecipeFlows.count(marked(run, "A.java"), "/*~~"));
    }

    @Test
    void flowsIntoACalleeAndOutOfACalleeInOneFile() {
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", """
                class A {
                    void f(java.sql.Statement st) throws java.sql.SQLException {
                        String id = System.getenv("ID");
                        helper(st, id);
                    }
                    void helper(java.sql.Statement st, String s) throws java.sql.SQLException {
                        st.executeQuery(s);
                    }
                    void g(java.sql.Statement st) throws java.sql.SQLException {
                        String u = read();
                        st.executeQuery(u);
                    }
                    String read() { return System.getenv("U"); }
                }
                """);
        String printed = marked(run, "A.java");
        assertEquals(1, RecipeFlows.count(printed, MARK + "st.executeQuery(s)"), printed);
        assertEquals(1, RecipeFlows.count(printed, MARK + "st.executeQuery(u)"), printed);
        List<List<Object>> rows = run.rows("Taint flow");
        assertEquals(2, rows.size());
        assertEquals(List.of("A.java", 3, "System.getenv(\"ID\")", 7, "st.executeQuery(s)", "SQL_INJECTION"), rows.get(0));
        assertEquals(List.of(11, "st.executeQuery(u)"), rows.get(1).subList(3, 5));
    }

    @Test
    void getterReturningATaintedFieldKeepsTheFieldsTaintType() {
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", """
                class Holder {
                    String data;
                    Holder(String s) { data = s; }
                    String get() { return data; }
                }
                class A {
                    void f(java.sql.Statement st) throws Exception {
                        Holder h = new Holder(System.getenv("X"));
                        h.data = System.getenv("Y");
                        String s = h.get();
                        st.executeQuery(s);
                    }
                }
                """);
        assertEquals(1, RecipeFlows.count(marked(run, "A.java"), MARK + "st.executeQuery(s)"));
        // subList(3, 6) keeps sink line, sink text and type; the type stays SQL_INJECTION through
        // the getter.
        assertEquals(List.of(List.of(11, "st.executeQuery(s)", "SQL_INJECTION")),
                run.rows("Taint flow").stream().map(row -> row.subList(3, 6)).toList());
    }

    @Test
    void flowsInsideLambdasAndAnonymousClassesOnTheirOwnGraphs() {
        // The value is cleaned only after the sink, which only the lambda's or the anonymous
        // class method's own graph orders correctly; the plain lambda is reported once.
        String source = """
                class A {
                    void lambda(java.sql.Statement st, java.util.List<String> names) {
                        names.forEach(n -> {
                            String v = System.getenv("V");
                            try { st.executeQuery(v); } catch (Exception e) { }
                            v = escapeSql(v);
                        });
                    }
                    Runnable anonymous(java.sql.Statement st) {
                        return new Runnable() {
                            public void run() {
                                String w = System.getenv("W");
                                try { st.executeQuery(w); } catch (Exception e) { }
                                w = escapeSql(w);
                            }
                        };
                    }
                    Runnable plain(java.sql.Statement st) {
                        return () -> { try { st.executeQuery(System.getenv("P")); } catch (Exception e) { } };
                    }
                    String escapeSql(String s) { return s.replace("'", "''"); }
                }
                """;
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", source);
        String printed = marked(run, "A.java");
        // Three markers in total: one per sink, with no duplicates from the enclosing methods.
        assertEquals(3, RecipeFlows.count(printed, "/*~~"), printed);
        for (String sink : new String[]{"st.executeQuery(v)", "st.executeQuery(w)", "st.executeQuery(System.getenv(\"P\"))"}) {
            assertEquals(1, RecipeFlows.count(printed, MARK + sink), printed);
        }
        assertEquals(List.of(List.of(4, 5), List.of(12, 13), List.of(19, 19)), run.rows("Taint flow").stream()
                .map(row -> List.of((Integer) row.get(1), (Integer) row.get(3))).sorted(Comparator.comparing(row -> row.get(0))).toList());

        // The same flows through completeFlows on the whole file.
        TaintFlowSpec spec = ((SimpleTaintTrackingRecipe) new FindSqlInjection()).getTaintFlowSpec();
        // Sink texts are sorted because completeFlows gives no checked order;
        // "st.executeQuery(S..." sorts first since 'S' (83) comes before 'v' (118) and 'w'.
        assertEquals(List.of("st.executeQuery(System.getenv(\"P\"))", "st.executeQuery(v)", "st.executeQuery(w)"),
                TaintAnalysis.completeFlows(Sources.parse("A.java", source).get(0), new PartialTaintAnalysis(), spec)
                        .stream().map(flow -> flow.getSink().toString().trim()).sorted().toList());
    }

    @Test
    void flowsThroughAStaticFieldDeclaredInAnotherFile() {
        // The sink's file comes first, so its scan sees no tainted field yet.
        RecipeRun run = Sources.run(new FindSqlInjection(), "A.java", """
                class A {
                    void f(java.sql.Statement st) throws java.sql.SQLException {
                        st.executeQuery(B.ID);
                    }
                }
                """, "B.java", """
                class B {
                    static String ID = System.getenv("ID");
                }
                """);
        // The marker lands in A.java, where B.ID reaches the sink, even though A.java is scanned
        // before B.java.
        assertEquals("""
                class A {
                    void f(java.sql.Statement st) throws java.sql.SQLException {
                        %sst.executeQuery(B.ID);
                    }
                }
                """.formatted(MARK), Sources.changed(run, "A.java"));
        // B.java holds only the source, so it is left unchanged.
        assertNull(Sources.changed(run, "B.java"));
        // The row names the sink's file; the source line is the line in B.java.
        assertEquals(List.of(List.of("A.java", 2, "System.getenv(\"ID\")", 3, "st.executeQuery(B.ID)", "SQL_INJECTION")),
                run.rows("Taint flow"));
    }

    @Test
    void methodReferenceIsASink() {
        RecipeRun run = Sources.run(new FindLogInjection(), "A.java", """
                import java.util.logging.Logger;
                class A {
                    static final Logger LOG = Logger.getLogger("A");
                    void f() {
                        java.util.List.of(System.getenv("U")).forEach(LOG::info);
                    }
                }
                """);
        // The marker sits on LOG::info inside the forEach argument, so the method reference itself
        // is the sink node.
        assertEquals(true, marked(run, "A.java").contains("forEach(/*~~(LOG_INJECTION use)~~>*/LOG::info)"));
    }
}
