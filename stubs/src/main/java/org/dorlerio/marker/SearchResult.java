/*
 * Stand-in for the host framework: the marker of a search hit, printed as a comment before the node.
 */
package org.dorlerio.marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;

public final class SearchResult implements Marker {
    private final @Nullable String description;

    private SearchResult(@Nullable String description) {
        this.description = description;
    }

    public static <T extends Tree> T found(T tree) {
        return found(tree, null);
    }

    /**
     * A copy of {@code tree} that carries a search marker with the given message.
     */
    public static <T extends Tree> T found(T tree, @Nullable String description) {
        for (Marker marker : tree.getMarkers()) {
            if (marker instanceof SearchResult && Objects.equals(((SearchResult) marker).description, description)) {
                return tree;
            }
        }
        List<Marker> markers = new ArrayList<>(tree.getMarkers());
        markers.add(new SearchResult(description));
        return tree.withMarkers(markers);
    }

    /**
     * How the marker prints in source: {@code /*~~>*}{@code /} or {@code /*~~(message)~~>*}{@code /}.
     */
    public String print() {
        return description == null ? "/*~~>*/" : "/*~~(" + description + ")~~>*/";
    }
}
