/*
 * Stand-in for the host framework: modifiers and properties of a method or variable symbol.
 */
package org.dorlerio.java.tree;

public enum Flag {
    Public,
    Private,
    Protected,
    Static,
    Final,
    Abstract,
    Default,
    Native,
    Synchronized
}
