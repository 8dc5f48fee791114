/*
 * Checks the path-sensitive null analysis, which runs over a method's control-flow graph and
 * yields the facts holding before each statement. Each fact pairs a variable's null status with
 * the path condition under which it holds. Tests fetch a method from the shared compilation unit
 * and get its graph through ControlFlowSupport. They then run the analysis and reduce the facts to
 * name=STATUS strings.
 */
package org.dorlerio.analysis.java.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.dataflow.PathSensitiveAnalysisResult;
import org.dorlerio.analysis.dataflow.PathSensitiveFact;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;
import org.junit.jupiter.api.Test;

class PathSensitiveNullAnalysisTest {
    /**
     * f covers initializers and a null check on a parameter. g covers an assignment that reaches
     * the loop head again through the back edge.
     */
    private static final J.CompilationUnit CU = Sources.parse("A.java", """
            class A {
                String foo() { return null; }
                void a() {}
                void f(String p) { String s = null; String t = "x"; String u = foo(); String v = s; if (p != null) { a(); } else { a(); } }
                void g(boolean b) { String s = "x"; while (b) { a(); s = null; } }
            }
            """).get(0);

    private static J.MethodDeclaration method(String name) {
        return Sources.method(CU, name).getValue();
    }

    private static PathSensitiveAnalysisResult<NullFact> analyze(J.MethodDeclaration method) {
        return new PathSensitiveNullAnalysis(ControlFlowSupport.getOrBuildCfgs(CU).getCfg(method)).analyze();
    }

    /** "name=STATUS" for each fact about a variable. */
    private static Set<String> statuses(Set<PathSensitiveFact<NullFact>> facts) {
        // A TreeSet sorts and merges equal strings, so several facts giving the same status for
        // one variable appear only once. Facts with no variable are skipped.
        Set<String> statuses = new TreeSet<>();
        for (PathSensitiveFact<NullFact> fact : facts) {
            if (fact.getFact().getVariable() != null) {
                statuses.add(fact.getFact().getVariableName() + "=" + fact.getFact().getStatus());
            }
        }
        return statuses;
    }

    @Test
    void tracksInitializersAndNullChecksOnBothBranches() {
        J.MethodDeclaration f = method("f");
        JavaType.Variable p = ((J.VariableDeclarations) f.getParameters().get(0)).getVariables().get(0).getVariableType();
        // Index 4 is the if, after the four declarations of s, t, u and v.
        J.If check = (J.If) f.getBody().getStatements().get(4);
        Statement thenCall = ((J.Block) check.getThenPart()).getStatements().get(0);
        Statement elseCall = ((J.Block) check.getElsePart().getBody()).getStatements().get(0);
        PathSensitiveAnalysisResult<NullFact> result = analyze(f);

        // A null literal gives DEFINITELY_NULL, a string literal gives DEFINITELY_NON_NULL, and a
        // method call result gives UNKNOWN. v copies the status of s.
        assertEquals(Set.of("s=DEFINITELY_NULL", "t=DEFINITELY_NON_NULL", "u=UNKNOWN", "v=DEFINITELY_NULL"),
                statuses(result.getFactsBefore(thenCall)));
        assertTrue(result.getFactsBefore(thenCall).stream().allMatch(fact ->
                fact.getPathCondition().isDefinitelyNonNull(p) && !fact.getPathCondition().isDefinitelyNull(p)));
        // Without this check, allMatch on an empty set would pass vacuously.
        assertFalse(result.getFactsBefore(elseCall).isEmpty());
        assertTrue(result.getFactsBefore(elseCall).stream().allMatch(fact ->
                fact.getPathCondition().isDefinitelyNull(p) && !fact.getPathCondition().isDefinitelyNonNull(p)));
    }

    @Test
    void carriesAssignmentsAroundLoopBackEdge() {
        J.MethodDeclaration g = method("g");
        J.WhileLoop loop = (J.WhileLoop) g.getBody().getStatements().get(1);
        Statement call = ((J.Block) loop.getBody()).getStatements().get(0);
        // s enters the loop non-null from its initializer and comes back null from s = null. Both
        // statuses therefore reach the first body statement.
        assertEquals(Set.of("s=DEFINITELY_NON_NULL", "s=DEFINITELY_NULL"), statuses(analyze(g).getFactsBefore(call)));
    }
}
