/*
 * Checks the unreachable-code recipe, which puts a bare marker on each statement that control
 * cannot reach and otherwise leaves the file unchanged. Positive tests compare the whole printed
 * file, and negative ones assert that Sources.changed returns null. Together the cases pin which
 * constructs end normal completion: a constant-true condition, return, throw, a while or do loop
 * on true with no break that leaves it, a switch whose every case leaves, and continue.
 */
package org.dorlerio.analysis.java.controlflow.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dorlerio.analysis.Sources;
import org.junit.jupiter.api.Test;

class FindUnreachableCodeTest {

    @Test
    void marksStatementAfterIfTrueReturn() {
        String source = """
                class A { void f() {
                    if (true) { return; }
                    System.out.println("never"); } }
                """;
        // Only the literal true makes the then-branch certain, so the print after it is the
        // statement that gets marked.
        assertEquals("""
                class A { void f() {
                    if (true) { return; }
                    /*~~>*/System.out.println("never"); } }
                """, Sources.changed(Sources.run(new FindUnreachableCode(), "A.java", source), "A.java"));
    }

    @Test
    void marksNothingWhenConditionIsParameterOrLabelledBreakLeavesLoop() {
        // Each method's print stays reachable: b is a parameter whose value is unknown, break
        // outer leaves the outer endless loop, and break block completes the labelled block.
        String source = """
                class A {
                    void f(boolean b) { if (b) { return; } System.out.println("reached"); }
                    void g() { outer: while (true) { while (true) { break outer; } } System.out.println("reached"); }
                    void h() { block: { break block; } System.out.println("reached"); }
                }
                """;
        assertNull(Sources.changed(Sources.run(new FindUnreachableCode(), "A.java", source), "A.java"));
    }

    @Test
    void marksNothingAfterLoopBreakInSwitchYieldingSwitchOrLabelledContinue() {
        // An unlabelled break leaves the inner while, not the switch. yield ends only the switch
        // expression. continue outer jumps to the do-while test on b, so the loop can exit.
        String source = """
                class A {
                    void f(int x, boolean b) { switch (x) { default: { while (true) { if (b) break; } System.out.println("reached"); } } }
                    int g(int x) { int y = switch (x) { case 1: yield 10; default: yield 20; }; System.out.println("reached"); return y; }
                    void h(boolean b) { outer: do { while (true) { continue outer; } } while (b); System.out.println("reached"); }
                }
                """;
        assertNull(Sources.changed(Sources.run(new FindUnreachableCode(), "A.java", source), "A.java"));
    }

    @Test
    void marksCodeAfterSwitchWhoseCasesAllLeave() {
        // In colon, every path through the switch returns or throws and a default exists, so the
        // call after the switch is marked. In arrow, the call after return inside the default
        // block is also marked, as its own dead statement.
        String source = """
                class A {
                    void a() {}
                    void colon(int x) { switch (x) { case 1: return; default: throw new RuntimeException(); } a(); }
                    void arrow(int x) { switch (x) { case 1 -> { return; } default -> { return; a(); } } a(); }
                }
                """;
        assertEquals("""
                class A {
                    void a() {}
                    void colon(int x) { switch (x) { case 1: return; default: throw new RuntimeException(); } /*~~>*/a(); }
                    void arrow(int x) { switch (x) { case 1 -> { return; } default -> { return; /*~~>*/a(); } } /*~~>*/a(); }
                }
                """, Sources.changed(Sources.run(new FindUnreachableCode(), "A.java", source), "A.java"));
    }

    @Test
    void followsIfLoopSwitchTryThrowAndInitializerRules() {
        // Marked: code after if/else arms that both return, after while(true) or do-while(true)
        // with no break, after continue, and after throw, including inside an instance
        // initializer. Not marked: code after a while(true) with a conditional break, a for-each
        // that may run zero times, a switch whose cases break or fall through, and a try whose
        // body or catch can complete normally.
        String source = """
                class A {
                    void a() {}
                    void ifElse(boolean b) { if (b) { return; } else { return; } a(); }
                    void endless() { while (true) { a(); } a(); }
                    void endlessBreak(boolean b) { while (true) { if (b) break; } a(); }
                    void cont(boolean b) { while (b) { continue; a(); } a(); }
                    void doEndless() { do { a(); } while (true); a(); }
                    void forEach(int[] xs) { for (int x : xs) { return; } a(); }
                    void sw(int x) { switch (x) { case 1: a(); break; case 2: return; default: a(); } a(); }
                    void thr() { throw new RuntimeException(); a(); }
                    void caught() { try { a(); } catch (RuntimeException e) { return; } a(); }
                    void thrInTry() { try { throw new RuntimeException(); } catch (RuntimeException e) { a(); } a(); }
                    { if (true) { throw new RuntimeException(); } a(); }
                }
                """;
        assertEquals("""
                class A {
                    void a() {}
                    void ifElse(boolean b) { if (b) { return; } else { return; } /*~~>*/a(); }
                    void endless() { while (true) { a(); } /*~~>*/a(); }
                    void endlessBreak(boolean b) { while (true) { if (b) break; } a(); }
                    void cont(boolean b) { while (b) { continue; /*~~>*/a(); } a(); }
                    void doEndless() { do { a(); } while (true); /*~~>*/a(); }
                    void forEach(int[] xs) { for (int x : xs) { return; } a(); }
                    void sw(int x) { switch (x) { case 1: a(); break; case 2: return; default: a(); } a(); }
                    void thr() { throw new RuntimeException(); /*~~>*/a(); }
                    void caught() { try { a(); } catch (RuntimeException e) { return; } a(); }
                    void thrInTry() { try { throw new RuntimeException(); } catch (RuntimeException e) { a(); } a(); }
                    { if (true) { throw new RuntimeException(); } /*~~>*/a(); }
                }
                """, Sources.changed(Sources.run(new FindUnreachableCode(), "A.java", source), "A.java"));
    }
}
