package org.dorlerio.analysis.java.taint;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Identifies a specific argument location for sanitizer and sink/merge point specs.
 * <p>
 * Supports method parameters, constructor arguments, receivers (qualifiers) and array indices.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class SinkContext {

    /**
     * Check if this context matches a parameter at the given method index.
     */
    public boolean isParameterIndex(int index) {
        // A ConstructorArgument with the same index does not match here; use isArgumentIndex to
        // accept either kind.
        return this instanceof Parameter && ((Parameter) this).getIndex() == index;
    }

    /**
     * Returns true if this is a parameter or constructor argument (i.e., not a receiver).
     * Use {@link #getArgumentIndex()} to get the index regardless of type.
     */
    public boolean isMethodCall() {
        // Despite the name, this is also true for constructor arguments. Receiver and ArrayIndex
        // give false.
        return this instanceof Parameter || this instanceof ConstructorArgument;
    }

    /**
     * Returns true if this is a parameter context.
     */
    public boolean isParameter() {
        return this instanceof Parameter;
    }

    /**
     * Get the argument index for parameters and constructor arguments.
     * For any other context, returns -1.
     */
    public int getArgumentIndex() {
        if (this instanceof Parameter) {
            return ((Parameter) this).getIndex();
        }
        if (this instanceof ConstructorArgument) {
            return ((ConstructorArgument) this).getIndex();
        }
        // Receiver and ArrayIndex land here. -1 can never be a real index because both indexed
        // constructors reject negative values.
        return -1;
    }

    /**
     * Returns true if this is the receiver (qualifier) of a method/constructor call.
     */
    public boolean isReceiver() {
        return this instanceof Receiver;
    }

    /**
     * Check if this context matches a constructor argument at the given index.
     */
    public boolean isConstructorArgumentIndex(int index) {
        return this instanceof ConstructorArgument && ((ConstructorArgument) this).getIndex() == index;
    }

    /**
     * Returns true if this is a constructor argument context.
     */
    public boolean isConstructorArgument() {
        return this instanceof ConstructorArgument;
    }

    /**
     * Get the constructor argument index, or -1 if this is not a constructor argument.
     */
    public int getConstructorArgumentIndex() {
        return this instanceof ConstructorArgument ? ((ConstructorArgument) this).getIndex() : -1;
    }

    /**
     * Check if this context matches an argument (method parameter or constructor argument)
     * at the given call-site index, regardless of whether it's a method call or constructor call.
     */
    public boolean isArgumentIndex(int index) {
        // Parameter(2) and ConstructorArgument(2) both match 2, even though the two objects are
        // not equal.
        return isParameterIndex(index) || isConstructorArgumentIndex(index);
    }

    /**
     * Context targeting a method parameter by index.
     * <p>
     * Use {@link #isArgumentIndex(int)} / {@link #getArgumentIndex()} in preference
     * to {@link #isMethodCall()} + {@link #isParameterIndex(int)} /
     * {@link #getIndex()} when you only care about the argument position.
     */
    public static class Parameter extends SinkContext {
        /**
         * Parameter index (0-based)
         */
        @Getter
        private final int index;

        public Parameter(int index) {
            // Negative values are rejected so that -1 stays free as the "no index" result of
            // getArgumentIndex.
            if (index < 0) {
                throw new IllegalArgumentException("Parameter index must be non-negative, got: " + index);
            }
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing classes keeps Parameter(1) unequal to ConstructorArgument(1), although
            // both hash to 1.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Parameter parameter = (Parameter) o;
            return index == parameter.index;
        }

        @Override
        public int hashCode() {
            // This equals the hash of a ConstructorArgument with the same index. Such keys share a
            // bucket but equals keeps them distinct.
            return index;
        }

        @Override
        public String toString() {
            return "Parameter(" + index + ")";
        }
    }

    /**
     * Context targeting a constructor argument by index.
     */
    public static class ConstructorArgument extends SinkContext {
        /**
         * Constructor argument index (0-based)
         */
        @Getter
        private final int index;

        public ConstructorArgument(int index) {
            if (index < 0) {
                throw new IllegalArgumentException("Constructor argument index must be non-negative, got: " + index);
            }
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ConstructorArgument that = (ConstructorArgument) o;
            return index == that.index;
        }

        @Override
        public int hashCode() {
            return index;
        }

        @Override
        public String toString() {
            return "ConstructorArgument(" + index + ")";
        }
    }

    /**
     * Context targeting the receiver (qualifier) of a method/constructor call.
     * Singleton instance as there is only one receiver position.
     */
    public static class Receiver extends SinkContext {
        /**
         * There is no equals override. Identity comparison works only because the private
         * constructor leaves this as the only instance.
         */
        public static final Receiver INSTANCE = new Receiver();

        private Receiver() {
        }

        @Override
        public String toString() {
            return "Receiver";
        }
    }

    /**
     * Context targeting tainted data used as an array index.
     * No parameters needed — singleton instance.
     */
    public static class ArrayIndex extends SinkContext {
        /**
         * As with Receiver, the private constructor makes this the only instance, so identity
         * equality is enough.
         */
        public static final ArrayIndex INSTANCE = new ArrayIndex();

        private ArrayIndex() {
        }

        @Override
        public String toString() {
            return "ArrayIndex";
        }
    }
}
