/*
 * Checks the unclosed-resource analysis, which reports local closeable objects that some normal
 * path leaves neither closed nor handed elsewhere. The helper finds a method and gets its
 * control-flow graph through ControlFlowSupport. It then turns each reported tree into its trimmed
 * text, such as the variable in = new FileInputStream("a").
 */
package org.dorlerio.analysis.java.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

class UnclosedResourceAnalysisTest {
    /**
     * The field and use members exist as targets for the stored and passed hand-offs.
     */
    private static final J.CompilationUnit CU = Sources.parse("A.java", """
            import java.io.*;
            class A {
                InputStream field;
                void unclosed() throws Exception { FileInputStream in = new FileInputStream("a"); in.read(); }
                void closed() throws Exception { FileInputStream in = new FileInputStream("a"); in.read(); in.close(); }
                void withResources() throws Exception { try (FileInputStream in = new FileInputStream("a")) { in.read(); } }
                void earlyReturn(boolean b) throws Exception { FileInputStream in = new FileInputStream("a"); if (b) { return; } in.close(); }
                void bothBranches(boolean b) throws Exception { FileInputStream in = new FileInputStream("a"); if (b) { in.close(); } else { in.close(); } }
                void inFinally() throws Exception { FileInputStream in = new FileInputStream("a"); try { in.read(); } finally { in.close(); } }
                InputStream returned() throws Exception { FileInputStream in = new FileInputStream("a"); return in; }
                void stored() throws Exception { FileInputStream in = new FileInputStream("a"); field = in; }
                void passed() throws Exception { FileInputStream in = new FileInputStream("a"); use(in); }
                void notCloseable() { StringBuilder sb = new StringBuilder(); sb.append(1); }
                void use(InputStream in) {}
            }
            """).get(0);

    private static Set<String> unclosed(String method) {
        Cursor cursor = Sources.method(CU, method);
        Set<J> found = new UnclosedResourceAnalysis().analyze(cursor,
                ControlFlowSupport.getOrBuildCfgs(CU).getCfg((J.MethodDeclaration) cursor.getValue()));
        return found.stream().map(tree -> tree.toString().trim()).collect(Collectors.toSet());
    }

    @Test
    void reportsLocalNeverClosed() {
        // An explicit close and a try-with-resources both leave nothing to report.
        assertEquals(Set.of("in = new FileInputStream(\"a\")"), unclosed("unclosed"));
        assertEquals(Set.of(), unclosed("closed"));
        assertEquals(Set.of(), unclosed("withResources"));
    }

    @Test
    void checksEveryNormalPathAndAcceptsHandOffs() {
        // The path through return skips in.close(), and one unclosed path is enough to report the
        // resource.
        assertEquals(Set.of("in = new FileInputStream(\"a\")"), unclosed("earlyReturn"));
        // Closing on both branches or in finally counts as closed. Returning the stream, storing
        // it in a field or passing it to a call hands it off. StringBuilder is not closeable. The
        // method name serves as the failure message.
        for (String method : new String[]{"bothBranches", "inFinally", "returned", "stored", "passed", "notCloseable"}) {
            assertEquals(Set.of(), unclosed(method), method);
        }
    }
}
