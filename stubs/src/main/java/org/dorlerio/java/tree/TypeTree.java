/*
 * Stand-in for the host framework: a node that names a type.
 */
package org.dorlerio.java.tree;

public interface TypeTree extends NameTree {
}
