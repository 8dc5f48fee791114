/*
 * Stand-in for the host framework: the whitespace and comments before a token.
 */
package org.dorlerio.java.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Space {
    public static final Space EMPTY = new Space("", Collections.emptyList());

    public enum Location {
        ANY
    }

    private final String whitespace;
    private final List<Comment> comments;

    private Space(String whitespace, List<Comment> comments) {
        this.whitespace = whitespace;
        this.comments = comments;
    }

    /**
     * Splits text made only of whitespace and comments into a space.
     */
    public static Space format(String text) {
        if (text.isEmpty()) {
            return EMPTY;
        }
        List<Comment> comments = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n && !text.startsWith("//", i) && !text.startsWith("/*", i)) {
            i++;
        }
        String whitespace = text.substring(0, i);
        while (i < n) {
            int end;
            if (text.startsWith("//", i)) {
                end = text.indexOf('\n', i);
                if (end < 0) {
                    end = n;
                }
                if (end > i && text.charAt(end - 1) == '\r') {
                    end--;
                }
            } else {
                end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            }
            int suffixEnd = end;
            while (suffixEnd < n && !text.startsWith("//", suffixEnd) && !text.startsWith("/*", suffixEnd)) {
                suffixEnd++;
            }
            comments.add(new Comment(text.substring(i, end), text.substring(end, suffixEnd)));
            i = suffixEnd;
        }
        return new Space(whitespace, Collections.unmodifiableList(comments));
    }

    public String getWhitespace() {
        return whitespace;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public boolean isEmpty() {
        return this == EMPTY || whitespace.isEmpty() && comments.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(whitespace);
        for (Comment comment : comments) {
            sb.append(comment.getText()).append(comment.getSuffix());
        }
        return sb.toString();
    }
}
