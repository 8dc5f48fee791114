package org.dorlerio.analysis.java.taint.external;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.java.tree.JavaType;

/**
 * Provides external method summaries from flow models and sink models.
 * This class is the main entry point for obtaining external method summaries.
 *
 * <p>Models are loaded once at class-loading time from CSV files bundled with the framework:</p>
 * <ul>
 *   <li>{@code /taint/model.csv} for flow models (pass-through behavior)</li>
 *   <li>{@code /taint/sinks.csv} for sink models (security-sensitive operations)</li>
 * </ul>
 */
public class ExternalMethodSummaries {

    /**
     * Built once in the static initializer; if loading fails, the first use of this class throws
     * ExceptionInInitializerError and later uses get NoClassDefFoundError.
     */
    private static final FlowModelIndex modelIndex;

    static {
        // The provider serves only to build the index and is not kept.
        FlowModelProvider provider = CsvFlowModelProvider.fromResources("/taint/model.csv", "/taint/sinks.csv");
        modelIndex = FlowModelIndex.build(provider.getFlowModels(), provider.getSinkModels());
    }

    /**
     * Find all sink models for a given method.
     *
     * @param method The method to find sink models for
     * @return List of sink models applicable to this method (empty if not found)
     */
    public static List<MethodSinkModel> findSinkModels(JavaType.@Nullable Method method) {
        // A null method yields an empty list, never null.
        return modelIndex.findSinkModels(method);
    }

    /**
     * Map from requested sink kind to the set of sink model kinds that satisfy it.
     * Entries are only needed where the query kind differs from the model kind;
     * all other queries match by direct equality.
     */
    private static final Map<String, Set<String>> LEGACY_KIND_ALIASES = new HashMap<>();
    static {
        // Queried kinds → sink model kinds that represent the same vulnerability.
        LEGACY_KIND_ALIASES.put("path-injection",            Collections.singleton("create-file"));
        // Aliasing is one-way: a query for "sql-injection" matches model kind "sql", but a query
        // for "sql" does not match "sql-injection".
        LEGACY_KIND_ALIASES.put("path-injection[read]",      Collections.singleton("read-file"));
        LEGACY_KIND_ALIASES.put("file-content-store",        Collections.singleton("write-file"));
        LEGACY_KIND_ALIASES.put("log-injection",             Collections.singleton("logging"));
        LEGACY_KIND_ALIASES.put("sql-injection",             Collections.singleton("sql"));
        LEGACY_KIND_ALIASES.put("request-forgery",           Collections.singleton("open-url"));
    }

    /**
     * Check if a specific argument position reaches a sink of the given kind.
     * This checks both exact argument indices and argument ranges.
     *
     * <p>Matching rules:</p>
     * <ol>
     *   <li>If {@code kind} equals the model kind, always match (exact).</li>
     *   <li>If {@code kind} is a key in {@link #LEGACY_KIND_ALIASES}, match any of the
     *       mapped aliases.</li>
     *   <li>Otherwise the kinds do not match.</li>
     * </ol>
     *
     * @param method The method to check
     * @param argumentIndex The parameter index to check
     * @param kind The kind of sink to check for (e.g., "sql-injection", "path-injection[read]")
     * @return true if this argument reaches a sink of the specified kind
     */
    public static boolean isSinkArgument(JavaType.@Nullable Method method, int argumentIndex, String kind) {
        // No lookup is done for a null method.
        if (method == null) {
            return false;
        }

        // The first matching model returns true; models whose input cannot be parsed are skipped
        // instead of failing the query.
        for (MethodSinkModel model : modelIndex.findSinkModels(method)) {
            if (!matchesKind(model.getSinkKind(), kind)) {
                continue;
            }
            // Check if the input access path matches this argument
            try {
                AccessPath input = AccessPath.parse(model.getInput());
                // For sinks, we're interested in Argument paths
                if (input instanceof AccessPath.Argument) {
                    AccessPath.Argument arg = (AccessPath.Argument) input;
                    // Range bounds are inclusive: a range 0..2 matches indices 0, 1 and 2.
                    if (arg.isRange()) {
                        // Check if argumentIndex is within the range [startIndex..endIndex]
                        if (argumentIndex >= arg.getIndex() && argumentIndex <= arg.getEndIndex()) {
                            return true;
                        }
                    } else {
                        // Check exact index match
                        if (arg.getIndex() == argumentIndex) {
                            return true;
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // Skip invalid input paths
                continue;
            }
        }
        return false;
    }

    /**
     * Check whether a queried sink kind matches a model kind, considering the alias table.
     */
    private static boolean matchesKind(String modelKind, String queriedKind) {
        // An unlisted query kind falls back to a set holding only itself, so it matches by
        // equality alone; e.g. "xss" matches only "xss".
        return queriedKind.equals(modelKind)
                || LEGACY_KIND_ALIASES.getOrDefault(queriedKind, Collections.singleton(queriedKind)).contains(modelKind);
    }

    /**
     * Get a method summary for an external method.
     *
     * <p>Queries models loaded from {@code /taint/model.csv} (flow models) and
     * {@code /taint/sinks.csv} (sink models) at startup.</p>
     *
     * @param method The method to get a summary for
     * @return MethodSummary describing taint behavior, or null if unknown
     */
    public static TaintAnalysis.@Nullable MethodSummary getExternalSummary(JavaType.Method method) {
        // Model-based lookup from flow models (model.csv)
        // A method with sink models but no flow models gets no summary here, although
        // isSinkArgument still reports its sinks.
        return getModelBasedSummary(method);
    }

    /**
     * Get a method summary from the external flow model system.
     * This method looks up the method in the loaded flow models and converts
     * the taint flow information to a MethodSummary.
     *
     * @param method The method to get a summary for
     * @return MethodSummary describing taint behavior, or null if no models found
     */
    private static TaintAnalysis.@Nullable MethodSummary getModelBasedSummary(JavaType.Method method) {
        List<MethodFlowModel> flowModels = modelIndex.findFlowModels(method);
        if (flowModels.isEmpty()) {
            return null;
        }

        TaintAnalysis.MethodSummary summary = FlowModelToMethodSummary.convert(flowModels);

        // Apply sink models if any exist for this method
        List<MethodSinkModel> sinkModels = modelIndex.findSinkModels(method);
        // convert returns null only for an empty list, and flowModels is non-empty here, so
        // summary is non-null at this point.
        if (!sinkModels.isEmpty() && summary != null) {
            // Adds to the summary built just above; the cached model lists are not changed.
            FlowModelToMethodSummary.applySinkModels(sinkModels, summary);
        }

        return summary;
    }

}
