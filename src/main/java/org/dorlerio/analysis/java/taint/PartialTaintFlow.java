package org.dorlerio.analysis.java.taint;

import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;

/**
 * One flow fragment held by {@link PartialTaintAnalysis}: either a complete source-to-sink flow,
 * or a flow that leaves its file through a field, a method call or a method return.
 */
@Value
public class PartialTaintFlow {
    /**
     * How the flow ends.
     */
    public enum ExitType {
        /**
         * The flow reaches a sink; {@link PartialTaintFlow#getCompleteFlow()} holds it.
         */
        COMPLETE_FLOW,

        /**
         * The flow leaves its file through the field, method call or method return given in the
         * location fields.
         */
        PARTIAL_FLOW,

        /**
         * A missing flow; it carries no complete flow.
         */
        MISSING_FLOW
    }

    ExitType exitType;

    /**
     * The field through which a partial flow leaves its file; null for complete flows.
     */
    JavaType.@Nullable Variable taintedField;

    /**
     * The method whose call a partial flow passes taint into; null for complete flows.
     */
    JavaType.@Nullable Method taintedMethodCall;

    /**
     * The method whose return value carries a partial flow out; null for complete flows.
     */
    JavaType.@Nullable Method taintedMethodReturn;

    Set<TaintType> taintTypes;

    /**
     * The printed source tree, or null when the flow has no source.
     */
    @Nullable String sourceText;

    @Nullable TaintFlow completeFlow;

    /**
     * Wraps a complete flow, as {@link PartialTaintExtractor} records the flows it finds.
     */
    public static PartialTaintFlow fromCompleteFlow(TaintFlow flow) {
        return new PartialTaintFlow(
                ExitType.COMPLETE_FLOW,
                null,
                null,
                null,
                flow.getResolvedTaintTypes(),
                flow.getSource() != null ? flow.getSource().toString() : null,
                flow
        );
    }
}
