/*
 * Checks the cyclomatic-complexity recipe. For each method that has a body, it writes one row into
 * the table read back through TABLE: the class, the method name, the parameter types, the
 * complexity and a band label. It marks the method declaration only when it is constructed with
 * Boolean.TRUE. Each test runs the recipe with Sources.run and compares either the table rows or
 * the changed text of A.java. The expected values therefore pin both how decisions are counted and
 * where the band thresholds fall.
 */
package org.dorlerio.analysis.java.controlflow.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.dorlerio.RecipeRun;
import org.dorlerio.analysis.Sources;
import org.junit.jupiter.api.Test;

class FindCyclomaticComplexityTest {
    private static final String TABLE = "Method complexity";
    /**
     * f holds one if, so its complexity is 1 + 1 = 2. The abstract g has no body and gets no row,
     * which is why only one row is expected.
     */
    private static final String SOURCE = """
            class A { int f(int x) { if (x > 0) { return 1; } return 0; } }
            abstract class B { abstract void g(); }
            """;

    @Test
    void writesOneRowPerMethodWithBodyAndMarksIt() {
        RecipeRun run = Sources.run(new FindCyclomaticComplexity(Boolean.TRUE), "A.java", SOURCE);
        assertEquals(List.of(List.of("A", "f", "(int)", 2, "Simple")), run.rows(TABLE));
        assertEquals("""
                class A { /*~~(Cyclomatic complexity 2 (Simple))~~>*/int f(int x) { if (x > 0) { return 1; } return 0; } }
                abstract class B { abstract void g(); }
                """, Sources.changed(run, "A.java"));
    }

    @Test
    void marksNothingUnlessAddMarkerIsTrue() {
        // A null flag behaves like FALSE: the file stays unchanged, yet the row is still written.
        for (Boolean addMarker : new Boolean[]{null, Boolean.FALSE}) {
            RecipeRun run = Sources.run(new FindCyclomaticComplexity(addMarker), "A.java", SOURCE);
            assertNull(Sources.changed(run, "A.java"));
            assertEquals(List.of(List.of("A", "f", "(int)", 2, "Simple")), run.rows(TABLE));
        }
    }

    @Test
    void countsEachDecisionPerMethodAndNamesConstructorsAndArguments() {
        String source = """
                package p;
                import java.util.*;
                class A {
                    A() {}
                    int g(int x, String s, List<String> l, int[] arr) { return x > 0 && s != null || l.isEmpty() ? 1 : 2; }
                    void h(int x) { for (int i = 0; i < x; i++) {} while (x > 0) { x--; } do { x++; } while (x < 0); for (int i : new int[0]) {} }
                    void k(int x) { switch (x) { case 1, 2, 3: break; default: break; } try { } catch (RuntimeException e) {} catch (Error e) {} }
                    void n() { class L { void m(boolean b) { if (b) {} } } Runnable r = () -> { if (Math.random() > 0) {} }; }
                }
                """;
        // Counts start from 1. g adds &&, || and ?: for 4. h adds four loops for 5. k adds three
        // case labels and two catches for 6, and default is not counted. n counts the if inside
        // its lambda for 2, while the local class method m gets its own row.
        List<List<Object>> rows = Sources.run(new FindCyclomaticComplexity(null), "A.java", source).rows(TABLE);
        assertEquals("p.A", rows.get(0).get(0));
        assertEquals(List.of("<constructor>() 1", "g(int, String, List<String>, int[]) 4", "h(int) 5", "k(int) 6",
                        "n() 2", "m(boolean) 2"),
                rows.stream().map(row -> row.get(1) + "" + row.get(2) + " " + row.get(3)).toList());
    }

    @Test
    void namesTheThresholdAtEachBoundary() {
        StringBuilder source = new StringBuilder("class A {\n");
        // Method m<n> holds n ifs, so its complexity is n + 1. The pairs 10/11, 20/21 and 50/51
        // each sit on one band edge between Simple, Moderate, Complex and Very Complex.
        for (int ifs : new int[]{9, 10, 19, 20, 49, 50}) {
            source.append("void m").append(ifs).append("(int x) {")
                    .append("if (x > 0) {}".repeat(ifs)).append("}\n");
        }
        source.append("}\n");
        List<List<Object>> rows = Sources.run(new FindCyclomaticComplexity(null), "A.java", source.toString()).rows(TABLE);
        assertEquals(List.of("10 Simple", "11 Moderate", "20 Moderate", "21 Complex", "50 Complex", "51 Very Complex"),
                rows.stream().map(row -> row.get(3) + " " + row.get(4)).toList());
    }
}
