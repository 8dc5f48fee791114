/*
 * Writes small flow-model and sink-model CSV files into a temporary folder, loads them with
 * CsvFlowModelProvider.fromFiles, and checks which rows survive parsing. The loaded models are
 * then indexed with FlowModelIndex.build and looked up by the method types of calls found in
 * parsed Java source. The call and construction helpers at the end find those method types, and
 * the summaries test uses the call helper too. A third test checks that missing files and missing
 * classpath resources fail with different exception types.
 */
package org.dorlerio.analysis.java.taint.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dorlerio.analysis.Sources;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFlowModelProviderTest {
    /**
     * JUnit fills this with a fresh temporary folder for each test, so the two tests that both
     * write model.csv and sinks.csv never see each other's files.
     */
    @TempDir
    Path dir;

    /**
     * Flow rows need ten fields and sink rows nine; the stop row in each file lacks its provenance
     * field and is dropped, which leaves one flow model and two sink models.
     */
    @Test
    void readsRowsByPositionAndDropsShortRows() throws IOException {
        // CRLF endings; the header is skipped; a quoted field may hold commas.
        Path flows = Files.writeString(dir.resolve("model.csv"), String.join("\r\n",
                "package,type,subtypes,name,signature,ext,input,output,kind,provenance",
                "p,Base,true,run,\"(String,int)\",none,Argument[0],ReturnValue,taint,manual",
                "p,Base,true,stop,(),none,Argument[0],ReturnValue,taint",
                ""));
        // This file uses LF endings where the flow file uses CRLF; the trailing empty string only
        // ends the last row with a newline and adds no model.
        Path sinks = Files.writeString(dir.resolve("sinks.csv"), String.join("\n",
                "package,type,subtypes,name,signature,ext,input,kind,provenance",
                "p,Base,false,run,(String),none,Argument[0],sql,manual",
                "p,Base,false,Base,(String),none,Argument[0],create-file,manual",
                "p,Base,false,stop,(),none,Argument[0],sql",
                ""));
        CsvFlowModelProvider provider = CsvFlowModelProvider.fromFiles(flows, sinks);
        // The quoted signature comes back as the single field (String,int) without its quotes, and
        // the subtypes column is read as the boolean true.
        assertEquals(List.of(new MethodFlowModel("p", "Base", true, "run", "(String,int)", "none",
                "Argument[0]", "ReturnValue", "taint", "manual")), List.copyOf(provider.getFlowModels()));
        assertEquals(2, provider.getSinkModels().size());

        // A subtypes model matches the subclass's method; an exact one only the named type, and
        // a constructor by its class's simple name.
        J.CompilationUnit cu = Sources.parse("p/Base.java", """
                package p;
                public class Base {
                    public Base(String s) {}
                    public void run(String s) {}
                }
                class Sub extends Base {
                    Sub() { super("x"); }
                    @Override public void run(String s) {}
                    void f(Sub sub, Base base) { sub.run("a"); base.run("b"); new Base("c"); }
                }
                """).get(0);
        FlowModelIndex index = FlowModelIndex.build(provider.getFlowModels(), provider.getSinkModels());
        // The helpers give the resolved method types of sub.run, base.run and the Base(String)
        // constructor.
        JavaType.Method subRun = call(cu, "sub"), baseRun = call(cu, "base"), ctor = construction(cu);
        // The flow row has subtypes set to true, so it matches the override in Sub as well as
        // Base.run itself.
        assertEquals(1, index.findFlowModels(subRun).size());
        assertEquals(1, index.findFlowModels(baseRun).size());
        // The sink row for run has subtypes set to false, so Sub's override gets no sink model
        // while base.run gets the sql one.
        assertEquals(List.of(), index.findSinkModels(subRun));
        assertEquals("sql", index.findSinkModels(baseRun).get(0).getSinkKind());
        // The Base row names the constructor by its class's simple name, and it is the only sink
        // row that does.
        assertEquals("create-file", index.findSinkModels(ctor).get(0).getSinkKind());
    }

    /**
     * Both rows name the Base(String) constructor, one exact and one with subtypes; the index must
     * find both, and each must match on its own.
     */
    @Test
    void constructorFlowModelsMatchByTheClassName() throws IOException {
        // Flow models name a constructor as sink models do, by its class's simple name.
        Path flows = Files.writeString(dir.resolve("model.csv"), String.join("\n",
                "package,type,subtypes,name,signature,ext,input,output,kind,provenance",
                "p,Base,false,Base,(String),none,Argument[0],Argument[this],taint,manual",
                "p,Base,true,Base,(String),none,Argument[0],Argument[this],taint,manual",
                ""));
        Path sinks = Files.writeString(dir.resolve("sinks.csv"),
                "package,type,subtypes,name,signature,ext,input,kind,provenance\n");
        CsvFlowModelProvider provider = CsvFlowModelProvider.fromFiles(flows, sinks);
        J.CompilationUnit cu = Sources.parse("p/Base.java", """
                package p;
                public class Base {
                    public Base(String s) {}
                    void f() { new Base("c"); }
                }
                """).get(0);
        JavaType.Method ctor = construction(cu);
        assertEquals(2, FlowModelIndex.build(provider.getFlowModels(), provider.getSinkModels()).findFlowModels(ctor).size());
        for (MethodFlowModel model : provider.getFlowModels()) {
            // The model's text is the failure message, so a failure shows which of the two rows
            // did not match.
            assertTrue(model.matches(ctor), model.toString());
        }
    }

    /**
     * fromFiles reports a missing file with IllegalArgumentException, while fromResources reports
     * a missing classpath resource with IllegalStateException, whichever of its two names is the
     * missing one.
     */
    @Test
    void missingFilesAndResourcesAreErrors() {
        Path present = dir.resolve("present.csv");
        assertThrows(IllegalArgumentException.class,
                () -> CsvFlowModelProvider.fromFiles(dir.resolve("absent.csv"), present));
        assertThrows(IllegalStateException.class,
                () -> CsvFlowModelProvider.fromResources("/taint/absent.csv", "/taint/sinks.csv"));
        // The flow resource here is the one the summaries test uses as bundled, so this failure
        // comes from the sink name.
        assertThrows(IllegalStateException.class,
                () -> CsvFlowModelProvider.fromResources("/taint/model.csv", "/taint/absent.csv"));
    }

    /**
     * Walks the whole file and keeps the method type of each invocation whose receiver is a bare
     * identifier with the given name; a later match replaces an earlier one, and null comes back
     * when nothing matches. The one-slot array lets the anonymous visitor store a result that the
     * enclosing method can read.
     */
    static JavaType.Method call(J.CompilationUnit cu, String receiver) {
        JavaType.Method[] found = new JavaType.Method[1];
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
                if (method.getSelect() instanceof J.Identifier && ((J.Identifier) method.getSelect()).getSimpleName().equals(receiver)) {
                    found[0] = method.getMethodType();
                }
                // Calling super keeps the walk going into the invocation's receiver and arguments,
                // so nested calls are checked too.
                return super.visitMethodInvocation(method, p);
            }
        }.visit(cu, 0);
        return found[0];
    }

    /**
     * Keeps the type of the last new expression in the file; each source it is used on holds
     * exactly one.
     */
    static JavaType.Method construction(J.CompilationUnit cu) {
        JavaType.Method[] found = new JavaType.Method[1];
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer p) {
                found[0] = newClass.getMethodType();
                return super.visitNewClass(newClass, p);
            }
        }.visit(cu, 0);
        return found[0];
    }
}
