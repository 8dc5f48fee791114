/*
 * Stand-in for the host framework: a node that can stand as a statement.
 */
package org.dorlerio.java.tree;

public interface Statement extends J {
}
