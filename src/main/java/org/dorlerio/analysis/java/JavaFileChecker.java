package org.dorlerio.analysis.java;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.JavaSourceFile;
import org.dorlerio.marker.SearchResult;

/**
 * A precondition that accepts Java source files: it marks them and leaves every other tree as it
 * is.
 */
public class JavaFileChecker<P> extends TreeVisitor<Tree, P> {

    @Override
    public @Nullable Tree visit(@Nullable Tree tree, P p) {
        return tree instanceof JavaSourceFile ? SearchResult.found(tree) : tree;
    }
}
