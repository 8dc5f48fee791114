/*
 * Stand-in for the host framework: a comment in the whitespace before a node, with the
 * whitespace that follows it.
 */
package org.dorlerio.java.tree;

import org.dorlerio.Cursor;

public final class Comment {
    private final String text;
    private final String suffix;

    public Comment(String text, String suffix) {
        this.text = text;
        this.suffix = suffix;
    }

    /**
     * The comment with its delimiters, as it stands in the source.
     */
    public String printComment(Cursor cursor) {
        return text;
    }

    public String getSuffix() {
        return suffix;
    }

    String getText() {
        return text;
    }
}
