package org.dorlerio.analysis.java.taint;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.java.AnnotationMatcher;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

/**
 * Specification for taint-flow analysis that identifies sources, sinks, and taint removers.
 * 
 * <p>A TaintFlowSpec defines the behavior of taint propagation through an AST by specifying:
 * <ul>
 *   <li>Where tainted data originates (sources)</li>
 *   <li>Where taint flows must be reported (sinks)</li>
 *   <li>Where taint is removed or sanitized (taint removers)</li>
 * </ul>
 * 
 * <p>The methods accept a {@link org.dorlerio.Cursor} which provides access to the current AST node
 * and its parent context, allowing for sophisticated analysis of the program's structure.</p>
 * 
 * <p>All methods have default implementations that perform no analysis, allowing you to override
 * only the behaviors you need for your specific use case.</p>
 * 
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * TaintFlowSpec spec = new TaintFlowSpec() {
 *     @Override
 *     public Set<? extends TaintType> matchSource(Cursor cursor) {
 *         // Mark user input as tainted
 *         Object node = cursor.getValue();
 *         if (node instanceof J.Identifier && ((J.Identifier) node).getSimpleName().equals("userInput")) {
 *             return Collections.singleton(
 *                 new TaintType() {
 *                     public String type() { return "UserInput"; }
 *                     public String getDescription() { return "Data from user input"; }
 *                 }
 *             );
 *         }
 *         return Collections.emptySet();
 *     }
 *     
 *     @Override
 *     public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> taintTypes) {
 *         // Check for dangerous SQL execution
 *         Object node = cursor.getValue();
 *         if (node instanceof J.MethodInvocation) {
 *             J.MethodInvocation method = (J.MethodInvocation) node;
 *             if (method.getSimpleName().equals("execute") && !taintTypes.isEmpty()) {
 *                 return taintTypes; // Report all incoming taint types as a violation
 *             }
 *         }
 *         return Collections.emptySet();
 *     }
 * };
 * }</pre>
 * 
 * @see TaintAnalysis
 * @see TaintType
 */
public interface TaintFlowSpec {

    /**
     * Determines if the current node is a source of taint.
     *
     * @param cursor the cursor containing the current AST node and its parent context
     * @return a set of taint types with which the node is tainted, or empty set if not a source
     */
    default Set<? extends TaintType> matchSource(Cursor cursor) {
        return Collections.emptySet();
    }

    /**
     * Determines if the current node is a taint sink and if the analysis violates the
     * taint flow rules associated with this sink.
     * <p>
     * This method should determine whether the incoming taintTypes are safe for the given node.
     *
     * @param cursor the cursor containing the current AST node and its parent context
     * @param context the sink context
     * @param incomingTaintTypes relevant taint types for this sink
     * @return a subset of incomingTaintTypes with which the node violates taint rules, or empty set if node is safe
     */
    default Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> incomingTaintTypes) {
        return Collections.emptySet();
    }

    /**
     * Determines which sink nodes should receive taint flows.
     * <p>
     * This default implementation uses matchSink and, if it reports any taint types,
     * maps the current node to them.
     *
     * @param cursor the cursor containing the current AST node and its parent context
     * @param context the sink context
     * @param incomingTaintTypes relevant taint types for this sink
     * @return map of AST nodes to taint types that should be reported as sinks
     */
    default Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> incomingTaintTypes) {
        // Wrapping specs in the pipeline forward matchSinks. A spec that overrides only matchSink
        // is still reached through this default.
        Set<? extends TaintType> types = matchSink(cursor, context, incomingTaintTypes);
        if (types.isEmpty()) {
            return Collections.emptyMap();
        }
        // The only entry is keyed by the cursor's own node. Overriding matchSinks is what allows a
        // sink to be reported on a different node.
        return Collections.singletonMap(cursor.getValue(), types);
    }

    /**
     * Determines if a method reference, rather than a method call, is a sink.
     *
     * @param methodReference the referenced method
     * @param flowingTypes the taint types flowing into the method reference
     * @return the taint types with which the method reference is a sink, or empty set if it is not
     */
    default Set<? extends TaintType> matchMethodReferenceSink(JavaType.Method methodReference, Set<? extends TaintType> flowingTypes) {
        return Collections.emptySet();
    }

    /**
     * Determines if the current node removes taint from a parent value.
     *
     * @param cursor the cursor containing the current AST node and its parent context
     * @return the types of taint removed, or empty set if not a taint remover
     */
    default Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
        return Collections.emptySet();
    }

    /**
     * Determines whether a parameter should be treated as a taint source based on annotations or other criteria.
     *
     * @param parameter the parameter declaration to check for taint source status
     * @return a set of taint types if this is a taint source, or empty set if not
     */
    default Set<? extends TaintType> matchParameterSource(J.VariableDeclarations parameter) {
        return Collections.emptySet();
    }

    /**
     * Returns the taint types that may be guarded by comparisons.
     *
     * @return taint types which may be guarded by comparisons
     */
    default Set<? extends TaintType> comparisonGuardedTypes() {
        return Collections.emptySet();
    }

    /**
     * Returns a search result message for a source node.
     * Override to customize the message displayed in search results.
     *
     * @param cursor the cursor to the source node
     * @param taintTypes the taint types that flow from the source
     * @return the search result message, or null to disable search result marking
     */
    @Nullable
    default String getSourceMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
        // Null here makes the caller add a marker without a message, not skip the node.
        if (taintTypes.isEmpty()) {
            return null;
        }
        // Each taint type's toString, joined in the set's iteration order. Types printing "A" and
        // "B" give "A, B source".
        return taintTypes.stream()
                .map(Object::toString)
                .collect(Collectors.joining(", ")) + " source";
    }

    /**
     * Returns a search result message for a sink node.
     * Override to customize the message displayed in search results.
     *
     * @param cursor the cursor to the sink node
     * @param taintTypes the taint types that reach the sink
     * @return the search result message, or null to disable search result marking
     */
    @Nullable
    default String getSinkMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
        if (taintTypes.isEmpty()) {
            return null;
        }
        // Same format as the source message. Types printing "A" and "B" give "A, B use".
        return taintTypes.stream()
                .map(Object::toString)
                .collect(Collectors.joining(", ")) + " use";
    }

    /**
     * Determines if a method remains a source only under certain conditions
     * @param methodType the method which should be analyzed to determine if its return value should
     *                   be considered a source
     * @return true if the method is a conditional source
     */
    default boolean isConditionalSource(JavaType.Method methodType) {
        return false;
    }

    /**
     * Helper method to check if any of the provided method matchers match the given method call.
     * This is useful when working with multiple method matchers in source()/sink()/taintRemover() methods.
     *
     * @param cursor the cursor containing the current AST node and its parent context
     * @param methodMatchers the method matchers to check against
     * @param taintTypeIfMatched the taint type to return if any matcher matches
     * @return the taint type if any matcher matches, empty set otherwise
     */
    static Set<? extends TaintType> anyMatchedCall(Cursor cursor, MethodMatcher[] methodMatchers, TaintType taintTypeIfMatched) {
        // Only MethodCall nodes can match. The first matching matcher ends the search, and the
        // result is always the single given type, whichever matcher hit.
        if (cursor.getValue() instanceof MethodCall) {
            MethodCall method = cursor.getValue();
            for (MethodMatcher matcher : methodMatchers) {
                if (matcher.matches(method)) {
                    return Collections.singleton(taintTypeIfMatched);
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * Helper method to check if any of the provided annotation matchers match any annotation on the given parameter.
     * This is useful when working with multiple annotation matchers in source() methods.
     *
     * @param parameter the parameter declaration to check for annotations
     * @param annotationMatchers the annotation matchers to check against
     * @param taintType the taint type to return if any matcher matches
     * @return the taint type if any matcher matches, empty set otherwise
     */
    static Set<? extends TaintType> anyMatchedAnnotation(J.VariableDeclarations parameter, AnnotationMatcher[] annotationMatchers, TaintType taintType) {
        // Annotations are taken from getAllAnnotations. The first annotation that any matcher
        // accepts returns the single given type.
        for (J.Annotation annotation : parameter.getAllAnnotations()) {
            for (AnnotationMatcher matcher : annotationMatchers) {
                if (matcher.matches(annotation)) {
                    return Collections.singleton(taintType);
                }
            }
        }
        return Collections.emptySet();
    }
}
