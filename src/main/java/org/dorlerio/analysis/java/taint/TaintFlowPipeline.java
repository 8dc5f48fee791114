package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.java.controlflow.ControlFlowGraphs;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Flag;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

/**
 * Represents a pipeline of taint flow analyses.
 *
 * A pipeline consists of one or more stages with branching and continuation:
 * - start: entry point stages of the pipeline
 * - branches(Stage...): adds alternative parallel branches to the current stage
 * - branch(Stage...): adds a sequential continuation to the current stage (following that specific branch)
 * - completeFlows(...): actually runs the analyses and completes any flows
 *
 * Terminology:
 * - branches = parallel alternatives (either/or)
 * - branch = sequential continuation (and then)
 *
 * Example:
 * <pre>{@code
 * // Branching: parallel analyses (logger OR printer)
 * TaintFlowPipeline.stage("source", source)
 *   .branches(
 *     TaintFlowPipeline.stage("logger", loggerSink),
 *     TaintFlowPipeline.stage("printer", printerSink)
 *   )
 *
 * // Using branch: sequential continuation
 * TaintFlowPipeline.stage("source", source)
 *   .branch(
 *     TaintFlowPipeline.stage("sanitizer", sanitizer),  // Continue to sanitizer
 *     TaintFlowPipeline.stage("logger", loggerSink)     // After sanitizer, go to logger
 *   )
 *
 * // Combining: mixed branching and sequencing
 * TaintFlowPipeline.stage("source", source)
 *   .branches(
 *     TaintFlowPipeline.stage("path1", sink1)
 *       .branch(TaintFlowPipeline.stage("later", sink2)),      // path1 continues to later
 *     TaintFlowPipeline.stage("path2", sink3)                  // path2 is standalone
 *   )
 * }</pre>
 */
@Getter
public class TaintFlowPipeline {
    /**
     * Root stages. Each runs against the compilation unit with no previous stage, so its sources
     * are combined with the fields already tainted in the accumulator.
     */
    private final List<Stage> start;

    /**
     * The varargs are copied into a new list, so later changes to the caller's array do not affect
     * the pipeline.
     */
    public TaintFlowPipeline(Stage... branches) {
        this.start = new ArrayList<>();
        this.start.addAll(Arrays.asList(branches));
    }

    /**
     * Creates a stage in the pipeline.
     *
     * @param name the name of the stage
     * @param spec the taint flow specification
     * @return the stage
     */
    public static Stage stage(String name, TaintFlowSpec spec) {
        return new Stage(name, spec);
    }

    /**
     * Creates a visitor that executes this pipeline and extracts fields for subsequent scanners.
     *
     * The visitor:
     * 1. Runs the full TaintFlowPipeline on the compilation unit
     * 2. Extracts any fields that were tainted
     * 3. Adds them to the shared PartialTaintAnalysis
     *
     * @param acc the shared accumulator
     * @return a visitor that completes flows and extracts fields
     */
    public static TreeVisitor<?, ExecutionContext> scanner(PartialTaintAnalysis acc, TaintFlowPipeline pipeline) {
        // Runs the whole pipeline once per compilation unit. Nothing is written to the accumulator
        // unless at least one terminal stage produced a flow.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Run the full pipeline and extract fields
                PipelineResult result = completeFlows(cu, acc, pipeline);

                // Find terminal stages
                Set<Stage> terminalStages = findTerminalStages(pipeline);
                // Stages are compared by name from here on, because PipelineResult keys its flows
                // by stage name. Two stages sharing a name share one entry.
                Set<String> terminalStageNames = new HashSet<>();
                for (Stage stage : terminalStages) {
                    terminalStageNames.add(stage.getName());
                }

                // Only include partial flows if there's a complete flow (reached a terminal stage)
                // Check if we have any flows in terminal stages
                boolean hasTerminalFlows = false;
                for (String terminalStageName : terminalStageNames) {
                    if (result.getStageFlows().containsKey(terminalStageName) &&
                        !result.getStageFlows().get(terminalStageName).getFlows().isEmpty()) {
                        hasTerminalFlows = true;
                        break;
                    }
                }

                // Store partial flows from ALL stages if we reached a terminal stage
                if (hasTerminalFlows) {
                    // This copies flows from every stage that has flows, intermediate ones
                    // included, not just the terminal stages.
                    for (Map.Entry<String, TaintFlows> entry : result.getStageFlows().entrySet()) {
                        TaintFlows flows = entry.getValue();
                        // Copy complete flows as partial flows
                        for (TaintFlow flow : flows.getFlows()) {
                            acc.getPartialFlows().add(PartialTaintFlow.fromCompleteFlow(flow));
                        }
                    }
                }

                // Extract tainted fields from all pipeline results
                if (hasTerminalFlows) {
                    for (Map.Entry<String, TaintFlows> entry : result.getStageFlows().entrySet()) {
                        extractTaintedFields(entry.getValue(), acc);
                    }
                }

                return cu;
            }

            // Fields are collected in two passes: first from the block facts of every stage, then
            // from flow sinks that are static variable declarations. Both passes merge into the
            // same map, keyed by the field's variable type.
            private void extractTaintedFields(TaintFlows flows, PartialTaintAnalysis acc) {
                // Extract tainted fields from blockFacts
                for (TaintedValue tv : flows.allFacts().collect(Collectors.toList())) {
                    if (tv.isField() && tv.getVariable() != null) {
                        // Check if we already have this field from a previous scanner
                        PartialTaintAnalysis.TaintedField existing = acc.getTaintedFields().get(tv.getVariable());
                        // A field already present is merged as a union of taint types. The first
                        // recorded source cursor is kept, so later scans never replace it.
                        if (existing != null) {
                            // Merge taint types (union)
                            Set<TaintType> mergedTypes = new HashSet<>(existing.getTaintTypes());
                            mergedTypes.addAll(tv.getTaintTypes());

                            // Create merged TaintedField, keeping the existing source cursor
                            PartialTaintAnalysis.TaintedField merged = new PartialTaintAnalysis.TaintedField(
                                tv.getVariable(),
                                mergedTypes,
                                existing.getSourceCursor()
                            );
                            acc.getTaintedFields().put(tv.getVariable(), merged);
                        } else {
                            // New field - create cursor from TaintedValue's location
                            Cursor sourceCursor = null;
                            if (tv.getLocation() != null) {
                                // Create a cursor from the location tree
                                // Note: For the root, we pass null as parent
                                sourceCursor = new Cursor(null, tv.getLocation());
                            }

                            PartialTaintAnalysis.TaintedField field = new PartialTaintAnalysis.TaintedField(
                                tv.getVariable(),
                                tv.getTaintTypes(),
                                sourceCursor
                            );
                            acc.getTaintedFields().put(tv.getVariable(), field);
                        }
                    }
                }

                // Also extract fields from flow.sink
                for (TaintFlow flow : flows.getFlows()) {
                    if (flow.getSink() instanceof J.VariableDeclarations.NamedVariable) {
                        J.VariableDeclarations.NamedVariable var = (J.VariableDeclarations.NamedVariable) flow.getSink();
                        // Only declarations whose type carries the Static flag are taken from
                        // sinks. Instance field declarations reached as sinks are not recorded by
                        // this pass.
                        if (var.getVariableType() != null && var.getVariableType().hasFlags(Flag.Static)) {
                            // Field assignment
                            PartialTaintAnalysis.TaintedField existing = acc.getTaintedFields().get(var.getVariableType());
                            if (existing != null) {
                                // Merge (source cursor is already in existing)
                                Set<TaintType> mergedTypes = new HashSet<>(existing.getTaintTypes());
                                mergedTypes.addAll(flow.getResolvedTaintTypes());

                                PartialTaintAnalysis.TaintedField merged = new PartialTaintAnalysis.TaintedField(
                                    var.getVariableType(),
                                    mergedTypes,
                                    existing.getSourceCursor()
                                );
                                acc.getTaintedFields().put(var.getVariableType(), merged);
                            } else {
                                // This uses the flow's resolved types and source cursor, not the
                                // fact's. A field first seen here keeps that cursor through later
                                // merges.
                                PartialTaintAnalysis.TaintedField field = new PartialTaintAnalysis.TaintedField(
                                    var.getVariableType(),
                                    flow.getResolvedTaintTypes(),
                                    flow.getSourceCursor()
                                );
                                acc.getTaintedFields().put(var.getVariableType(), field);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Completes taint flows by running all analyses in the pipeline on the provided compilation unit.
     *
     * Flows through the pipeline, passing tainted values from previous stages as sources
     * to subsequent stages. Each stage's TaintFlowSpec is wrapped so the TaintAnalysis can
     * use facts from previous stages as initial taints when exploring CFGs.
     *
     * @param acc the accumulator with partial flows from previous scanners
     * @return the taint flows for each stage that had flows
     */
    public static PipelineResult completeFlows(J.CompilationUnit cu, PartialTaintAnalysis acc, TaintFlowPipeline pipeline) {
        // One result is shared by all roots and their descendants. A stage name reached more than
        // once keeps only the flows stored last.
        PipelineResult result = new PipelineResult();

        // Process each root stage
        for (Stage root : pipeline.start) {
            // A null previousFlows marks this stage as a root. That is what makes it consult the
            // accumulator instead of an earlier stage's facts.
            completeStageWithIncomingTaint(cu, root, null, acc, result);
        }
        return result;
    }

    /**
     * Creates a visitor that completes all taint flows AND marks both source and sink nodes.
     *
     * This combines the two phases of marking:
     * 1. completeFlows() to discover all taint flows through the pipeline
     * 2. Mark source nodes and terminal sink nodes with SearchResult markers
     *
     * <p>Example usage:
     * <pre>{@code
     * TaintFlowPipeline pipeline = new TaintFlowPipeline(
     *     TaintFlowPipeline.stage("bidirectional-test", bidirectionalSpec)
     *         .branches(
     *             TaintFlowPipeline.stage("redirect", redirectSpec),
     *             TaintFlowPipeline.stage("xss", xssSpec),
     *             TaintFlowPipeline.stage("loginPath", loginPathSpec),
     *             TaintFlowPipeline.stage("hstsHeader", hstsHeaderSpec)
     *         )
     * );
     *
     * return TaintFlowPipeline.completeFlowsAndMark(acc, pipeline);
     * }</pre>
     *
     * @param acc the accumulator with partial flows from previous scanners
     * @param pipeline the pipeline of taint flow stages to execute
     * @return a visitor that completes flows and marks both source and sink nodes
     */
    public static TreeVisitor<?, ExecutionContext> completeFlowsAndMark(PartialTaintAnalysis acc, TaintFlowPipeline pipeline) {
        // Completes the flows and marks nodes in the same compilation unit. Sources are marked
        // only from root stages and sinks only from terminal stages, and only when some terminal
        // stage has a flow.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Complete the flows using the existing method
                PipelineResult result = completeFlows(cu, acc, pipeline);

                // Find first and terminal stages for marking source and sink nodes
                Set<String> firstStageNames = new HashSet<>();
                for (Stage stage : pipeline.start) {
                    firstStageNames.add(stage.getName());
                }

                Set<Stage> terminalStages = findTerminalStages(pipeline);
                Set<String> terminalStageNames = new HashSet<>();
                for (Stage stage : terminalStages) {
                    terminalStageNames.add(stage.getName());
                }

                // Collect nodes to mark with marker type info
                Map<Tree, NodeMarkerInfo> nodesToMark = new HashMap<>();

                // Check if any terminal stage has taint flows
                boolean hasCompleteFlow = false;
                for (String terminalStageName : terminalStageNames) {
                    TaintFlows terminalFlows = result.getStageFlows().get(terminalStageName);
                    if (terminalFlows != null && !terminalFlows.getFlows().isEmpty()) {
                        hasCompleteFlow = true;
                        break;
                    }
                }

                // Mark source and sink nodes if we have any actual taint flows
                if (hasCompleteFlow) {
                    for (Map.Entry<String, TaintFlows> entry : result.getStageFlows().entrySet()) {
                        String stageName = entry.getKey();
                        TaintFlows flows = entry.getValue();

                        for (TaintFlow flow : flows.getFlows()) {
                            // Mark source node (from first stages using this flow's source taint types)
                            if (flow.getSource() != null && firstStageNames.contains(stageName)) {
                                // Entries are keyed by tree. A node that is both a source and a
                                // sink, or a sink in two stages, keeps only the entry put last.
                                // The order depends on HashMap iteration over stage names.
                                nodesToMark.put(flow.getSource(), new NodeMarkerInfo(stageName, true, flow.getSourceTaintTypes()));
                            }


                            // Mark sink node (from terminal stages)
                            if (terminalStageNames.contains(stageName)) {
                                nodesToMark.put(flow.getSink(), new NodeMarkerInfo(stageName, false, flow.getResolvedTaintTypes()));
                            }
                        }
                    }
                }

                // If no nodes to mark, return early
                if (nodesToMark.isEmpty()) {
                    // Returning the same instance leaves the compilation unit unchanged when
                    // nothing qualified for marking.
                    return cu;
                }

                // Second pass: mark all nodes we've collected
                return (J.CompilationUnit) new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J preVisit(J tree, ExecutionContext ctx) {
                        if (nodesToMark.containsKey(tree)) {
                            NodeMarkerInfo info = nodesToMark.get(tree);
                            String message = null;
                            
                            // If the stage name is null or matches no stage, message stays null
                            // and the node gets a marker without a message.
                            if (info.stageName != null) {
                                // Find the stage that matches the stage name from the result
                                Stage stage = findStageByName(pipeline, info.stageName);
                                
                                if (stage != null) {
                                    TaintFlowSpec spec = stage.getTaintFlowSpec();
                                    
                                    // Get cursor for this tree
                                    Cursor cursor = getCursorForTree(cu, tree);
                                    
                                    if (info.isSource) {
                                        message = spec.getSourceMessage(cursor, info.taintTypes);
                                    } else {
                                        message = spec.getSinkMessage(cursor, info.taintTypes);
                                    }
                                }
                            }
                            
                            // A spec that returns null from its message method still gets the node
                            // marked, just without text.
                            return message != null ? SearchResult.found(tree, message) : SearchResult.found(tree);
                        }
                        return tree;
                    }
                }.visitNonNull(cu, ctx);
            }
        };
    }

    /**
     * Helper class to store marker information for nodes during two-phase marking.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    private static class NodeMarkerInfo {
        final String stageName; // Nullable
        final boolean isSource;
        final Set<? extends TaintType> taintTypes;
    }

    /**
     * Root stages combine their own sources with fields tainted by earlier scanners. Later stages
     * replace their spec's sources entirely with the variables tainted in the previous stage's
     * facts.
     */
    private static void completeStageWithIncomingTaint(J.CompilationUnit cu, Stage stage,
                                                       @Nullable TaintFlows previousFlows,
                                                       PartialTaintAnalysis acc, PipelineResult result) {
        // Wrap the spec to combine with incoming partial flows
        TaintFlowSpec spec = stage.getTaintFlowSpec();
        if (previousFlows != null) {
            spec = wrapWithPipelineSources(spec, previousFlows);
        } else {
            // Combine with incoming partial flows from previous scanners
            spec = combineWithIncomingPartialFlows(spec, acc);
        }

        // Run analysis for this stage with the wrapped spec
        TaintFlows flows = runAnalysisForStage(cu, spec);

        // Store flows if any exist - intermediate results may differ from final sink results
        // The caller (scanner() or completeFlowsAndMark()) decides what to mark based on terminal stages
        if (!flows.getFlows().isEmpty()) {
            // Only non-empty results are stored, so a missing key means the stage found no flows.
            result.addStageFlows(stage.getName(), flows);
        }

        // Pass this stage's flows to next stages, or the previous flows if this stage found none
        TaintFlows flowsToPass = flows.getFlows().isEmpty() ? previousFlows : flows;

        // Recursively complete all next stages
        if (flowsToPass != null) {
            for (Stage next : stage.getNext()) {
                completeStageWithIncomingTaint(cu, next, flowsToPass, acc, result);
            }
        }
    }

    /**
     * Wraps a TaintFlowSpec to combine it with incoming partial flows from previous scanners.
     * This wrapper's matchSource() checks BOTH the original spec AND the acc's taintedFields.
     */
    private static TaintFlowSpec combineWithIncomingPartialFlows(TaintFlowSpec originalSpec, PartialTaintAnalysis acc) {
        // Sources from the original spec take precedence. A tainted field from the accumulator is
        // used only when the original reports nothing for the node. Only matchSinks and
        // matchTaintRemovers are forwarded; every other method of this wrapper is the interface
        // default.
        return new TaintFlowSpec() {
            @Override
            public Set<? extends TaintType> matchSource(Cursor cursor) {
                // First check the original spec
                Set<? extends TaintType> originalTypes = originalSpec.matchSource(cursor);
                if (!originalTypes.isEmpty()) {
                    return originalTypes;
                }

                // Check if this is a field access or variable that's in taintedFields
                if (cursor.getValue() instanceof J.FieldAccess) {
                    J.FieldAccess fa = cursor.getValue();
                    if (fa.getName().getFieldType() != null) {
                        // Check if this field is in the acc's taintedFields
                        PartialTaintAnalysis.TaintedField fieldTaint = acc.getTaintedFields().get(fa.getName().getFieldType());
                        if (fieldTaint != null) {
                            return fieldTaint.getTaintTypes();
                        }
                    }
                } else if (cursor.getValue() instanceof J.Identifier) {
                    J.Identifier id = cursor.getValue();
                    if (id.getFieldType() != null) {
                        // Check if this identifier refers to a tainted field
                        PartialTaintAnalysis.TaintedField fieldTaint = acc.getTaintedFields().get(id.getFieldType());
                        if (fieldTaint != null) {
                            // Return the taint types from the acc
                            return fieldTaint.getTaintTypes();
                        }
                    }
                }

                return Collections.emptySet();
            }

            @Override
            public Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
                return originalSpec.matchSinks(cursor, context, flowingTypes);
            }

            @Override
            public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
                return originalSpec.matchTaintRemovers(cursor);
            }
        };
    }

    /**
     * CFGs are built anew for every stage. Each method declaration is analyzed on its own, and
     * block facts from all of them are merged into one map.
     */
    private static TaintFlows runAnalysisForStage(J.CompilationUnit cu, TaintFlowSpec spec) {
        ControlFlowGraphs cfgs = ControlFlowGraphs.build(cu);
        Map<BasicBlock, Set<TaintedValue>> allBlockFacts = new HashMap<>();
        List<TaintFlow> allFlows = new ArrayList<>();

        new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext executionContext) {
                ControlFlowGraph cfg = cfgs.getCfg(method);
                // Method declarations with no CFG are skipped and add neither facts nor flows.
                if (cfg != null) {
                    // Create TaintAnalysis with the method's CFG and compilation unit
                    TaintAnalysis analysis = new TaintAnalysis(cfg, spec, cu);
                    TaintFlows result = analysis.analyze();
                    // Merge facts from this CFG
                    for (Map.Entry<BasicBlock, Set<TaintedValue>> entry : result.getRawBlockFacts().entrySet()) {
                        allBlockFacts.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
                    }
                    // Collect all flows. The enclosing method's analysis already reports the flows
                    // in the methods of its local and anonymous classes, so a flow an earlier
                    // method reported is not added again.
                    Set<String> reported = allFlows.stream().map(TaintAnalysis::createFlowKey).collect(Collectors.toSet());
                    for (TaintFlow flow : result.getFlows()) {
                        if (!reported.contains(TaintAnalysis.createFlowKey(flow))) {
                            allFlows.add(flow);
                        }
                    }
                }
                // Recursing reaches the methods of local and anonymous classes inside the body.
                return super.visitMethodDeclaration(method, executionContext);
            }
        }.visit(cu, new InMemoryExecutionContext());

        // No single CFG applies because the facts span every method in the unit, so the result
        // carries null for it.
        return new TaintFlows(allBlockFacts, null, allFlows);
    }

    /**
     * Recursively finds all stages that have no next stages (terminal stages).
     *
     * @param pipeline the pipeline to search
     * @return set of terminal stages
     */
    private static Set<Stage> findTerminalStages(TaintFlowPipeline pipeline) {
        // Stage does not override equals, so visited works by identity. A stage instance reachable
        // from several parents is examined once.
        Set<Stage> terminals = new HashSet<>();
        Set<Stage> visited = new HashSet<>();
        for (Stage root : pipeline.start) {
            findTerminalStagesRecursive(root, terminals, visited);
        }
        return terminals;
    }

    private static void findTerminalStagesRecursive(Stage stage, Set<Stage> terminals, Set<Stage> visited) {
        if (!visited.add(stage)) {
            return;
        }
        if (stage.getNext().isEmpty()) {
            terminals.add(stage);
        } else {
            for (Stage next : stage.getNext()) {
                findTerminalStagesRecursive(next, terminals, visited);
            }
        }
    }

    @Getter
    @RequiredArgsConstructor
    public static class Stage {
        private final String name;
        private final TaintFlowSpec taintFlowSpec;
        private final List<Stage> next;

        public Stage(String name, TaintFlowSpec taintFlowSpec) {
            this(name, taintFlowSpec, new ArrayList<>());
        }

        /**
         * Returns a new Stage with additional next stages.
         *
         * @param nextStages the stages to add
         * @return the stage with additional next stages
         */
        public Stage branches(Stage... nextStages) {
            // Stages are never mutated by this builder. The receiver is unchanged, so the returned
            // stage must be the one used.
            List<Stage> newNext = new ArrayList<>(next);
            newNext.addAll(Arrays.asList(nextStages));
            return new Stage(name, taintFlowSpec, newNext);
        }

        /**
         * Returns a new Stage with a chaining path of stages added sequentially.
         * If multiple stages are provided, they are chained together as A → B → C.
         * The first stage becomes a direct branch of this stage.
         *
         * @param branches the stages to chain together
         * @return the stage with the chain added
         */
        public Stage branch(Stage... branches) {
            // With no stages given, the receiver itself is returned.
            if (branches.length == 0) {
                return this;
            }

            // Build the chain from end to beginning
            // If we have stages [A, B, C], we want to end up with: this → A → B → C
            // B chains to C, A branches to B chain
            Stage chainedBranch = branches[branches.length - 1]; // Start with last stage

            // Build chain backwards: for stages [A, B, C], we do:
            // i=1: B with next=[C]
            // i=0: A with next=[B chain]
            for (int i = branches.length - 2; i >= 0; i--) {
                Stage current = branches[i];
                // Each chained stage keeps its own existing next stages. The rest of the chain is
                // appended after them.
                List<Stage> newNext = new ArrayList<>(current.next);
                newNext.add(chainedBranch); // Add the already-built chain as a next
                chainedBranch = new Stage(current.name, current.taintFlowSpec, newNext);
            }

            // Now chainedBranch is A with next=[B with next=[C]]
            List<Stage> newNext = new ArrayList<>(next);
            newNext.add(chainedBranch);
            return new Stage(name, taintFlowSpec, newNext);
        }
    }

    /**
     * Result of running a pipeline against a compilation unit.
     */
    @Getter
    public static class PipelineResult {
        /**
         * Keyed by stage name. Storing flows under a name already present replaces them.
         */
        private final Map<String, TaintFlows> stageFlows = new HashMap<>();

        void addStageFlows(String stageName, TaintFlows flows) {
            stageFlows.put(stageName, flows);
        }

        public @Nullable TaintFlows getFlowsForStage(String stageName) {
            return stageFlows.get(stageName);
        }

        public List<TaintFlow> getAllFlows() {
            List<TaintFlow> allFlows = new ArrayList<>();
            for (TaintFlows flows : stageFlows.values()) {
                allFlows.addAll(flows.getFlows());
            }
            return allFlows;
        }
    }

    /**
     * Finds a stage by name in the pipeline (recursively searches the tree).
     */
    private static Stage findStageByName(TaintFlowPipeline pipeline, String name) {
        // The search is depth-first in list order and returns the first stage with the name. With
        // duplicate names, a message spec can come from a different stage than the one that
        // produced the flow.
        return findStageByNameRecursive(pipeline.getStart(), name);
    }

    /**
     * Recursively searches for a stage by name in the pipeline tree.
     */
    private static Stage findStageByNameRecursive(List<Stage> stages, String name) {
        for (Stage stage : stages) {
            if (stage.getName().equals(name)) {
                return stage;
            }
            // Recursively search in next stages
            Stage found = findStageByNameRecursive(stage.getNext(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gets the cursor for a given tree node in the compilation unit.
     * Uses a visitor to build the cursor path.
     */
    private static Cursor getCursorForTree(J.CompilationUnit cu, Tree tree) {
        // Build cursor by visiting the tree
        return new CursorBuilder().build(cu, tree);
    }

    /**
     * Visitor that builds a cursor to a specific target tree.
     */
    private static class CursorBuilder extends JavaIsoVisitor<Tree> {
        private Cursor result;

        /**
         * If the target is not found by identity, a parentless cursor on the target is returned,
         * so callers never get null.
         */
        public Cursor build(J.CompilationUnit cu, Tree target) {
            visit(cu, target, new Cursor(null, cu));
            return result != null ? result : new Cursor(null, target);
        }

        @Override
        public J preVisit(J tree, Tree target) {
            // Identity, not equality, so only the exact node instance stored for marking matches.
            if (tree == target) {
                result = getCursor();
                return tree;
            }
            return super.preVisit(tree, target);
        }
    }

    /**
     * Wraps a TaintFlowSpec to use pipeline taint variables as sources.
     */
    private static TaintFlowSpec wrapWithPipelineSources(TaintFlowSpec originalSpec, TaintFlows previousFlows) {
        // Extract variables that are tainted in the facts of previous flows
        Map<String, Set<? extends TaintType>> taintedVariables = new HashMap<>();

        // Taint is carried between stages by simple variable name only. Variables with the same
        // name in different methods, or in different scopes, are treated as one.
        for (Map.Entry<BasicBlock, Set<TaintedValue>> entry : previousFlows.getRawBlockFacts().entrySet()) {
            for (TaintedValue tv : entry.getValue()) {
                if (tv.getVariable() != null) {
                    // A later fact for the same name replaces the types recorded earlier instead
                    // of adding to them. Which fact comes last follows HashMap iteration order.
                    taintedVariables.put(tv.getVariable().getName(), tv.getTaintTypes());
                }
            }
        }

        return new TaintFlowSpec() {
            @Override
            public Set<? extends TaintType> matchSource(Cursor cursor) {
                // Only identifiers can become sources here. An identifier matches by its own
                // simple name or by the name of its field type.
                if (cursor.getValue() instanceof J.Identifier) {
                    J.Identifier id = cursor.getValue();
                    String varName = id.getSimpleName();

                    // Check if this variable is tainted from previous stages
                    if (taintedVariables.containsKey(varName)) {
                        return taintedVariables.get(varName);
                    }

                    // Check if its field type name is among taintedVariables
                    if (id.getFieldType() != null) {
                        String fieldName = id.getFieldType().getName();
                        if (taintedVariables.containsKey(fieldName)) {
                            return taintedVariables.get(fieldName);
                        }
                    }
                }
                return Collections.emptySet();
            }


            @Override
            public Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
                return originalSpec.matchSinks(cursor, context, flowingTypes);
            }

            @Override
            public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
                return originalSpec.matchTaintRemovers(cursor);
            }
        };
    }


}
