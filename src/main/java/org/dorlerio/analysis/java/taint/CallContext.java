package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;

/**
 * Tracks the call chain during interprocedural taint analysis.
 * Maintains method types (not names) to distinguish overloaded methods.
 * Depth limiting is controlled by {@code maxDepth}.
 */
@Getter
@EqualsAndHashCode
class CallContext {
    /**
     * The current call chain as ordered list of method types.
     * Each element represents a method in the call chain.
     */
    private final List<JavaType.Method> callChain;

    /**
     * Maximum depth to track (configurable, -1 = unlimited).
     */
    private final int maxDepth;

    /**
     * Shared root context (no calls yet) with unlimited depth.
     */
    public static final CallContext ROOT = new CallContext(Collections.emptyList(), -1);

    /**
     * Creates a context holding an unmodifiable copy of the given chain.
     */
    private CallContext(List<JavaType.Method> callChain, int maxDepth) {
        // The copy detaches callers' lists, including the subList view built in extend, so later
        // changes to them never reach this context.
        this.callChain = Collections.unmodifiableList(new ArrayList<>(callChain));
        this.maxDepth = maxDepth;
    }

    /**
     * Creates root context with specified max depth.
     *
     * @param maxDepth Maximum depth (-1 = unlimited)
     * @return Root context
     */
    public static CallContext root(int maxDepth) {
        return new CallContext(Collections.emptyList(), maxDepth);
    }

    /**
     * Creates a new context with an additional method in the chain.
     * If the new chain would exceed maxDepth, only the most recent maxDepth methods are kept.
     *
     * @param calledMethod The method about to be analyzed
     * @return New context with the method appended, or this context if the method is null
     */
    public CallContext extend(JavaType.@Nullable Method calledMethod) {
        // A null method returns this same instance, unchanged.
        if (calledMethod == null) {
            return this;
        }

        // Build the new chain
        List<JavaType.Method> newChain = new ArrayList<>(callChain);
        newChain.add(calledMethod);

        // If maxDepth is set and we've exceeded it, keep only the most recent methods
        // This ensures we don't grow unbounded and prevent memory exhaustion
        if (maxDepth >= 0 && newChain.size() > maxDepth) {
            // Keep only the last maxDepth methods
            int toRemove = newChain.size() - maxDepth;
            // Any negative maxDepth means unlimited. For example, with maxDepth 3 and a new chain
            // of 4, toRemove is 1 and the last 3 remain. With maxDepth 0 the chain is always
            // empty, so isRoot stays true.
            newChain = newChain.subList(toRemove, newChain.size());
        }

        return new CallContext(newChain, maxDepth);
    }

    /**
     * Gets the current depth (number of methods in chain).
     */
    public int getDepth() {
        return callChain.size();
    }

    /**
     * Checks if this is the root context (no calls).
     */
    public boolean isRoot() {
        return callChain.isEmpty();
    }

    /**
     * Gets the current method being analyzed (if any).
     */
    public JavaType.@Nullable Method getCurrentMethod() {
        // The last element is the method currently being analyzed. This is null at the root.
        return callChain.isEmpty() ? null : callChain.get(callChain.size() - 1);
    }

    /**
     * Gets the caller method (one before current).
     */
    public JavaType.@Nullable Method getCaller() {
        if (callChain.size() < 2) {
            return null;
        }
        // The second-to-last element. This is null when fewer than two methods are in the chain.
        return callChain.get(callChain.size() - 2);
    }

    /**
     * Checks if the chain contains a specific method (cycle detection).
     */
    public boolean contains(JavaType.Method method) {
        // Uses JavaType.Method equality, so overloads with different types are distinct entries.
        return callChain.contains(method);
    }

    /**
     * Checks for recursive calls (same method called twice in chain).
     */
    public boolean hasRecursion() {
        Set<JavaType.Method> seen = new HashSet<>();
        for (JavaType.Method method : callChain) {
            // Returns true on the first repeated method. This can only hold when the chain was
            // built with duplicates, since truncation keeps the latest ones.
            if (!seen.add(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the recursion depth for a specific method.
     *
     * @param method The method to check
     * @return Number of times the method appears in the chain
     */
    public int getRecursionDepth(JavaType.Method method) {
        int count = 0;
        for (JavaType.Method m : callChain) {
            if (m.equals(method)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        if (isRoot()) {
            return "root";
        }
        // Produces "root -> A.m -> B.n". Overloads print the same because parameter types are
        // omitted.
        StringBuilder sb = new StringBuilder("root");
        for (JavaType.Method method : callChain) {
            sb.append(" -> ").append(formatMethod(method));
        }
        return sb.toString();
    }

    private String formatMethod(JavaType.Method method) {
        String className = method.getDeclaringType().getClassName();
        return className + "." + method.getName();
    }

    /**
     * Builder for CallContext with fluent API.
     */
    public static class Builder {
        /**
         * The default -1 leaves the chain unbounded.
         */
        private int maxDepth = -1;
        private List<JavaType.Method> initialChain = new ArrayList<>();

        /**
         * Sets the maximum depth for the call context.
         *
         * @param maxDepth Maximum depth (-1 = unlimited)
         * @return This builder for chaining
         */
        public Builder withMaxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
            return this;
        }

        /**
         * Sets the initial call chain.
         *
         * @param chain The initial method chain
         * @return This builder for chaining
         */
        public Builder withCallChain(List<JavaType.Method> chain) {
            this.initialChain = new ArrayList<>(chain);
            return this;
        }

        /**
         * Adds a method to the initial chain.
         *
         * @param method The method to add
         * @return This builder for chaining
         */
        public Builder addMethod(JavaType.Method method) {
            this.initialChain.add(method);
            return this;
        }

        /**
         * Builds the CallContext.
         *
         * @return The configured CallContext
         */
        public CallContext build() {
            // Replays the chain through extend so maxDepth truncation applies. With maxDepth 2 and
            // three methods added, only the last two remain.
            CallContext context = new CallContext(Collections.emptyList(), maxDepth);
            for (JavaType.Method method : initialChain) {
                context = context.extend(method);
            }
            return context;
        }
    }
}
