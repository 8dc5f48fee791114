/*
 * Runs FindNullPointerIssues on a single A.java and compares the whole printed result with text
 * carrying the expected markers, so an extra or missing marker anywhere fails the test. The
 * expected texts mark a dereference "Definite" when its receiver is null on every path that
 * reaches it. They mark it "Possible" when it is null on only some paths, or when its value is
 * unknown, as for a parameter. A dereference whose receiver is non-null on every path gets no
 * marker.
 */
package org.dorlerio.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dorlerio.analysis.Sources;
import org.junit.jupiter.api.Test;

class FindNullPointerIssuesTest {

    /**
     * Returns null when the recipe leaves A.java unchanged, which is what assertNull relies on;
     * otherwise it returns the full printed source with its markers.
     */
    private static String marked(String source) {
        return Sources.changed(Sources.run(new FindNullPointerIssues(), "A.java", source), "A.java");
    }

    @Test
    void marksDereferenceOfNullLocalAsDefinite() {
        // The only path from the null assignment to s.length() keeps s null, so the marker is
        // Definite.
        assertEquals("""
                class A { void f() { String s = null; /*~~(Definite null pointer dereference)~~>*/s.length(); } }
                """, marked("""
                class A { void f() { String s = null; s.length(); } }
                """));
    }

    @Test
    void marksNothingWhenEveryPathAssignsNonNull() {
        // Each method reaches its dereference with s non-null on every path: a literal, a new
        // object, a later reassignment over null, or both branches of an if assigning. The
        // abstract class B adds a method with no body to the input.
        assertNull(marked("""
                class A {
                    void f() { String s = "abc"; s.length(); }
                    void g() { String s = new String(); s.length(); }
                    void h() { String s = null; s = "a"; s.length(); }
                    void k(boolean b) { String s = null; if (b) { s = "x"; } else { s = "y"; } s.length(); }
                    abstract static class B { abstract void m(); }
                }
                """));
    }

    @Test
    void weighsBranchesReassignmentsLoopsAndUnknownValues() {
        // In oneBranch the path that skips the if keeps s null, so the marker is Possible. In
        // reassigned the last assignment before the call is null, so it is Definite. In loop the
        // first pass sees "x", but the back edge brings null, so it is Possible. A field read x.a
        // counts as a dereference. An unchecked parameter is Possible. A p != null guard leaves p
        // unmarked, also next to an unrelated local. Inside a p == null branch, p is Definite.
        assertEquals("""
                class A {
                    int[] a;
                    void oneBranch(boolean b) { String s = null; if (b) { s = "x"; } /*~~(Possible null pointer dereference)~~>*/s.length(); }
                    void reassigned() { String s = "a"; s = null; /*~~(Definite null pointer dereference)~~>*/s.length(); }
                    void loop(boolean b) { String s = "x"; while (b) { /*~~(Possible null pointer dereference)~~>*/s.length(); s = null; } }
                    void field() { A x = null; int[] y = /*~~(Definite null pointer dereference)~~>*/x.a; }
                    void param(String p) { /*~~(Possible null pointer dereference)~~>*/p.length(); }
                    void alone(String p) { if (p != null) { p.length(); } }
                    void withLocal(String p) { String s = "a"; if (p != null) { p.length(); } }
                    void nullBranch(String p) { if (p == null) { /*~~(Definite null pointer dereference)~~>*/p.isEmpty(); } }
                }
                """, marked("""
                class A {
                    int[] a;
                    void oneBranch(boolean b) { String s = null; if (b) { s = "x"; } s.length(); }
                    void reassigned() { String s = "a"; s = null; s.length(); }
                    void loop(boolean b) { String s = "x"; while (b) { s.length(); s = null; } }
                    void field() { A x = null; int[] y = x.a; }
                    void param(String p) { p.length(); }
                    void alone(String p) { if (p != null) { p.length(); } }
                    void withLocal(String p) { String s = "a"; if (p != null) { p.length(); } }
                    void nullBranch(String p) { if (p == null) { p.isEmpty(); } }
                }
                """));
    }

    @Test
    void marksDereferencesNestedInArgumentsAndReceivers() {
        // A dereference nested in an argument or a receiver is marked where it sits. In both, the
        // receiver and the argument each get a marker. The chain and x.next.next cases each get a
        // single marker, so the value returned by s.trim() and the value of the field x.next are
        // not reported.
        assertEquals("""
                class A {
                    A next;
                    void call() { String s = null; System.out.println(/*~~(Definite null pointer dereference)~~>*/s.length()); }
                    void chain() { String s = null; /*~~(Definite null pointer dereference)~~>*/s.trim().length(); }
                    void both() { String s = null; String t = null; /*~~(Definite null pointer dereference)~~>*/s.concat(/*~~(Definite null pointer dereference)~~>*/t.trim()); }
                    void field() { A x = null; System.out.println(/*~~(Definite null pointer dereference)~~>*/x.next); A y = /*~~(Definite null pointer dereference)~~>*/x.next.next; }
                }
                """, marked("""
                class A {
                    A next;
                    void call() { String s = null; System.out.println(s.length()); }
                    void chain() { String s = null; s.trim().length(); }
                    void both() { String s = null; String t = null; s.concat(t.trim()); }
                    void field() { A x = null; System.out.println(x.next); A y = x.next.next; }
                }
                """));
    }

    @Test
    void judgesADereferenceInsideAnAssignmentByTheFactsBeforeIt() {
        // The right-hand side is judged with s still null, before the assignment to s takes
        // effect, so both dereferences are Definite.
        assertEquals("""
                class A {
                    void trim() { String s = null; s = /*~~(Definite null pointer dereference)~~>*/s.trim(); }
                    void wrap() { String s = null; s = new String(/*~~(Definite null pointer dereference)~~>*/s.getBytes()); }
                }
                """, marked("""
                class A {
                    void trim() { String s = null; s = s.trim(); }
                    void wrap() { String s = null; s = new String(s.getBytes()); }
                }
                """));
    }
}
