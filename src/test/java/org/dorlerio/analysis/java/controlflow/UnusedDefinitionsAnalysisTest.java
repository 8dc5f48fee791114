/*
 * Runs UnusedDefinitionsAnalysis through ControlFlowSupport.analyze on methods of one shared
 * parsed class, and compares the reported definition sites with expected sets. Each site is
 * printed and trimmed, as in "x = 1". A definition is expected when no read can follow it before
 * it is overwritten or the method ends.
 */
package org.dorlerio.analysis.java.controlflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.Sources;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

class UnusedDefinitionsAnalysisTest {
    private static final J.CompilationUnit CU = Sources.parse("A.java", """
            class A {
                int overwritten() { int x = 1; x = 2; return x; }
                int read() { int x = 1; return x; }
                int branches(boolean b) { int x = 1; if (b) { x = 2; } else { x = 3; } return x; }
                int loop(int n) { int s = 0; for (int i = 0; i < n; i++) { s = s + i; } return s; }
                void dead(boolean b) { int x = 1; while (b) { x = x + 1; } int y = 0; y = 1; }
                int compound() { int x = 1; x += 2; return x; }
                int counters() { int i = 0; i++; int j = 9; --j; return i + j; }
                void inLoop(boolean b) { while (b) { int t = 1; } }
            }
            """).get(0);

    private static Set<String> unused(String method) {
        Cursor cursor = Sources.method(CU, method);
        Set<J> sites = ControlFlowSupport.analyze(cursor, Set.of(), new UnusedDefinitionsAnalysis());
        // A set of strings, so the order in which sites are reported does not matter.
        return sites.stream().map(site -> site.toString().trim()).collect(Collectors.toSet());
    }

    @Test
    void reportsDefinitionOverwrittenBeforeAnyRead() {
        assertEquals(Set.of("x = 1"), unused("overwritten"));
        assertEquals(Set.of(), unused("read"));
    }

    @Test
    void followsBranchesAndLoops() {
        assertEquals(Set.of("x = 1"), unused("branches"));
        assertEquals(Set.of(), unused("loop"));
        // In dead, x's first value is read by x = x + 1 in the loop, but neither definition of y
        // is ever read.
        assertEquals(Set.of("y = 0", "y = 1"), unused("dead"));
        // The definition of t in the loop body is never read, on any iteration.
        assertEquals(Set.of("t = 1"), unused("inLoop"));
    }

    @Test
    void countsCompoundAssignmentsAndIncrementsAsReads() {
        // x += 2, i++ and --j read the old value, so the definitions before them count as used.
        assertEquals(Set.of(), unused("compound"));
        assertEquals(Set.of(), unused("counters"));
    }
}
