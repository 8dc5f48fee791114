package org.dorlerio.analysis.java.taint;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.SourceFile;
import org.dorlerio.java.tree.JavaType;

/**
 * Accumulator holding the tainted-location maps and collected partial flows,
 * consumed by downstream recipes.
 */
@Getter
public class PartialTaintAnalysis {
    /**
     * Identity maps compare keys by reference, so equal but distinct type instances are tracked as
     * separate keys.
     */
    Map<JavaType.Variable, TaintedField> taintedFields = new IdentityHashMap<>();
    Map<JavaType.Method, Map<Integer, Set<TaintType>>> taintedMethodCalls = new IdentityHashMap<>();
    Map<JavaType.Method, TaintedMethodReturn> taintedMethodReturns = new IdentityHashMap<>();
    List<PartialTaintFlow> partialFlows = new ArrayList<>();

    /**
     * Lazily-materialized index of {@link #partialFlows} complete flows, grouped by the
     * source file containing their sink. {@code null} until first read.
     */
    private @Nullable Map<Path, List<TaintFlow>> completedFlowsBySinkFile;

    /**
     * The size of {@link #partialFlows} when the index was last built.
     */
    @Getter(AccessLevel.NONE)
    private int indexedFlowCount;

    /**
     * Complete {@link #partialFlows flows} whose sink cursor has no enclosing
     * {@link SourceFile}; these are included in the result for every queried file.
     */
    private List<TaintFlow> completedFlowsOfUnknownFile = Collections.emptyList();

    /**
     * {@link PartialTaintFlow.ExitType#COMPLETE_FLOW Complete flows} whose sink is located
     * in the given source file, plus those whose sink file is unknown.
     * Partial and missing flows are excluded.
     */
    public List<TaintFlow> completedFlowsSinkingIn(Path sinkFile) {
        // The index is built on the first call, and built again once flows have been added to
        // partialFlows since then.
        if (completedFlowsBySinkFile == null || indexedFlowCount != partialFlows.size()) {
            Map<Path, List<TaintFlow>> index = new HashMap<>();
            List<TaintFlow> unknown = new ArrayList<>();
            for (PartialTaintFlow partialFlow : partialFlows) {
                // Partial and missing flows are skipped, as are complete flows without a flow
                // object.
                if (partialFlow.getExitType() != PartialTaintFlow.ExitType.COMPLETE_FLOW ||
                        partialFlow.getCompleteFlow() == null) {
                    continue;
                }
                TaintFlow flow = partialFlow.getCompleteFlow();
                Path path = sinkFileOf(flow);
                if (path == null) {
                    unknown.add(flow);
                } else {
                    index.computeIfAbsent(path, k -> new ArrayList<>()).add(flow);
                }
            }
            completedFlowsBySinkFile = index;
            completedFlowsOfUnknownFile = unknown;
            indexedFlowCount = partialFlows.size();
        }
        // A file with no located flows gets the shared unknown-file list itself. This may be the
        // shared empty list.
        List<TaintFlow> located = completedFlowsBySinkFile.get(sinkFile);
        if (located == null) {
            return completedFlowsOfUnknownFile;
        }
        if (completedFlowsOfUnknownFile.isEmpty()) {
            return located;
        }
        // A new list is built so the cached per-file and unknown-file lists stay unchanged.
        List<TaintFlow> combined = new ArrayList<>(located);
        combined.addAll(completedFlowsOfUnknownFile);
        return combined;
    }

    /**
     * Records a complete flow found while scanning {@code sourceFile}. The flow is indexed under
     * the file of its sink, like every other complete flow.
     */
    public void insertCompletedFlow(Path sourceFile, TaintFlow flow) {
        partialFlows.add(PartialTaintFlow.fromCompleteFlow(flow));
    }

    private static @Nullable Path sinkFileOf(TaintFlow flow) {
        Cursor sinkCursor = flow.getSinkCursor();
        // Flows without a sink cursor, or without an enclosing SourceFile, count as unknown-file
        // flows.
        if (sinkCursor == null) {
            return null;
        }
        SourceFile sourceFile = sinkCursor.firstEnclosing(SourceFile.class);
        return sourceFile == null ? null : sourceFile.getSourcePath();
    }

    /**
     * Represents a field that holds potentially tainted data.
     */
    @Value
    public static class TaintedField {
        JavaType.Variable field;
        Set<TaintType> taintTypes;
        Cursor sourceCursor;
    }

    /**
     * Represents a method whose return value is tainted.
     */
    @Value
    public static class TaintedMethodReturn {
        JavaType.Method method;
        Set<TaintType> taintTypes;
        Cursor returnCursor;
    }
}
