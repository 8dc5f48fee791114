/*
 * Stand-in for the host framework: a recipe that first scans every file into an accumulator,
 * then visits every file with that accumulator.
 */
package org.dorlerio;

public abstract class ScanningRecipe<T> extends Recipe {
    public abstract T getInitialValue(ExecutionContext ctx);

    public abstract TreeVisitor<?, ExecutionContext> getScanner(T acc);

    public TreeVisitor<?, ExecutionContext> getVisitor(T acc) {
        return TreeVisitor.noop();
    }
}
