/*
 * Checks the recipe that gives a raw local collection declaration a type argument inferred from
 * the values passed to its add calls. It turns a raw constructor with no arguments into a diamond
 * and adds any import the new argument needs. The changed helper returns the printed file, or null
 * when the recipe leaves it untouched.
 */
package org.dorlerio.analysis.java.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dorlerio.analysis.Sources;
import org.junit.jupiter.api.Test;

class ParameterizeRawCollectionTest {

    private static String changed(String source) {
        return Sources.changed(Sources.run(new ParameterizeRawCollection(), "A.java", source), "A.java");
    }

    @Test
    void parameterizesRawListFromItsAdds() {
        // Both adds pass String literals, so List lines becomes List<String> and new ArrayList()
        // becomes new ArrayList<>().
        assertEquals("""
                import java.util.*;
                class A { List<String> build() { List<String> lines = new ArrayList<>(); lines.add("a"); lines.add("b"); return lines; } }
                """, changed("""
                import java.util.*;
                class A { List<String> build() { List lines = new ArrayList(); lines.add("a"); lines.add("b"); return lines; } }
                """));
    }

    @Test
    void leavesParameterizedQualifiedFieldAndMultiVariableDeclarationsAlone() {
        // Each declaration shows a case the recipe leaves alone: a field, an already parameterized
        // list, a fully qualified type, two variables in one declaration, adds of String and
        // Integer that disagree, and no add at all.
        assertNull(changed("""
                import java.util.*;
                class A {
                    List raw = new ArrayList();
                    void f() {
                        raw.add("a");
                        List<String> lines = new ArrayList<>(); lines.add("a");
                        java.util.List q = new ArrayList(); q.add("a");
                        List a = new ArrayList(), b = new ArrayList(); a.add("a"); b.add("b");
                        List mixed = new ArrayList(); mixed.add("a"); mixed.add(1);
                        List none = new ArrayList();
                    }
                }
                """));
    }

    @Test
    void boxesPrimitivesKeepsOtherInitializersAndAddsImports() {
        // The int 1 is boxed to Integer. sized keeps new ArrayList(10) raw because its constructor
        // takes an argument, and made keeps its method-call initializer. The BigDecimal argument
        // is written by its simple name, with an import appended after the existing ones.
        assertEquals("""
                import java.util.Collection;
                import java.util.List;
                import java.util.Set;
                import java.util.HashSet;
                import java.util.ArrayList;
                import java.math.BigDecimal;

                class A {
                    void f(java.math.BigDecimal v) {
                        Set<Integer> ints = new HashSet<>(); ints.add(1);
                        List<BigDecimal> sized = new ArrayList(10); sized.add(v);
                        Collection<String> made = make(); made.add("x");
                    }
                    List make() { return null; }
                }
                """, changed("""
                import java.util.Collection;
                import java.util.List;
                import java.util.Set;
                import java.util.HashSet;
                import java.util.ArrayList;

                class A {
                    void f(java.math.BigDecimal v) {
                        Set ints = new HashSet(); ints.add(1);
                        List sized = new ArrayList(10); sized.add(v);
                        Collection made = make(); made.add("x");
                    }
                    List make() { return null; }
                }
                """));
    }
}
