/*
 * Stand-in for the host framework: the node a template's result replaces.
 */
package org.dorlerio.java.tree;

public final class JavaCoordinates {
    private final J tree;

    JavaCoordinates(J tree) {
        this.tree = tree;
    }

    public J getTree() {
        return tree;
    }
}
