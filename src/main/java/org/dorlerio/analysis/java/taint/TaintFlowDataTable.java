package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Column;
import org.dorlerio.Cursor;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;

/**
 * Data table for capturing complete taint flow analysis results.
 * Captures up to 10 stages in a flow with locations.
 */
@Value
public class TaintFlowDataTable extends DataTable<TaintFlowDataTable.Row> {

    public TaintFlowDataTable(Recipe recipe) {
        super(recipe,
                "Taint flow data",
                "Tracks taint flow through pipeline stages, supporting up to 10 stages.");
    }

    @Value
    public static class Row {
        /**
         * Every stage takes a name/location column pair, and only stage 1's name is non-null.
         * Columns for stages past the chain's length stay null.
         */
        @Column(displayName = "Source file",
                description = "The source file where the taint flow was detected")
        String sourceFile;

        @Column(displayName = "Stage 1 Name",
                description = "Name of the first stage in the pipeline")
        String stage1Name;

        @Column(displayName = "Stage 1 Location",
                description = "Code location for the first stage")
        @Nullable String stage1Location;

        @Column(displayName = "Stage 2 Name",
                description = "Name of the second stage in the pipeline")
        @Nullable String stage2Name;

        @Column(displayName = "Stage 2 Location",
                description = "Code location for the second stage")
        @Nullable String stage2Location;

        @Column(displayName = "Stage 3 Name",
                description = "Name of the third stage in the pipeline")
        @Nullable String stage3Name;

        @Column(displayName = "Stage 3 Location",
                description = "Code location for the third stage")
        @Nullable String stage3Location;

        @Column(displayName = "Stage 4 Name",
                description = "Name of the fourth stage in the pipeline")
        @Nullable String stage4Name;

        @Column(displayName = "Stage 4 Location",
                description = "Code location for the fourth stage")
        @Nullable String stage4Location;

        @Column(displayName = "Stage 5 Name",
                description = "Name of the fifth stage in the pipeline")
        @Nullable String stage5Name;

        @Column(displayName = "Stage 5 Location",
                description = "Code location for the fifth stage")
        @Nullable String stage5Location;

        @Column(displayName = "Stage 6 Name",
                description = "Name of the sixth stage in the pipeline")
        @Nullable String stage6Name;

        @Column(displayName = "Stage 6 Location",
                description = "Code location for the sixth stage")
        @Nullable String stage6Location;

        @Column(displayName = "Stage 7 Name",
                description = "Name of the seventh stage in the pipeline")
        @Nullable String stage7Name;

        @Column(displayName = "Stage 7 Location",
                description = "Code location for the seventh stage")
        @Nullable String stage7Location;

        @Column(displayName = "Stage 8 Name",
                description = "Name of the eighth stage in the pipeline")
        @Nullable String stage8Name;

        @Column(displayName = "Stage 8 Location",
                description = "Code location for the eighth stage")
        @Nullable String stage8Location;

        @Column(displayName = "Stage 9 Name",
                description = "Name of the ninth stage in the pipeline")
        @Nullable String stage9Name;

        @Column(displayName = "Stage 9 Location",
                description = "Code location for the ninth stage")
        @Nullable String stage9Location;

        @Column(displayName = "Stage 10 Name",
                description = "Name of the tenth stage in the pipeline")
        @Nullable String stage10Name;

        @Column(displayName = "Stage 10 Location",
                description = "Code location for the tenth stage")
        @Nullable String stage10Location;
    }

    /**
     * Helper class to represent a stage with its name and location cursor.
     */
    private static class StageFlow {
        final String stageName;
        final @Nullable Cursor locationCursor;

        StageFlow(String stageName, @Nullable Cursor locationCursor) {
            this.stageName = stageName;
            this.locationCursor = locationCursor;
        }
    }

    /**
     * Helper class to track entire flow chains from source to sink(s).
     */
    private static class FlowChain {
        final List<StageFlow> stages = new ArrayList<>();

        void addStage(String stageName, @Nullable Cursor locationCursor) {
            stages.add(new StageFlow(stageName, locationCursor));
        }
    }

    /**
     * Lombok adds a constructor taking the source path as a String, because sourceFile is the only
     * final field left uninitialized. The constructor below derives that path from a SourceFile.
     */
    @RequiredArgsConstructor
    public static class RowBuilder {
        private final String sourceFile;
        private final List<StageInfo> stages = new ArrayList<>();

        public RowBuilder(SourceFile sourceFile) {
            this.sourceFile = sourceFile.getSourcePath().toString();
        }

        public void addStage(String name, @Nullable Cursor locationCursor) {
            // Stages past the tenth are dropped without notice, because Row has only ten column
            // pairs.
            if (stages.size() < 10) {
                String location;
                if (locationCursor != null) {
                    location = getLocationText(locationCursor);
                } else {
                    // An empty string marks a stage that exists but has no cursor, as distinct
                    // from the null padding that build() leaves for absent stages.
                    location = "";
                }
                stages.add(new StageInfo(name, location));
            }
        }

        private String getLocationText(Cursor cursor) {
            Object value = cursor.getValue();

            // Check if this is a J element that can be printTrimmed
            String text;
            if (value instanceof J) {
                // Check if we can use new printTrimmed with Cursor
                J j = (J) value;
                boolean hasSourceFile = false;
                // firstEnclosingOrThrow throws IllegalStateException when the cursor path has no
                // SourceFile. The cursor-taking printTrimmed is only used when that ancestor
                // exists.
                try {
                    // Check if there's an ancestor SourceFile in the cursor
                    cursor.firstEnclosingOrThrow(SourceFile.class);
                    hasSourceFile = true;
                } catch (IllegalStateException e) {
                    // No SourceFile ancestor, will use old method
                }

                if (hasSourceFile) {
                    // Use new printTrimmed with Cursor
                    text = j.printTrimmed(cursor);
                } else {
                    // Fall back to deprecated version for standalone elements
                    @SuppressWarnings("deprecation")
                    String deprecatedText = j.printTrimmed();
                    text = deprecatedText;
                }
            } else if (value instanceof Tree) {
                // For other Tree elements that aren't J, use toString
                text = value.toString();
            } else {
                // For non-Tree objects, just use toString
                text = value.toString();
            }

            // Truncate long location text
            if (text.length() > 100) {
                // Caps the text at exactly 100 characters, e.g. 150 characters become the first 97
                // plus "...".
                text = text.substring(0, 97) + "...";
            }
            return text;
        }

        public Row build() {
            // Pad with nulls if less than 10 stages
            String[] names = new String[10];
            String[] locs = new String[10];

            // Stages are already capped at ten by addStage, so the bound on i only guards the
            // fixed array size.
            for (int i = 0; i < stages.size() && i < 10; i++) {
                StageInfo stage = stages.get(i);
                names[i] = stage.name;
                locs[i] = stage.location;
            }

            // Arguments are positional and follow the field order of Row, which Lombok's @Value
            // uses for its all-args constructor, so reordering Row's fields silently shifts
            // columns here.
            return new Row(
                    sourceFile,
                    names[0], locs[0],
                    names[1], locs[1],
                    names[2], locs[2],
                    names[3], locs[3],
                    names[4], locs[4],
                    names[5], locs[5],
                    names[6], locs[6],
                    names[7], locs[7],
                    names[8], locs[8],
                    names[9], locs[9]
            );
        }
    }

    /**
     * Extract complete taint flow data from pipeline results, including all stages from source to sinks.
     */
    public static List<Row> extractFlowData(
            SourceFile cu,
            TaintFlowPipeline.PipelineResult pipelineResult,
            TaintFlowPipeline pipeline) {

        List<Row> rows = new ArrayList<>();

        // Use the pipeline's graph structure to find complete flow chains
        for (TaintFlowPipeline.Stage rootStage : pipeline.getStart()) {
            // Each root starts with an empty visited list, so a stage can appear again under
            // another root.
            List<FlowChain> chains = buildFlowChains(rootStage, pipelineResult, new ArrayList<>());

            for (FlowChain chain : chains) {
                TaintFlowDataTable.RowBuilder builder = new TaintFlowDataTable.RowBuilder(cu);

                for (StageFlow stageFlow : chain.stages) {
                    builder.addStage(stageFlow.stageName, stageFlow.locationCursor);
                }

                // One row per chain, so a single flow can show up in several rows when chains
                // branch.
                rows.add(builder.build());
            }
        }

        return rows;
    }

    /**
     * Recursively build flow chains from source through all connected stages.
     * Returns all possible paths from source to sinks.
     */
    private static List<FlowChain> buildFlowChains(
            TaintFlowPipeline.Stage currentStage,
            TaintFlowPipeline.PipelineResult pipelineResult,
            List<String> visited) {

        // Every chain comes back ordered from this stage toward the sink. An empty result means
        // nothing on this path had flows.
        List<FlowChain> chains = new ArrayList<>();

        // Prevent infinite loops
        if (visited.contains(currentStage.getName())) {
            return chains;
        }
        // The visited list is copied per path, which cuts only cycles along the current path. A
        // stage reached through two sibling branches is explored in each.
        List<String> newVisited = new ArrayList<>(visited);
        newVisited.add(currentStage.getName());

        // Get flows for the current stage
        TaintFlows stageFlows = pipelineResult.getFlowsForStage(currentStage.getName());

        // A stage without flows adds no entry of its own, and its chains are just those of its
        // successors.
        if (stageFlows == null || stageFlows.getFlows().isEmpty()) {
            // No flows in this stage, continue to next stages
            for (TaintFlowPipeline.Stage nextStage : currentStage.getNext()) {
                chains.addAll(buildFlowChains(nextStage, pipelineResult, newVisited));
            }
        } else {
            // If this is a sink (no next stages), create a chain with just this stage
            if (currentStage.getNext().isEmpty()) {
                // Create a chain for each flow found in this sink
                for (TaintFlow flow : stageFlows.getFlows()) {
                    FlowChain chain = new FlowChain();
                    // A sink stage's location comes from the sink cursor, while upstream stages
                    // use the source cursor.
                    chain.addStage(currentStage.getName(), flow.getSinkCursor());
                    chains.add(chain);
                }
            } else {
                // This stage's own flows are recorded once, however many next stages have none
                boolean recordedAlone = false;
                // Process each next stage
                for (TaintFlowPipeline.Stage nextStage : currentStage.getNext()) {
                    List<FlowChain> nextChains = buildFlowChains(nextStage, pipelineResult, newVisited);

                    if (!nextChains.isEmpty()) {
                        // Combine current stage flows with next stage chains
                        for (TaintFlow flow : stageFlows.getFlows()) {
                            for (FlowChain nextChain : nextChains) {
                                FlowChain newChain = new FlowChain();
                                newChain.addStage(currentStage.getName(), flow.getSourceCursor());
                                newChain.stages.addAll(nextChain.stages);
                                chains.add(newChain);
                            }
                        }
                    } else if (!recordedAlone) {
                        recordedAlone = true;
                        // If next stage has no flows, still record this stage's flows
                        for (TaintFlow flow : stageFlows.getFlows()) {
                            FlowChain chain = new FlowChain();
                            chain.addStage(currentStage.getName(), flow.getSinkCursor());
                            chains.add(chain);
                        }
                    }
                }
            }
        }

        return chains;
    }

    /**
     * Intermediate class to hold stage information during building.
     */
    private static class StageInfo {
        final String name;
        final String location;

        StageInfo(String name, String location) {
            this.name = name;
            this.location = location;
        }
    }
}
