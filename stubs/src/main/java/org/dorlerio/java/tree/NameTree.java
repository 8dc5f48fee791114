/*
 * Stand-in for the host framework: a node that is a name, such as a type name.
 */
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface NameTree extends J {
    @Nullable JavaType getType();
}
