package org.dorlerio.analysis.java.taint.external;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;

/**
 * Represents a typed access path for data flow analysis.
 * <p>
 * The structure of a path is validated when it is parsed.
 * <p>
 * Examples of valid access paths:
 * <pre>
 * Argument[0].SyntheticField[content]
 * Argument[this].Field[fieldName]
 * Argument[0..1].ArrayElement.Field[value]
 * </pre>
 */
@Value
@NonFinal
@EqualsAndHashCode
public abstract class AccessPath {

    /**
     * Parse a string access path into a typed structure.
     * All validation occurs here.
     *
     * @param path the string access path to parse
     * @return the typed access path
     * @throws IllegalArgumentException if the path format is invalid
     */
    public static AccessPath parse(String path) {
        // Try to parse ReturnValue first
        if ("ReturnValue".equals(path)) {
            // Exact match only: a suffix such as "ReturnValue.Field[x]" is not accepted and falls
            // through to the exception.
            return new ReturnValue();
        }

        // Try to parse Argument[N] or Argument[this]
        Pattern argPattern = Pattern.compile("^Argument\\[(this|[-\\d]+(?:\\.\\.\\d+)?)](.*)$");
        Matcher argMatcher = argPattern.matcher(path);

        if (argMatcher.matches()) {
            String indexSpec = argMatcher.group(1);
            String remainder = argMatcher.group(2);

            Argument arg;
            if ("this".equals(indexSpec)) {
                // -1 marks the receiver, so "Argument[-1]" and "Argument[this]" parse to equal
                // objects.
                arg = new Argument(-1);  // -1 represents 'this'
            } else if (indexSpec.contains("..")) {
                String[] parts = indexSpec.split("\\.\\.");
                // A group that fits the pattern but is not a valid int, such as "1-" or an
                // overflowing number, throws NumberFormatException. That is an
                // IllegalArgumentException, so the documented contract still holds.
                int start = Integer.parseInt(parts[0]);
                int end = Integer.parseInt(parts[1]);
                // For example, "Argument[0..1]" gives index 0 and endIndex 1.
                arg = new Argument(start, end);
            } else {
                int index = Integer.parseInt(indexSpec);
                arg = new Argument(index);
            }

            return parseRemainder(arg, remainder);
        }

        throw new IllegalArgumentException("Unable to parse access path: " + path);
    }

    /**
     * Each step wraps the path built so far. For example, "Argument[0].ArrayElement.Field[value]"
     * becomes Field(ArrayElement(Argument(0)), "value"). An empty remainder ends the recursion.
     */
    private static AccessPath parseRemainder(AccessPath base, String remainder) {
        if (remainder.isEmpty()) {
            return base;
        }

        // Check for specific type matches first (before generic patterns)
        if (remainder.startsWith(".ArrayElement")) {
            String rest = remainder.substring(".ArrayElement".length());
            return parseRemainder(new ArrayElement(base), rest);
        }

        if (remainder.startsWith(".MapKey")) {
            String rest = remainder.substring(".MapKey".length());
            return parseRemainder(new MapKey(base), rest);
        }

        if (remainder.startsWith(".MapValue")) {
            String rest = remainder.substring(".MapValue".length());
            return parseRemainder(new MapValue(base), rest);
        }

        if (remainder.startsWith(".Element")) {
            String rest = remainder.substring(".Element".length());
            return parseRemainder(new CollectionElement(base), rest);
        }

        // Try to match .Field[name]
        Pattern fieldPattern = Pattern.compile("^\\.Field\\[([^]]+)](.*)$");
        Matcher fieldMatcher = fieldPattern.matcher(remainder);
        if (fieldMatcher.matches()) {
            String fieldName = fieldMatcher.group(1);
            String rest = fieldMatcher.group(2);
            return parseRemainder(new Field(base, fieldName), rest);
        }

        // Try to match .SyntheticField[name]
        Pattern syntheticFieldPattern = Pattern.compile("^\\.SyntheticField\\[([^]]+)](.*)$");
        Matcher syntheticMatcher = syntheticFieldPattern.matcher(remainder);
        if (syntheticMatcher.matches()) {
            String fieldName = syntheticMatcher.group(1);
            String rest = syntheticMatcher.group(2);
            return parseRemainder(new SyntheticField(base, fieldName), rest);
        }

        throw new IllegalArgumentException("Unable to parse remainder: " + remainder);
    }

    /**
     * Convert this access path back to its string representation.
     *
     * @return the string representation of this access path
     */
    @Override
    public abstract String toString();

    /**
     * Accept a visitor to process this access path.
     *
     * @param visitor the visitor to accept
     * @param <T> the return type of the visitor
     * @return the result of visiting this path
     */
    public abstract <T> T accept(AccessPathVisitor<T> visitor);

    /**
     * Represents a reference to a method argument.
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class Argument extends AccessPath {
        /**
         * The receiver is index -1 with no endIndex. A range keeps its start here and its end in
         * endIndex.
         */
        int index;  // -1 represents 'this', >= 0 represents actual argument
        @Nullable Integer endIndex;  // For ranges

        public Argument(int index) {
            this.index = index;
            this.endIndex = null;
        }

        public Argument(int startIndex, int endIndex) {
            this.index = startIndex;
            this.endIndex = endIndex;
        }

        public boolean isReceiver() {
            // A range that starts at -1 is not the receiver.
            return index == -1 && endIndex == null;
        }

        public boolean isRange() {
            return endIndex != null;
        }

        @Override
        public String toString() {
            // A range prints as "start..end", which matches the range form parse accepts.
            if (endIndex != null) {
                return "Argument[" + index + ".." + endIndex + "]";
            }
            return "Argument[" + index + "]";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitArgument(this);
        }
    }

    /**
     * Represents a return value.
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class ReturnValue extends AccessPath {
        @Override
        public String toString() {
            return "ReturnValue";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitReturnValue(this);
        }
    }

    /**
     * Represents a field access (e.g., .Field[name]).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class Field extends AccessPath {
        AccessPath base;
        String fieldName;

        @Override
        public String toString() {
            return base.toString() + ".Field[" + fieldName + "]";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitField(this);
        }
    }

    /**
     * Represents a synthetic field access (e.g., .SyntheticField[name]).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class SyntheticField extends AccessPath {
        AccessPath base;
        String syntheticFieldName;

        @Override
        public String toString() {
            return base.toString() + ".SyntheticField[" + syntheticFieldName + "]";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitSyntheticField(this);
        }
    }

    /**
     * Represents an array element access (e.g., .ArrayElement).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class ArrayElement extends AccessPath {
        AccessPath base;

        @Override
        public String toString() {
            return base.toString() + ".ArrayElement";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitArrayElement(this);
        }
    }

    /**
     * Represents a collection element access (e.g., .Element).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class CollectionElement extends AccessPath {
        AccessPath base;

        @Override
        public String toString() {
            return base.toString() + ".Element";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitCollectionElement(this);
        }
    }

    /**
     * Represents a map key access (e.g., .MapKey).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class MapKey extends AccessPath {
        AccessPath base;

        @Override
        public String toString() {
            return base.toString() + ".MapKey";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitMapKey(this);
        }
    }

    /**
     * Represents a map value access (e.g., .MapValue).
     */
    @Value
    @NonFinal
    @EqualsAndHashCode(callSuper = true)
    public static class MapValue extends AccessPath {
        AccessPath base;

        @Override
        public String toString() {
            return base.toString() + ".MapValue";
        }

        @Override
        public <T> T accept(AccessPathVisitor<T> visitor) {
            return visitor.visitMapValue(this);
        }
    }

    /**
     * Visitor interface for processing access paths.
     *
     * @param <T> the return type of the visitor
     */
    public interface AccessPathVisitor<T> {
        /**
         * There is one method per concrete path type. Adding a subclass means adding a method here
         * and to every implementation.
         */
        T visitArgument(Argument path);
        T visitReturnValue(ReturnValue path);
        T visitField(Field path);
        T visitSyntheticField(SyntheticField path);
        T visitArrayElement(ArrayElement path);
        T visitCollectionElement(CollectionElement path);
        T visitMapKey(MapKey path);
        T visitMapValue(MapValue path);
    }
}
