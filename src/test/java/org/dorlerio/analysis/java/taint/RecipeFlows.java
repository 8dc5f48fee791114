package org.dorlerio.analysis.java.taint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.analysis.Sources;

/**
 * Runs a taint recipe on A.java (after any library stubs) and checks what it reports there.
 */
public final class RecipeFlows {
    private RecipeFlows() {
    }

    public static RecipeRun run(Recipe recipe, String source, String... stubs) {
        String[] files = new String[stubs.length * 2 + 2];
        for (int i = 0; i < stubs.length; i++) {
            files[2 * i] = "Stub" + i + ".java";
            files[2 * i + 1] = stubs[i];
        }
        files[files.length - 2] = "A.java";
        files[files.length - 1] = source;
        return Sources.run(recipe, files);
    }

    /**
     * Exactly one marker, {@code message} on {@code sink}, and exactly one Taint flow row
     * {A.java, sourceLine, sourceText, sinkLine, sink, type}.
     */
    public static void assertFlow(Recipe recipe, String source, String message, int sourceLine, String sourceText,
                                  int sinkLine, String sink, String type, String... stubs) {
        RecipeRun run = run(recipe, source, stubs);
        String printed = Sources.changed(run, "A.java");
        assertTrue(printed != null && printed.contains("/*~~(" + message + ")~~>*/" + sink), printed);
        assertEquals(1, count(printed, "/*~~"), printed);
        assertEquals(List.of(List.of("A.java", sourceLine, sourceText, sinkLine, sink, type)), run.rows("Taint flow"));
    }

    /** How often {@code text} stands in {@code printed}. */
    public static int count(String printed, String text) {
        int count = 0;
        for (int at = printed.indexOf(text); at >= 0; at = printed.indexOf(text, at + text.length())) {
            count++;
        }
        return count;
    }

    public static void assertNoFlow(Recipe recipe, String source, String... stubs) {
        RecipeRun run = run(recipe, source, stubs);
        assertNull(Sources.changed(run, "A.java"));
        assertEquals(List.of(), run.rows("Taint flow"));
    }
}
