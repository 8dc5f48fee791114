/*
 * Stand-in for the host framework: an element with the space after it. The stand-in tree keeps
 * spaces in its tokens instead, so its cursors never hold one; the type is here for code that
 * tests for it.
 */
package org.dorlerio.java.tree;

public final class JRightPadded<T> {
    private final T element;

    public JRightPadded(T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }
}
