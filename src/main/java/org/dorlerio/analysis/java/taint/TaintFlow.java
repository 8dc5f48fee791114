package org.dorlerio.analysis.java.taint;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.JRightPadded;
import org.dorlerio.marker.SearchResult;

/**
 * Represents a taint flow from a source to a sink, together with the cursors
 * describing the data flow path.
 *
 * Use {@link #mark(Tree, Collection, TaintFlowSpec)} to mark taint flow sinks
 * on the AST for visualization and reporting.
 */
@Value
@Builder
public class TaintFlow {
    /**
     * The source cursor, or null when no source cursor is known.
     */
    @Nullable Cursor sourceCursor;

    /**
     * The taint types present at the source.
     */
    Set<TaintType> sourceTaintTypes;

    /**
     * The sink cursor.
     */
    Cursor sinkCursor;

    /**
     * The taint types this flow represents at the sink.
     */
    Set<TaintType> resolvedTaintTypes;

    /**
     * The flow path as a list of cursors (from source to sink).
     */
    List<Cursor> flowPath;

    /**
     * The spec that detected this flow.
     */
    TaintFlowSpec detectedBy;

    /**
     * The 0-indexed parameter position of the sink that received taint.
     */
    int sinkParameterIndex;

    /**
     * Get the actual source {@link Tree} for display/error reporting.
     * <ul>
     *   <li>If sourceCursor value is a Tree: return it directly</li>
     *   <li>If sourceCursor value is a JRightPadded: return the element (a Tree)</li>
     *   <li>If sourceCursor value is a JLeftPadded: return the element (a Tree)</li>
     * </ul>
     *
     * @return the source Tree, or null if the cursor is absent
     */
    public @Nullable Tree getSource() {
        if (sourceCursor == null) {
            return null;
        }
        Object value = sourceCursor.getValue();
        if (value instanceof Tree) {
            return (Tree) value;
        }
        if (value instanceof JRightPadded) {
            // Padded wrappers carry the tree as their element. Unwrapping gives callers a tree
            // they can mark or print.
            return (Tree) ((JRightPadded<?>) value).getElement();
        }
        if (value instanceof JLeftPadded) {
            return (Tree) ((JLeftPadded<?>) value).getElement();
        }
        // Any other cursor value is a broken flow, so this fails fast rather than returning null.
        throw new IllegalStateException("Unexpected cursor value type: " + value.getClass());
    }

    /**
     * Get the actual sink {@link Tree} for display/error reporting.
     * Mirrors {@link #getSource()} handling: a padded sink returns its
     * underlying element so callers always get a tree they can mark.
     */
    public Tree getSink() {
        Object value = sinkCursor.getValue();
        if (value instanceof Tree) {
            return (Tree) value;
        }
        if (value instanceof JRightPadded) {
            return (Tree) ((JRightPadded<?>) value).getElement();
        }
        if (value instanceof JLeftPadded) {
            return (Tree) ((JLeftPadded<?>) value).getElement();
        }
        throw new IllegalStateException("Unexpected cursor value type: " + value.getClass());
    }

    /**
     * Returns the primary resolved taint type if exactly one type is present, empty otherwise.
     */
    public Optional<? extends TaintType> getPrimaryResolvedType() {
        // Zero types or several types both give empty, since neither has a single primary type.
        if (resolvedTaintTypes.size() == 1) {
            return Optional.of(resolvedTaintTypes.iterator().next());
        }
        return Optional.empty();
    }

    /**
     * Mark taint flows on an AST tree for visualization and reporting.
     *
     * @param tree The compilation unit or tree to mark (same tree type as input)
     * @param flows The taint flows to mark
     * @param <T> The type of tree being marked
     * @return The tree with markers added
     */
    public static <T extends Tree> T mark(T tree, Collection<TaintFlow> flows) {
        return mark(tree, flows, null);
    }

    public static <T extends Tree> T mark(T tree, Collection<TaintFlow> flows, @Nullable TaintFlowSpec spec) {
        // No flows means the same tree instance comes back unvisited.
        if (flows.isEmpty()) {
            return tree;
        }

        // Keyed by identity, so only the exact sink instance taken from each flow's cursor is
        // marked, never a structurally equal copy elsewhere. When two flows share a sink, the
        // later one in iteration order replaces the earlier.
        Map<Tree, TaintFlow> sinksToMark = new IdentityHashMap<>();
        for (TaintFlow flow : flows) {
            sinksToMark.put(flow.getSink(), flow);
        }

        TreeVisitor<?, Integer> visitor = new JavaIsoVisitor<Integer>() {
            @Override
            public J visit(@Nullable Tree tree, Integer p) {
                if (tree != null && sinksToMark.containsKey(tree)) {
                    TaintFlow flow = sinksToMark.get(tree);
                    // With no spec or no message from the spec, the sink still gets a marker, just
                    // without text.
                    String message = null;
                    if (spec != null && flow.sinkCursor != null) {
                        message = spec.getSinkMessage(flow.sinkCursor, flow.resolvedTaintTypes);
                    }
                    if (message != null) {
                        // A marked sink is returned without visiting its children, so a sink
                        // nested inside another sink gets no marker of its own.
                        return SearchResult.found((J) tree, message);
                    }
                    return SearchResult.found((J) tree);
                }
                return super.visit(tree, p);
            }
        };

        // A JavaIsoVisitor keeps the root's type, so the result can be cast back to T.
        return (T) visitor.visit(tree, 0);
    }
}
