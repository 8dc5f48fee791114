/*
 * Stand-in for the host framework: where a template puts what it makes, relative to a node.
 */
package org.dorlerio.java.tree;

public final class CoordinateBuilder {
    private final J tree;

    CoordinateBuilder(J tree) {
        this.tree = tree;
    }

    /**
     * The template's result takes the place of the node.
     */
    public JavaCoordinates replace() {
        return new JavaCoordinates(tree);
    }
}
