package org.dorlerio.analysis.java.taint.external;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.java.tree.JavaType;

/**
 * Converter that transforms external flow models to MethodSummary
 * (used by TaintAnalysis engine).
 *
 * <p>This class bridges the gap between external AccessPath-based models and the
 * engine's internal MethodSummary representation.</p>
 */
public class FlowModelToMethodSummary {

    /**
     * Placeholder variable used to represent the receiver in external method models.
     * When external models indicate that an argument taints the receiver,
     * this placeholder is used instead of an actual field reference.
     */
    public static final JavaType.Variable RECEIVER_PLACEHOLDER =
            new JavaType.Variable(null, 0L, "<receiver>", null, null, null);

    /**
     * Convert a list of flow models to a MethodSummary.
     *
     * <p>Conversion logic:</p>
     * <ul>
     *   <li>Argument → ReturnValue: returnTaintedByParams</li>
     *   <li>Argument → Receiver: fieldsTaintedByParams</li>
     * </ul>
     *
     * @param models List of flow models for a method
     * @return MethodSummary representing the taint behavior, or null if no models
     */
    public static TaintAnalysis.@Nullable MethodSummary convert(List<MethodFlowModel> models) {
        // Empty input gives null, which getModelBasedSummary returns as "no summary".
        if (models.isEmpty()) {
            return null;
        }

        Set<Integer> returnTaintedByParams = new HashSet<>();
        Map<Integer, Set<JavaType.Variable>> fieldsTaintedByParams = new HashMap<>();
        Set<JavaType.Variable> returnTaintedByFields = new HashSet<>();
        // Starts empty; applySinkModels later adds to the set returned by
        // getParamsReachingSinks().
        Set<Integer> paramsReachingSinks = new HashSet<>();
        Map<Integer, List<TaintAnalysis.SinkInfo>> parameterSinks = new HashMap<>();
        boolean returnTaintedByReceiver = false;

        for (MethodFlowModel model : models) {
            try {
                // If either path fails to parse, the exception is caught below and only this model
                // is skipped.
                AccessPath input = AccessPath.parse(model.getInput());
                AccessPath output = AccessPath.parse(model.getOutput());

                // Argument → ReturnValue: parameter taints return value
                if (input instanceof AccessPath.Argument && output instanceof AccessPath.ReturnValue) {
                    AccessPath.Argument arg = (AccessPath.Argument) input;

                    // The receiver test comes before the range test, so a receiver path never
                    // reaches range expansion.
                    if (arg.isReceiver()) {
                        // Receiver → Return (e.g., StringBuilder.toString())
                        returnTaintedByReceiver = true;
                    } else if (arg.isRange()) {
                        // Expand ranges into each index; index -1 is the receiver
                        int endIndex = arg.getEndIndex().intValue();
                        // E.g. range -1..1 sets returnTaintedByReceiver and adds parameters 0 and
                        // 1.
                        for (int i = arg.getIndex(); i <= endIndex; i++) {
                            if (i == -1) {
                                returnTaintedByReceiver = true;
                            } else {
                                returnTaintedByParams.add(i);
                            }
                        }
                    } else {
                        returnTaintedByParams.add(arg.getIndex());
                    }
                }

                // Argument → Receiver: parameter taints receiver's fields
                if (output instanceof AccessPath.Argument) {
                    AccessPath.Argument outArg = (AccessPath.Argument) output;

                    // Only argument-to-receiver flows are recorded here; other outputs are
                    // ignored.
                    if (outArg.isReceiver() && input instanceof AccessPath.Argument) {
                        AccessPath.Argument inArg = (AccessPath.Argument) input;

                        // Receiver-to-receiver flows add nothing.
                        if (!inArg.isReceiver()) {
                            // Expand ranges for receiver taint
                            if (inArg.isRange()) {
                                int inEndIndex = inArg.getEndIndex().intValue();
                                // Index -1 gets no special case here, so a range starting at -1
                                // also records key -1.
                                for (int i = inArg.getIndex(); i <= inEndIndex; i++) {
                                    fieldsTaintedByParams
                                            .computeIfAbsent(i, k -> new HashSet<>())
                                            .add(RECEIVER_PLACEHOLDER);
                                }
                            } else {
                                fieldsTaintedByParams
                                        .computeIfAbsent(inArg.getIndex(), k -> new HashSet<>())
                                        .add(RECEIVER_PLACEHOLDER);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Skip models that fail to parse or convert
            }
        }

        // The three false flags and the final empty set are the same for every model-based
        // summary.
        return new TaintAnalysis.MethodSummary(
                returnTaintedByParams,
                fieldsTaintedByParams,
                returnTaintedByFields,
                paramsReachingSinks,
                parameterSinks,
                false,
                false,
                false,
                returnTaintedByReceiver,
                new HashSet<>()
        );
    }

    /**
     * Apply sink models to a conversion result.
     * This should be called after converting flow models.
     *
     * @param sinkModels List of sink models
     * @param summary MethodSummary to update
     */
    public static void applySinkModels(List<MethodSinkModel> sinkModels,
                                        TaintAnalysis.@Nullable MethodSummary summary) {
        // A null summary or an empty model list leaves everything unchanged.
        if (sinkModels.isEmpty() || summary == null) {
            return;
        }

        for (MethodSinkModel model : sinkModels) {
            try {
                AccessPath input = AccessPath.parse(model.getInput());

                if (input instanceof AccessPath.Argument) {
                    AccessPath.Argument arg = (AccessPath.Argument) input;

                    // Sinks whose input is the receiver are not recorded as parameter sinks.
                    if (!arg.isReceiver()) {
                        // Mark this parameter as reaching a sink
                        // For ranges, mark all parameters in the range
                        if (arg.isRange()) {
                            // The start is clamped to 0, so a range beginning at the receiver
                            // marks only real parameters, e.g. -1..2 marks 0, 1 and 2.
                            int startIndex = Math.max(0, arg.getIndex());
                            int endIndex = arg.getEndIndex().intValue();
                            for (int i = startIndex; i <= endIndex; i++) {
                                summary.getParamsReachingSinks().add(i);
                            }
                        } else {
                            // Single indices are added as given, with no clamping.
                            summary.getParamsReachingSinks().add(arg.getIndex());
                        }
                    }
                }
            } catch (Exception e) {
                // Skip models that fail to parse
            }
        }
    }
}
