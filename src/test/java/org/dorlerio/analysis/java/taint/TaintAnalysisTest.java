/*
 * Drives the taint engine directly rather than through a recipe. PrintSpec marks System.getenv
 * calls as UNTRUSTED sources and argument 0 of one named PrintStream method as the sink. The tests
 * run TaintAnalysis over a single method's control-flow graph, chain two specs into a
 * TaintFlowPipeline, and check field getters and code nested inside methods. Each test parses its
 * own source through Sources.parse, so the tests share no state except the static SOURCES matcher.
 * In the pipeline tests, only a flow that reaches the last stage produces markers and rows.
 */
package org.dorlerio.analysis.java.taint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dorlerio.Cursor;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

/**
 * Jobs 18 and 19: a caller's own spec run with TaintAnalysis on one method, and a two-stage
 * TaintFlowPipeline.
 */
class TaintAnalysisTest {
    /**
     * Source System.getenv as UNTRUSTED; sink argument 0 of the PrintStream method given.
     */
    record PrintSpec(String sinkMethod) implements TaintFlowSpec {
        /**
         * The "(..)" argument wildcard lets one matcher cover getenv with any arguments; the array
         * holds no per-record state, so every PrintSpec shares it.
         */
        static final MethodMatcher[] SOURCES = {new MethodMatcher("java.lang.System getenv(..)")};

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // The tests expect a matched getenv call to come back as a source carrying UNTRUSTED,
            // the type the flows later resolve to.
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCES, StandardTaintType.UNTRUSTED);
        }

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> types) {
            // All three conditions must hold: the tainted value enters as parameter 0, the cursor
            // is on a method invocation, and that call matches PrintStream plus sinkMethod. The
            // incoming types are then returned unchanged, so the flow keeps UNTRUSTED; the empty
            // set means "not a sink". The matcher is built from sinkMethod on each call, so
            // PrintSpec("println") and PrintSpec("print") act as two distinct sinks, and the
            // pipeline test relies on print(v) not matching "println".
            return context.isParameterIndex(0) && cursor.getValue() instanceof J.MethodInvocation
                   && new MethodMatcher("java.io.PrintStream " + sinkMethod + "(..)").matches((J.MethodInvocation) cursor.getValue())
                    ? types : Collections.emptySet();
        }
    }

    @Test
    void analyzesOneMethodWithACallersSpec() {
        // Sources.parse returns a list, and get(0) takes the single compilation unit parsed from
        // the text block.
        J.CompilationUnit cu = Sources.parse("A.java", """
                class A {
                    void f() { String v = System.getenv("X"); System.out.println(v); }
                }
                """).get(0);
        PrintSpec spec = new PrintSpec("println");
        // Sources.method yields a cursor to f, and getValue unwraps the declaration whose graph is
        // then looked up.
        J.MethodDeclaration method = (J.MethodDeclaration) Sources.method(cu, "f").getValue();
        // getOrBuildCfgs covers the whole unit, and getCfg(method) narrows the analysis to f's
        // graph alone.
        TaintFlows result = new TaintAnalysis(ControlFlowSupport.getOrBuildCfgs(cu).getCfg(method), spec, cu).analyze();

        assertEquals(1, result.getFlows().size());
        TaintFlow flow = result.getFlows().get(0);
        // trim() strips any whitespace that prints together with the node, so only the call text
        // is compared.
        assertEquals("System.getenv(\"X\")", flow.getSource().toString().trim());
        assertEquals("System.out.println(v)", flow.getSink().toString().trim());
        assertEquals(Set.of(StandardTaintType.UNTRUSTED), flow.getResolvedTaintTypes());
        assertEquals(0, flow.getSinkParameterIndex());
        // The path holds exactly two entries, the source and then the sink; the assignment to v
        // adds no step.
        assertEquals(List.of(flow.getSource(), flow.getSink()),
                flow.getFlowPath().stream().map(Cursor::getValue).toList());
        // assertSame checks identity: the flow refers back to the very spec instance that detected
        // it.
        assertSame(spec, flow.getDetectedBy());
        // The marker text is the taint type's name followed by "use", placed directly before the
        // sink call.
        assertTrue(TaintFlow.mark(cu, result.getFlows(), spec).printAll()
                .contains("/*~~(UNTRUSTED use)~~>*/System.out.println(v)"));
    }

    @Test
    void pipelineMarksRootSourceAndTerminalSink() {
        // Stage A (println) branches into stage B (print), so B is the terminal stage the flow
        // must reach.
        TaintFlowPipeline pipeline = new TaintFlowPipeline(TaintFlowPipeline.stage("A", new PrintSpec("println"))
                .branch(TaintFlowPipeline.stage("B", new PrintSpec("print"))));
        J.CompilationUnit cu = Sources.parse("P.java", """
                class P {
                    void f() { String v = System.getenv("X"); System.out.println(v); System.out.print(v); }
                }
                """).get(0);
        // completeFlowsAndMark returns a visitor, and visiting cu yields the marked tree.
        J marked = (J) TaintFlowPipeline.completeFlowsAndMark(new PartialTaintAnalysis(), pipeline)
                .visit(cu, new InMemoryExecutionContext());
        // Only the root's source ("UNTRUSTED source") and the terminal sink ("use") are marked;
        // stage A's println(v) sink is an intermediate hop and stays plain.
        assertEquals("""
                class P {
                    void f() { String v = /*~~(UNTRUSTED source)~~>*/System.getenv("X"); System.out.println(v); /*~~(UNTRUSTED use)~~>*/System.out.print(v); }
                }
                """, ((J.CompilationUnit) marked).printAll());

        // The same pipeline is run again without marking, so the result can be turned into
        // data-table rows.
        TaintFlowPipeline.PipelineResult result = TaintFlowPipeline.completeFlows(cu, new PartialTaintAnalysis(), pipeline);
        List<TaintFlowDataTable.Row> rows = TaintFlowDataTable.extractFlowData(cu, result, pipeline);
        assertEquals(1, rows.size());
        TaintFlowDataTable.Row row = rows.get(0);
        // The row holds the file, then each stage's name and location: stage A's location is the
        // root source and stage B's is the terminal sink.
        assertEquals(List.of("P.java", "A", "System.getenv(\"X\")", "B", "System.out.print(v)"),
                List.of(row.getSourceFile(), row.getStage1Name(), row.getStage1Location(), row.getStage2Name(), row.getStage2Location()));

        // Without a flow into the terminal stage nothing is marked, not even the root's source.
        J.CompilationUnit rootOnly = Sources.parse("P.java", """
                class P {
                    void f() { String v = System.getenv("X"); System.out.println(v); }
                }
                """).get(0);
        // assertSame shows the visitor hands back the very same unit when there is nothing to
        // mark.
        assertSame(rootOnly, TaintFlowPipeline.completeFlowsAndMark(new PartialTaintAnalysis(), pipeline)
                .visit(rootOnly, new InMemoryExecutionContext()));
    }

    @Test
    void getterReturningAFieldByItsBareNameCarriesTheFieldsTaint() {
        // data is tainted twice, once through the constructor (X) and once by a direct field write
        // (Y), and get() returns it by the bare name with no "this.".
        J.CompilationUnit cu = Sources.parse("A.java", """
                class Holder {
                    String data;
                    Holder(String s) { data = s; }
                    String get() { return data; }
                }
                class A {
                    void f() {
                        Holder h = new Holder(System.getenv("X"));
                        h.data = System.getenv("Y");
                        String v = h.get();
                        System.out.println(v);
                    }
                }
                """).get(0);
        J.MethodDeclaration method = (J.MethodDeclaration) Sources.method(cu, "f").getValue();
        TaintFlows result = new TaintAnalysis(ControlFlowSupport.getOrBuildCfgs(cu).getCfg(method), new PrintSpec("println"), cu).analyze();
        // Exactly one flow, at println(v), is expected: the getter's return carries the field's
        // taint into v.
        assertEquals(List.of("System.out.println(v)"), result.getFlows().stream().map(flow -> flow.getSink().toString().trim()).toList());
    }

    @Test
    void lambdasAndNestedClassesInsideMethodsAreAnalysedOnTheirOwnGraphs() {
        // The scanner records the tainted return of an anonymous class's method.
        J.CompilationUnit cu = Sources.parse("A.java", """
                class A {
                    java.util.function.Supplier<String> g() {
                        return new java.util.function.Supplier<String>() {
                            public String get() { String w = System.getenv("Y"); return w; }
                        };
                    }
                }
                """).get(0);
        PrintSpec spec = new PrintSpec("println");
        PartialTaintAnalysis acc = new PartialTaintAnalysis();
        // The extractor scans the whole unit with the spec and records what it finds into acc, the
        // object passed to it.
        new PartialTaintExtractor(spec, acc).visit(cu, new InMemoryExecutionContext());
        // The returned map is keyed by method; the entry for get exists because w holds
        // getenv("Y") when it is returned.
        assertTrue(acc.getTaintedMethodReturns().keySet().stream().anyMatch(m -> m.getName().equals("get")));

        // A pipeline analyses the methods of local and anonymous classes on their own graphs:
        // v is cleared after its sink, which only run()'s own graph orders right; the flow into
        // w, which the enclosing method also finds, is reported once.
        TaintFlowPipeline pipeline = new TaintFlowPipeline(TaintFlowPipeline.stage("A", spec)
                .branch(TaintFlowPipeline.stage("B", new PrintSpec("print"))));
        // In run() v is cleared only after the sink, and in h() w reaches its sink inside local
        // class L within g.
        J.CompilationUnit nested = Sources.parse("P.java", """
                class P {
                    Runnable f() {
                        return new Runnable() {
                            public void run() { String v = System.getenv("X"); System.out.println(v); v = ""; }
                        };
                    }
                    void g() {
                        class L {
                            void h() { String w = System.getenv("Y"); System.out.println(w); }
                        }
                    }
                }
                """).get(0);
        TaintFlowPipeline.PipelineResult result = TaintFlowPipeline.completeFlows(nested, new PartialTaintAnalysis(), pipeline);
        // Equality with a two-item list shows stage A finds both flows, in this order, and reports
        // each only once even though g's body also contains h.
        assertEquals(List.of("System.out.println(v)", "System.out.println(w)"), result.getStageFlows().get("A").getFlows()
                .stream().map(flow -> flow.getSink().toString().trim()).toList());
    }
}
