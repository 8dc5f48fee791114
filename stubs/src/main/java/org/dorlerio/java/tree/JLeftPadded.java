/*
 * Stand-in for the host framework: an element with the space before it. As with JRightPadded,
 * no cursor of the stand-in holds one.
 */
package org.dorlerio.java.tree;

public final class JLeftPadded<T> {
    private final T element;

    public JLeftPadded(T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }
}
