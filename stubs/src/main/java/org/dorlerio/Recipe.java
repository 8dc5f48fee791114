/*
 * Stand-in for the host framework: a recipe, which hands the host a visitor to run on each file.
 */
package org.dorlerio;

import java.util.Collections;
import java.util.Set;

public abstract class Recipe {
    public abstract String getDisplayName();

    public abstract String getDescription();

    public Set<String> getTags() {
        return Collections.emptySet();
    }

    /**
     * The visitor that runs on every source file; the default changes nothing.
     */
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return TreeVisitor.noop();
    }
}
