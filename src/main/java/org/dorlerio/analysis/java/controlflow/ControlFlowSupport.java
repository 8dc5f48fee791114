package org.dorlerio.analysis.java.controlflow;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;

/**
 * Builds the control flow graphs of a source file once, and runs analyses on the graph around a
 * cursor.
 */
public final class ControlFlowSupport {
    // Trees do not override equals, so a file is looked up by identity.
    private static final Map<JavaSourceFile, ControlFlowGraphs> GRAPHS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ControlFlowSupport() {
    }

    public static ControlFlowGraphs getOrBuildCfgs(JavaSourceFile sourceFile) {
        return GRAPHS.computeIfAbsent(sourceFile, ControlFlowGraphs::build);
    }

    /**
     * Runs the analysis on the graph of the nearest method, lambda or initializer block around
     * the cursor, or gives null when there is none.
     */
    public static <R> @Nullable R analyze(Cursor cursor, ControlFlowAnalysis<R> analysis) {
        JavaSourceFile sourceFile = cursor.firstEnclosing(JavaSourceFile.class);
        if (sourceFile == null) {
            return null;
        }
        ControlFlowGraphs cfgs = getOrBuildCfgs(sourceFile);
        for (Cursor c = cursor; c != null; c = c.getParent()) {
            Object value = c.getValue();
            ControlFlowGraph cfg = null;
            if (value instanceof J.MethodDeclaration) {
                cfg = cfgs.getCfg((J.MethodDeclaration) value);
            } else if (value instanceof J.Lambda) {
                cfg = cfgs.getCfg((J.Lambda) value);
            } else if (value instanceof J.Block) {
                cfg = cfgs.getCfg((J.Block) value);
            }
            if (cfg != null) {
                return analysis.analyze(cursor, cfg);
            }
            if (value instanceof J.MethodDeclaration || value instanceof J.ClassDeclaration) {
                return null;
            }
        }
        return null;
    }

    /**
     * As {@link #analyze(Cursor, ControlFlowAnalysis)}, with {@code defaultValue} where there is
     * no graph or no result.
     */
    public static <R> R analyze(Cursor cursor, R defaultValue, ControlFlowAnalysis<R> analysis) {
        R result = analyze(cursor, analysis);
        return result == null ? defaultValue : result;
    }
}
