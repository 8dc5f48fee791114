/*
 * Stand-in for the host framework: walks a tree, keeping a cursor on the node being visited.
 */
package org.dorlerio;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public abstract class TreeVisitor<T extends Tree, P> {
    private Cursor cursor = new Cursor(null, Cursor.ROOT_VALUE);
    private final List<TreeVisitor<?, P>> afterVisits = new ArrayList<>();
    private int depth;

    static <P> TreeVisitor<?, P> noop() {
        return new TreeVisitor<Tree, P>() {
        };
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the value of the current cursor with {@code currentValue}.
     */
    public Cursor updateCursor(T currentValue) {
        cursor = new Cursor(cursor.getParent(), currentValue);
        return cursor;
    }

    /**
     * Queues a visitor to run over the whole result once the outermost visit of this visitor ends.
     */
    public void doAfterVisit(TreeVisitor<?, P> visitor) {
        afterVisits.add(visitor);
    }

    /**
     * Called for every node before its children, with the cursor already on it.
     */
    public @Nullable T preVisit(T tree, P p) {
        return tree;
    }

    /**
     * Visits the children of a node. Language visitors dispatch to their own methods here.
     */
    protected @Nullable T accept(T tree, P p) {
        return tree;
    }

    @SuppressWarnings("unchecked")
    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return null;
        }
        boolean topLevel = depth == 0;
        depth++;
        Cursor parent = cursor;
        T result;
        try {
            cursor = new Cursor(parent, tree);
            result = preVisit((T) tree, p);
            if (result != null) {
                result = accept(result, p);
            }
        } finally {
            cursor = parent;
            depth--;
        }
        if (topLevel) {
            // A queued visitor may queue more; they all run, in order.
            for (int i = 0; i < afterVisits.size() && result != null; i++) {
                result = (T) afterVisits.get(i).visit(result, p);
            }
            afterVisits.clear();
        }
        return result;
    }

    /**
     * Visits {@code tree} as a child of {@code parent}.
     */
    public @Nullable T visit(@Nullable Tree tree, P p, Cursor parent) {
        Cursor saved = cursor;
        cursor = parent;
        try {
            return visit(tree, p);
        } finally {
            cursor = saved;
        }
    }

    public void visit(@Nullable List<? extends T> nodes, P p) {
        if (nodes != null) {
            for (T node : nodes) {
                visit(node, p);
            }
        }
    }

    public T visitNonNull(Tree tree, P p) {
        return Objects.requireNonNull(visit(tree, p));
    }

    public T visitNonNull(Tree tree, P p, Cursor parent) {
        return Objects.requireNonNull(visit(tree, p, parent));
    }

    public P reduce(Tree tree, P p) {
        visit(tree, p);
        return p;
    }

    public P reduce(Tree tree, P p, Cursor parent) {
        visit(tree, p, parent);
        return p;
    }
}
