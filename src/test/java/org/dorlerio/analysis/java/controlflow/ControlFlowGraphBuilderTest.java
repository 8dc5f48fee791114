/*
 * Builds control-flow graphs for parsed methods and compares their edges as strings. Each string
 * spells out the source block's type and trees, the edge type, any condition, and the target
 * block. The cases cover if with returns, while and for loops, switch, try/catch/finally, throw,
 * labelled break, an instance initializer, a lambda and an abstract method. Graphs come from
 * ControlFlowSupport.getOrBuildCfgs for a named method, or from ControlFlowGraphs.build for the
 * whole file.
 */
package org.dorlerio.analysis.java.controlflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

class ControlFlowGraphBuilderTest {

    /** The block's type and trees, leaving out the J.Empty of an empty argument list. */
    private static String block(BasicBlock block) {
        // A SEQUENTIAL block holding return -x prints as SEQUENTIAL[return -x]. A block with no
        // trees, or only an empty argument list, prints as TYPE[].
        return block.getType() + block.getStatements().stream().filter(tree -> !(tree instanceof J.Empty))
                .map(tree -> tree.toString().trim()).toList().toString();
    }

    /** Each edge as "SOURCE[trees] -TYPE(condition)-> TARGET[trees]". */
    private static List<String> edges(ControlFlowGraph cfg) {
        // The list keeps the order of getEdges, which the exact List.of comparisons depend on. A
        // condition is printed only when the edge has one, as the branch and case edges do here.
        return cfg.getEdges().stream().map(edge -> block(edge.getSource()) + " -" + edge.getType()
                + (edge.getCondition() == null ? "" : "(" + edge.getCondition().toString().trim() + ")")
                + "-> " + block(edge.getTarget())).toList();
    }

    private static ControlFlowGraph graph(J.CompilationUnit cu, String method) {
        // Finds the method by name and looks up the graph by its J.MethodDeclaration.
        return ControlFlowSupport.getOrBuildCfgs(cu).getCfg((J.MethodDeclaration) Sources.method(cu, method).getValue());
    }

    @Test
    void buildsBranchesAndOneExitPerReturn() {
        J.CompilationUnit cu = Sources.parse("A.java", "class A { int abs(int x) { if (x < 0) { return -x; } return x; } }").get(0);
        ControlFlowGraph cfg = graph(cu, "abs");
        // The if condition sits in the entry block. Each return gets its own RETURN edge into an
        // EXIT block, so two EXIT[] targets appear.
        assertEquals(List.of(
                "ENTRY[(x < 0)] -TRUE_BRANCH(x < 0)-> SEQUENTIAL[return -x]",
                "SEQUENTIAL[return -x] -RETURN-> EXIT[]",
                "ENTRY[(x < 0)] -FALSE_BRANCH(x < 0)-> SEQUENTIAL[return x]",
                "SEQUENTIAL[return x] -RETURN-> EXIT[]"), edges(cfg));
        List<BasicBlock> blocks = cfg.getAllBlocks();
        assertSame(blocks.get(0), cfg.getEntryBlock());
        // The last block of getAllBlocks prints as EXIT[] but has no incoming edges, so it is not
        // one of the EXIT blocks the returns lead to.
        BasicBlock finalExit = blocks.get(blocks.size() - 1);
        assertEquals("EXIT[]", block(finalExit));
        assertTrue(cfg.getIncomingEdges(finalExit).isEmpty());
    }

    @Test
    void linksLoopsSwitchCasesHandlersAndLabels() {
        J.CompilationUnit cu = Sources.parse("A.java", """
                class A {
                    void a() {}
                    void loop(boolean b) { while (b) { if (b) break; a(); } }
                    void counted(int n) { for (int i = 0; i < n; i++) { if (i == 1) continue; } }
                    void sw(int x) { switch (x) { case 1, 2: a(); case 3: break; } }
                    void handled() { try { a(); } catch (RuntimeException e) { } finally { } }
                    void thrown() { throw new RuntimeException(); }
                    void rethrown() { try { a(); } catch (RuntimeException e) { throw e; } catch (Error e) { } }
                    void finallyThrows() { try { a(); } finally { throw new RuntimeException(); } }
                    void labelled() { outer: for (;;) { for (;;) { break outer; } } }
                }
                """).get(0);
        // The header holds the condition; its false branch and the break both lead to the empty
        // block after the loop, and the body's last statement a() leads back to the header.
        assertTrue(edges(graph(cu, "loop")).containsAll(List.of(
                "ENTRY[] -UNCONDITIONAL-> LOOP_HEADER[(b)]",
                "LOOP_HEADER[(b)] -TRUE_BRANCH(b)-> LOOP_BODY[(b)]",
                "LOOP_HEADER[(b)] -FALSE_BRANCH(b)-> SEQUENTIAL[]",
                "SEQUENTIAL[break] -BREAK-> SEQUENTIAL[]",
                "SEQUENTIAL[a()] -LOOP_BACK_EDGE-> LOOP_HEADER[(b)]")));
        // The for initializer lands in the entry block, continue jumps to the update i++, and the
        // back edge leaves from the update.
        assertTrue(edges(graph(cu, "counted")).containsAll(List.of(
                "ENTRY[int i = 0] -UNCONDITIONAL-> LOOP_HEADER[i < n]",
                "SEQUENTIAL[continue] -CONTINUE-> SEQUENTIAL[i++]",
                "SEQUENTIAL[i++] -LOOP_BACK_EDGE-> LOOP_HEADER[i < n]")));
        // The label list "1, 2" gives a SWITCH_CASE edge whose condition prints as 1. Case 1's
        // body falls through unconditionally into case 3's break. The entry also has an
        // UNCONDITIONAL edge straight to the empty block after the switch.
        assertTrue(edges(graph(cu, "sw")).containsAll(List.of(
                "ENTRY[(x)] -SWITCH_CASE(1)-> SEQUENTIAL[a()]",
                "SEQUENTIAL[a()] -UNCONDITIONAL-> SEQUENTIAL[break]",
                "SEQUENTIAL[break] -BREAK-> SEQUENTIAL[]",
                "ENTRY[(x)] -UNCONDITIONAL-> SEQUENTIAL[]")));
        // The try body has both an EXCEPTION edge to the handler and an UNCONDITIONAL edge to
        // finally, and the handler also flows into finally.
        assertTrue(edges(graph(cu, "handled")).containsAll(List.of(
                "SEQUENTIAL[a()] -EXCEPTION-> EXCEPTION_HANDLER[]",
                "SEQUENTIAL[a()] -UNCONDITIONAL-> FINALLY[]",
                "EXCEPTION_HANDLER[] -UNCONDITIONAL-> FINALLY[]")));
        // A throw with no enclosing try yields exactly one edge, into EXCEPTIONAL_EXIT.
        assertEquals(List.of("ENTRY[throw new RuntimeException()] -EXCEPTION-> EXCEPTIONAL_EXIT[]"), edges(graph(cu, "thrown")));
        assertTrue(edges(graph(cu, "rethrown")).contains("EXCEPTION_HANDLER[throw e] -EXCEPTION-> EXCEPTIONAL_EXIT[]"));
        assertTrue(edges(graph(cu, "finallyThrows")).contains("FINALLY[throw new RuntimeException()] -EXCEPTION-> EXCEPTIONAL_EXIT[]"));
        // break outer, inside the inner loop's body, is expected to target an empty block through
        // a BREAK edge.
        assertTrue(edges(graph(cu, "labelled")).contains("LOOP_BODY[break outer] -BREAK-> SEQUENTIAL[]"));
    }

    @Test
    void buildsGraphsForLambdasAndInitializersButNotAbstractMethods() {
        // One source holds an instance initializer, an abstract method and a lambda, each needing
        // its own kind of graph.
        J.CompilationUnit cu = Sources.parse("A.java", """
                abstract class A {
                    { a(); }
                    abstract void a();
                    void f() { Runnable r = () -> a(); }
                }
                """).get(0);
        ControlFlowGraphs cfgs = ControlFlowGraphs.build(cu);
        J.ClassDeclaration a = cu.getClasses().get(0);
        J.Block initializer = (J.Block) a.getBody().getStatements().get(0);
        // The initializer block gets its own graph, looked up by the J.Block, with INITIALIZER
        // scope.
        assertEquals(ControlFlowGraph.Scope.INITIALIZER, cfgs.getCfg(initializer).getScope());
        assertEquals(List.of("ENTRY[a()] -UNCONDITIONAL-> EXIT[]"), edges(cfgs.getCfg(initializer)));
        // The abstract method has no body, so getCfg returns null for it.
        assertNull(cfgs.getCfg((J.MethodDeclaration) a.getBody().getStatements().get(1)));
        J.VariableDeclarations r = (J.VariableDeclarations) ((J.MethodDeclaration) a.getBody().getStatements().get(2))
                .getBody().getStatements().get(0);
        // The lambda is reached as the initializer of r, and its graph is looked up by the
        // J.Lambda itself.
        ControlFlowGraph lambda = cfgs.getCfg((J.Lambda) r.getVariables().get(0).getInitializer());
        assertEquals(ControlFlowGraph.Scope.LAMBDA, lambda.getScope());
        // The lambda's expression body ends in a RETURN edge, whereas the initializer's last block
        // leaves through an UNCONDITIONAL edge.
        assertEquals(List.of("ENTRY[a()] -RETURN-> EXIT[]"), edges(lambda));
    }
}
