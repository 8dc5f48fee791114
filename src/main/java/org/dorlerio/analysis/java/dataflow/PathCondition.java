package org.dorlerio.analysis.java.dataflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * Represents a conjunction of conditions that hold at a program point.
 * Variable identity is tracked via {@link JavaType.Variable} symbols.
 */
public class PathCondition {
    /**
     * A single condition on a program path. The referenced set is
     * precomputed once at construction so {@link PathCondition#withConstraint}
     * and {@link PathCondition#getConstraintsForVariable} never re-walk the
     * tree. References are stored as {@link JavaType.Variable} symbols, not
     * names.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Constraint {
        /**
         * Constraint equality covers condition, polarity and the referenced variables. Duplicate
         * detection, merge and PathCondition equality all depend on it.
         */
        Tree condition;          // The condition (binary expr, unary expr, etc.)
        boolean mustBeTrue;      // If true: condition holds, if false: !condition holds
        Set<JavaType.Variable> referencedVariables;

        @Override
        public String toString() {
            return (mustBeTrue ? "" : "¬") + "(" + condition + ")";
        }
    }

    /**
     * Never changed after construction. The cached index, feasibility and hash below are only
     * valid because of this.
     */
    private final List<Constraint> constraints;
    // Built lazily by getConstraintsForVariable so withConstraint stays
    // allocation-light.
    private @Nullable Map<JavaType.Variable, Set<Constraint>> variableConstraints;
    /**
     * Boxed so that null means "not computed yet" and a computed false can still be cached.
     */
    private @Nullable Boolean feasible;
    private @Nullable Integer hash;

    public PathCondition() {
        this.constraints = new ArrayList<>();
    }

    private PathCondition(List<Constraint> constraints) {
        this.constraints = new ArrayList<>(constraints);
    }

    /**
     * Add a new constraint to the path condition.
     *
     * @param condition The condition (boolean expression)
     * @param mustBeTrue If true, condition holds; if false, ¬condition holds
     * @return New path condition with added constraint
     */
    public PathCondition withConstraint(Tree condition, boolean mustBeTrue) {
        // The referenced variables are extracted once, when the constraint is created.
        Set<JavaType.Variable> vars = extractVariables(condition);
        Constraint constraint = new Constraint(condition, mustBeTrue, vars);

        // Avoid duplicate constraints
        if (constraints.contains(constraint)) {
            // Returns the same instance, so its caches survive. Because duplicates are never
            // added, every constraint list stays free of repeats.
            return this;
        }

        List<Constraint> newConstraints = new ArrayList<>(constraints);
        newConstraints.add(constraint);
        return new PathCondition(newConstraints);
    }

    /**
     * Check if this path condition is feasible.
     * A path is infeasible if it contains contradictory constraints.
     */
    public boolean isFeasible() {
        Boolean cached = feasible;
        if (cached == null) {
            cached = computeFeasible();
            feasible = cached;
        }
        return cached;
    }

    private boolean computeFeasible() {
        // Check for direct contradictions: c and ¬c
        Map<Tree, Set<Boolean>> conditionValues = new HashMap<>();

        for (Constraint constraint : constraints) {
            // Conditions are compared as they are. A contradiction is found only when the same
            // condition tree appears with both polarities, for example "x != null" and ¬"x !=
            // null".
            Tree normalized = normalizeCondition(constraint.getCondition());
            Set<Boolean> values = conditionValues.computeIfAbsent(
                    normalized, k -> new HashSet<>());

            values.add(constraint.isMustBeTrue());

            // If we have both true and false for same condition → infeasible
            if (values.size() > 1) {
                return false;
            }
        }

        return !hasContradictoryConstraints();
    }

    /**
     * Get all constraints that involve a specific variable.
     */
    public Set<Constraint> getConstraintsForVariable(JavaType.Variable variable) {
        return variableConstraints().getOrDefault(variable, Collections.emptySet());
    }

    /**
     * Built on first use from the fixed constraint list, then reused on every later call.
     */
    private Map<JavaType.Variable, Set<Constraint>> variableConstraints() {
        Map<JavaType.Variable, Set<Constraint>> index = variableConstraints;
        if (index == null) {
            index = new HashMap<>();
            for (Constraint constraint : constraints) {
                for (JavaType.Variable var : constraint.getReferencedVariables()) {
                    index.computeIfAbsent(var, k -> new HashSet<>()).add(constraint);
                }
            }
            variableConstraints = index;
        }
        return index;
    }

    /**
     * Merge two path conditions (for control flow joins).
     * Only includes constraints that appear in both paths.
     */
    public PathCondition merge(PathCondition other) {
        // Keeps the constraints present on both paths, in this path's order. Merging with an empty
        // condition gives ⊤. Caches are not carried over.
        List<Constraint> commonConstraints = new ArrayList<>();

        for (Constraint constraint : constraints) {
            if (other.constraints.contains(constraint)) {
                commonConstraints.add(constraint);
            }
        }

        return new PathCondition(commonConstraints);
    }

    /**
     * Check if a constraint implies non-nullity for a variable.
     */
    public boolean isDefinitelyNonNull(JavaType.Variable variable) {
        // Check if any constraint implies variable != null
        for (Constraint constraint : getConstraintsForVariable(variable)) {
            // A constraint is recognised only when it is "==" or "!=" against a null literal with
            // a bare identifier on the other side. "a.b != null" is not recognised.
            if (isNullCheck(constraint.getCondition()) &&
                    impliesNonNull(constraint.getCondition(), constraint.isMustBeTrue(), variable)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDefinitelyNull(JavaType.Variable variable) {
        // Check if any constraint implies variable == null
        for (Constraint constraint : getConstraintsForVariable(variable)) {
            if (isNullCheck(constraint.getCondition()) &&
                    impliesNull(constraint.getCondition(), constraint.isMustBeTrue(), variable)) {
                return true;
            }
        }
        return false;
    }

    public List<Constraint> getConstraints() {
        return Collections.unmodifiableList(constraints);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof PathCondition)) return false;
        PathCondition that = (PathCondition) o;

        // Path conditions are equal if they have the same constraints
        // (ignoring order)
        if (hashCode() != that.hashCode()) {
            return false;
        }
        if (constraints.size() != that.constraints.size()) {
            return false;
        }
        // Both lists are free of duplicates, so equal size plus containsAll means the two sets of
        // constraints are equal.
        return constraints.containsAll(that.constraints);
    }

    @Override
    public int hashCode() {
        Integer cached = hash;
        if (cached == null) {
            int h = 0;
            for (Constraint c : constraints) {
                h += c.hashCode();
            }
            cached = h;
            hash = cached;
        }
        return cached;
    }

    @Override
    public String toString() {
        if (constraints.isEmpty()) {
            return "⊤"; // Top - no constraints
        }
        return constraints.stream()
                .map(Constraint::toString)
                .reduce((a, b) -> a + " ∧ " + b)
                .orElse("");
    }

    private Set<JavaType.Variable> extractVariables(Tree condition) {
        Set<JavaType.Variable> vars = new HashSet<>();
        // Collects the symbol of every identifier, including the target and name of a field
        // access. "a.b != null" yields both a and b. Method-name identifiers carry no variable
        // symbol and are skipped.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Integer unused) {
                // Use the identifier's type when it is a variable symbol,
                // otherwise fall back to its field type.
                if (id.getType() instanceof JavaType.Variable) {
                    vars.add((JavaType.Variable) id.getType());
                } else if (id.getFieldType() != null) {
                    vars.add(id.getFieldType());
                }
                return id;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                if (fieldAccess.getType() instanceof JavaType.Variable) {
                    vars.add((JavaType.Variable) fieldAccess.getType());
                } else if (fieldAccess.getName().getFieldType() != null) {
                    vars.add(fieldAccess.getName().getFieldType());
                }
                return super.visitFieldAccess(fieldAccess, unused);
            }
        }.visitNonNull(condition, 0, new Cursor(null, condition));
        return vars;
    }

    private Tree normalizeCondition(Tree condition) {
        // Conditions are currently compared as-is
        return condition;
    }

    private boolean hasContradictoryConstraints() {
        // Only direct contradictions (c and ¬c) are detected for now
        return false;
    }

    private boolean isNullCheck(Tree condition) {
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            if (binary.getOperator() == J.Binary.Type.Equal ||
                    binary.getOperator() == J.Binary.Type.NotEqual) {
                return isNullLiteral(binary.getLeft()) || isNullLiteral(binary.getRight());
            }
        }
        return false;
    }

    private boolean impliesNonNull(Tree condition, boolean mustBeTrue, JavaType.Variable variable) {
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            JavaType.Variable checkedVar = extractVariableFromNullCheck(binary);
            if (checkedVar != null && checkedVar.equals(variable)) {
                // variable != null is true → variable is non-null
                if (binary.getOperator() == J.Binary.Type.NotEqual) {
                    // "x != null" holding gives non-null; ¬"x != null" does not.
                    return mustBeTrue;
                }
                // variable == null is false → variable is non-null
                if (binary.getOperator() == J.Binary.Type.Equal) {
                    return !mustBeTrue;
                }
            }
        }
        return false;
    }

    private boolean impliesNull(Tree condition, boolean mustBeTrue, JavaType.Variable variable) {
        if (condition instanceof J.Binary) {
            J.Binary binary = (J.Binary) condition;
            JavaType.Variable checkedVar = extractVariableFromNullCheck(binary);
            // Written as variable.equals(...) so that a null checkedVar simply fails the
            // comparison.
            if (variable.equals(checkedVar)) {
                // variable == null, mustBeTrue = true -> variable is null
                if (binary.getOperator() == J.Binary.Type.Equal) {
                    return mustBeTrue;
                }
                // variable != null, mustBeTrue = false -> variable is null
                if (binary.getOperator() == J.Binary.Type.NotEqual) {
                    return !mustBeTrue;
                }
            }
        }
        return false;
    }

    private boolean isNullLiteral(Tree tree) {
        return tree instanceof J.Literal &&
                ((J.Literal) tree).getValue() == null;
    }

    /**
     * The null literal may be on either side, so "x == null" and "null == x" give the same symbol.
     */
    private JavaType.@Nullable Variable extractVariableFromNullCheck(J.Binary binary) {
        if (isNullLiteral(binary.getRight()) && binary.getLeft() instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) binary.getLeft();
            if (id.getType() instanceof JavaType.Variable) {
                return (JavaType.Variable) id.getType();
            }
            if (id.getFieldType() != null) {
                return id.getFieldType();
            }
        } else if (isNullLiteral(binary.getLeft()) && binary.getRight() instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) binary.getRight();
            if (id.getType() instanceof JavaType.Variable) {
                return (JavaType.Variable) id.getType();
            }
            if (id.getFieldType() != null) {
                return id.getFieldType();
            }
        }
        return null;
    }


}
