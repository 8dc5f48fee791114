/*
 * Checks the reaching-definitions analysis, which finds, for each statement, the assignments and
 * initializers of a variable that can reach it along some path of the method's control-flow graph.
 * Each test runs it on one method of the shared compilation unit. Definitions are compared by
 * their printed, trimmed location text, such as x = 1.
 */
package org.dorlerio.analysis.java.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Statement;
import org.junit.jupiter.api.Test;

class ReachingDefinitionsAnalysisTest {
    private static final J.CompilationUnit CU = Sources.parse("A.java", """
            class A {
                int multi(boolean b) { int x = 1; if (b) { x = 2; } return x; }
                int single() { int x = 1; return x; }
                int killed(boolean b) { int x = 1; if (b) { x = 2; } else { x = 3; } return x; }
                int loop(boolean b) { int x = 0; int y = 0; while (b) { x += 1; y++; } return x + y; }
                int unused(boolean b) { int x = 1; int y = 5; if (b) { x = 2; } x = x + 1; return x; }
                int overwritten() { int x = 1; x = 2; return x; }
            }
            """).get(0);

    private static ReachingDefinitions analyze(J.MethodDeclaration method) {
        return new ReachingDefinitionsAnalysis(ControlFlowSupport.getOrBuildCfgs(CU).getCfg(method)).analyze();
    }

    private static J.MethodDeclaration method(String name) {
        return Sources.method(CU, name).getValue();
    }

    /**
     * Every method under test ends in a return, so this is the statement whose reaching
     * definitions are queried.
     */
    private static Statement last(J.MethodDeclaration method) {
        List<Statement> statements = method.getBody().getStatements();
        return statements.get(statements.size() - 1);
    }

    private static Set<String> locations(Set<Definition> definitions) {
        return definitions.stream().map(d -> d.getLocation().toString().trim()).collect(Collectors.toSet());
    }

    @Test
    void findsBothDefinitionsAfterOneArmedIf() {
        J.MethodDeclaration multi = method("multi");
        ReachingDefinitions result = analyze(multi);
        // The if has no else, so x = 1 survives the path that skips it and x = 2 arrives from the
        // then path. With two definitions reaching, getUniqueDefinition gives empty.
        assertTrue(result.hasMultipleDefinitions("x", last(multi)));
        assertTrue(result.getUniqueDefinition("x", last(multi)).isEmpty());
        assertEquals(Set.of("x = 1", "x = 2"), locations(result.getReachingDefinitions("x", last(multi))));
    }

    @Test
    void findsTheOneDefinitionBeforeAStatementOfItsOwnBlock() {
        J.MethodDeclaration single = method("single");
        ReachingDefinitions result = analyze(single);
        assertFalse(result.hasMultipleDefinitions("x", last(single)));
        assertEquals("x = 1", result.getUniqueDefinition("x", last(single)).orElseThrow().getLocation().toString().trim());
    }

    @Test
    void killsRedefinedAndLoopsToFixpoint() {
        J.MethodDeclaration killed = method("killed");
        // Both arms assign x, killing x = 1 on every path.
        assertEquals(Set.of("x = 2", "x = 3"), locations(analyze(killed).getReachingDefinitions("x", last(killed))));
        J.MethodDeclaration loop = method("loop");
        // The overload without a name returns the definitions of all variables. x += 1 and y++
        // return to the loop head on the back edge, and both initializers survive the
        // zero-iteration path.
        assertEquals(Set.of("x = 0", "x += 1", "y = 0", "y++"), locations(analyze(loop).getReachingDefinitions(last(loop))));
    }

    @Test
    void findsDefinitionsNoStatementReads() {
        // In unused, y = 5 is never read, while x = 1 is read by x = x + 1. In overwritten, x = 1
        // is killed by x = 2 before any read.
        assertEquals(Set.of("y = 5"), locations(analyze(method("unused")).findUnusedDefinitions()));
        assertEquals(Set.of("x = 1"), locations(analyze(method("overwritten")).findUnusedDefinitions()));
    }
}
