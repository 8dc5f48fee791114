/*
 * Stand-in for the host framework: runs a visitor only on the trees a precondition accepts.
 */
package org.dorlerio;

import org.jspecify.annotations.Nullable;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * A visitor that runs {@code visitor} on a tree only when {@code check} changes or marks it.
     */
    public static <P> TreeVisitor<?, P> check(TreeVisitor<?, P> check, TreeVisitor<?, P> visitor) {
        return new TreeVisitor<Tree, P>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, P p) {
                if (tree == null || check.visit(tree, p) == tree) {
                    return tree;
                }
                return visitor.visit(tree, p);
            }
        };
    }
}
