package org.dorlerio.analysis.java.taint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.DataFlowFact;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;

/**
 * Represents a potentially tainted value with rich context for interprocedural dataflow analysis.
 */
@SuppressWarnings("DeprecatedIsStillUsed") 
public class TaintedValue implements DataFlowFact {
    // Variable identity for interprocedural tracking
    @Getter
    private final String variableName;
    @Getter
    private final JavaType.@Nullable Variable variable;
    @Getter
    private final JavaType.@Nullable Method methodReference;

    // Context
    private final @Nullable Cursor location;
    private final @Nullable Cursor source;

    // Taint classification
    @Getter
    private final Set<TaintType> taintTypes;

    /**
     * Takes the name from the variable. The taint set is copied, so later changes to the caller's
     * set do not reach this value.
     */
    public TaintedValue(JavaType.Variable variable,
                        @Nullable Cursor location,
                        @Nullable Cursor source,
                        Set<TaintType> taintTypes) {
        this.variable = variable;
        this.variableName = variable.getName();
        this.methodReference = null;
        this.location = location;
        this.source = source;
        this.taintTypes = new HashSet<>(taintTypes);
    }

    /**
     * Leaves variable null, so isField, matches and matchesRelaxed are always false for values
     * built this way.
     */
    public TaintedValue(String variableName,
                        Cursor location,
                        Cursor source,
                        Set<TaintType> taintTypes) {
        this.variableName = variableName;
        this.variable = null;
        this.methodReference = null;
        this.location = location;
        this.source = source;
        this.taintTypes = new HashSet<>(taintTypes);
    }

    public TaintedValue(String variableName,
                        Cursor location,
                        Cursor source) {
        // Defaults the classification to UNTRUSTED alone.
        this(variableName, location, source, Collections.singleton(StandardTaintType.UNTRUSTED));
    }

    public TaintedValue(JavaType.Variable variable,
                        JavaType.Method methodReference,
                        @Nullable Cursor location,
                        @Nullable Cursor source,
                        Set<TaintType> taintTypes) {
        this.variable = variable;
        this.variableName = variable.getName();
        this.methodReference = methodReference;
        this.location = location;
        this.source = source;
        this.taintTypes = new HashSet<>(taintTypes);
    }

    /**
     * Legacy constructor that accepts Trees and converts to Cursors.
     * @deprecated Use {@link #TaintedValue(JavaType.Variable, Cursor, Cursor, Set)} instead
     */
    @Deprecated
    public TaintedValue(JavaType.Variable variable,
                        @Nullable Tree variableTree,
                        @Nullable Tree taintSource,
                        Set<TaintType> taintTypes) {
        // Each non-null tree is wrapped in a cursor with no parent, so getSubjectCursor and
        // getLocationCursor give no ancestors. A null tree gives a null cursor.
        this(variable,
                variableTree != null ? new Cursor(null, variableTree) : null,
                taintSource != null ? new Cursor(null, taintSource) : null,
                taintTypes);
    }

    /**
     * Legacy constructor that accepts Trees and converts to Cursors.
     * @deprecated Use {@link #TaintedValue(String, Cursor, Cursor, Set)} instead
     */
    @Deprecated
    public TaintedValue(String variableName,
                        Tree variableTree,
                        Tree taintSource,
                        Set<TaintType> taintTypes) {
        // Wraps both trees in parentless cursors without a null check.
        this(variableName,
                new Cursor(null, variableTree),
                new Cursor(null, taintSource),
                taintTypes);
    }

    /**
     * Legacy constructor that accepts Trees and converts to Cursors.
     * @deprecated Use {@link #TaintedValue(String, Cursor, Cursor)} instead
     */
    @Deprecated
    public TaintedValue(String variableName,
                        Tree variableTree,
                        Tree taintSource) {
        this(variableName, variableTree, taintSource, Collections.singleton(StandardTaintType.UNTRUSTED));
    }

    /**
     * Legacy constructor that accepts Trees and converts to Cursors.
     * @deprecated Use {@link #TaintedValue(JavaType.Variable, JavaType.Method, Cursor, Cursor, Set)} instead
     */
    @Deprecated
    public TaintedValue(JavaType.Variable variable,
                        JavaType.Method methodReference,
                        @Nullable Tree variableTree,
                        @Nullable Tree taintSource,
                        Set<TaintType> taintTypes) {
        this(variable,
                methodReference,
                variableTree != null ? new Cursor(null, variableTree) : null,
                taintSource != null ? new Cursor(null, taintSource) : null,
                taintTypes);
    }

    public boolean isField() {
        // Only a variable whose owner is a fully qualified type counts as a field. Name-only
        // values are never fields.
        return variable != null && variable.getOwner() instanceof JavaType.FullyQualified;
    }

    public boolean isMethodReference() {
        return methodReference != null;
    }

    /**
     * Checks in order: identity, then name, then for fields the owner's fully qualified name. A
     * non-field with the same name matches whatever its owner is.
     */
    public boolean matches(JavaType.@Nullable Variable other) {
        if (this.variable == null || other == null) {
            return false;
        }

        if (this.variable == other) {
            return true;
        }

        if (!this.variableName.equals(other.getName())) {
            return false;
        }

        // For fields, compare owners
        if (this.isField()) {
            JavaType thisOwner = this.variable.getOwner();
            JavaType otherOwner = other.getOwner();

            if (thisOwner instanceof JavaType.FullyQualified && otherOwner instanceof JavaType.FullyQualified) {
                String thisOwnerFqn = ((JavaType.FullyQualified) thisOwner).getFullyQualifiedName();
                // Owners are compared by fully qualified name, not by type identity.
                return TypeUtils.isOfClassType(otherOwner, thisOwnerFqn);
            }

            return false;
        }

        return true;
    }

    /**
     * Same result as matches, with an early name-only accept for non-fields. A null on either side
     * is always false.
     */
    public boolean matchesRelaxed(JavaType.@Nullable Variable other) {
        if (this.variable == null || other == null) {
            return false;
        }

        // For locals and parameters (non-fields), match by name only
        if (!isField() && this.variableName.equals(other.getName())) {
            return true;
        }

        return matches(other);
    }

    /**
     * Creates a new TaintedValue with filtered taint types.
     * Useful for sanitizer operations and type transformations.
     */
    public TaintedValue withFilteredTypes(Set<TaintType> retainedTypes) {
        // Filters a copy, so this value's own set stays unchanged. Disjoint or empty retained
        // types give an empty set, not null.
        Set<TaintType> filteredTypes = new HashSet<>(taintTypes);
        filteredTypes.retainAll(retainedTypes);

        // Rebuilds with the same identity fields as this value, so the result equals this one
        // under equals and hashCode.
        if (methodReference != null && variable != null) {
            return new TaintedValue(variable, methodReference, location, source, filteredTypes);
        } else if (variable != null) {
            return new TaintedValue(variable, location, source, filteredTypes);
        } else {
            return new TaintedValue(variableName, location, source, filteredTypes);
        }
    }

    /**
     * The location in the code where this taint is being used (where it's not allowed)
     */
    @Override
    public @Nullable Tree getSubject() {
        // The names cross over: getSubject reads the location cursor, and getLocation reads the
        // source cursor.
        return location != null ? location.getValue() : null;
    }

    /**
     * The location in the code where this taint originated (where it's considered tainted)
     */
    @Override
    public @Nullable Tree getLocation() {
        return source != null ? source.getValue() : null;
    }

    /**
     * Returns the cursor for the location in the code where this taint is being used (where it's not allowed)
     */
    public @Nullable Cursor getSubjectCursor() {
        return location;
    }

    /**
     * Returns the cursor for the location in the code where this taint originated (where it's considered tainted)
     */
    public @Nullable Cursor getLocationCursor() {
        return source;
    }

    /**
     * Equality uses only variableName, variable and methodReference. Cursors and taint types are
     * ignored, so two values that differ only in taint types are equal and collapse in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaintedValue that = (TaintedValue) o;

        if (!variableName.equals(that.variableName)) {
            return false;
        }

        if (variable != null && that.variable != null) {
            // Compare variables by their string representation
            if (!variable.toString().equals(that.variable.toString())) {
                return false;
            }
        } else if (variable != null || that.variable != null) {
            return false;
        }

        if (methodReference != null && that.methodReference != null) {
            return methodReference.toString().equals(that.methodReference.toString());
        } else {
            //noinspection RedundantConditionalExpression
            return methodReference == null && that.methodReference == null ? true : false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, rendered the same way. A null field is skipped
        // rather than mixed in as zero.
        int result = variableName.hashCode();
        if (variable != null) {
            result = 31 * result + variable.toString().hashCode();
        }
        if (methodReference != null) {
            result = 31 * result + methodReference.toString().hashCode();
        }
        return result;
    }
}
