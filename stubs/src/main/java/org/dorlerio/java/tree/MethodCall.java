/*
 * Stand-in for the host framework: a call of a method or constructor, or a method reference.
 */
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface MethodCall extends Expression {
    JavaType.@Nullable Method getMethodType();
}
