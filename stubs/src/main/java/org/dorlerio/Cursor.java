/*
 * Stand-in for the host framework: the chain of values from the root down to the visited node.
 */
package org.dorlerio;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class Cursor {
    public static final String ROOT_VALUE = "root";

    private final @Nullable Cursor parent;
    private final Object value;
    private @Nullable Map<String, Object> messages;

    public Cursor(@Nullable Cursor parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    public @Nullable Cursor getParent() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    /**
     * The nearest ancestor whose value is a tree, skipping padding and other values.
     */
    public Cursor getParentTreeCursor() {
        for (Cursor c = parent; c != null; c = c.parent) {
            if (c.value instanceof Tree) {
                return c;
            }
        }
        throw new IllegalStateException("No tree encloses " + value);
    }

    /**
     * The first value, from this cursor up, that is an instance of the given type.
     */
    public <T> @Nullable T firstEnclosing(Class<T> type) {
        for (Cursor c = this; c != null; c = c.parent) {
            if (type.isInstance(c.value)) {
                return type.cast(c.value);
            }
        }
        return null;
    }

    public <T> T firstEnclosingOrThrow(Class<T> type) {
        T found = firstEnclosing(type);
        if (found == null) {
            throw new IllegalStateException("Expected to find a " + type.getSimpleName() + " above " + value);
        }
        return found;
    }

    /**
     * The nearest ancestor cursor whose value the predicate accepts.
     */
    public Cursor dropParentUntil(Predicate<Object> valuePredicate) {
        for (Cursor c = parent; c != null; c = c.parent) {
            if (valuePredicate.test(c.value)) {
                return c;
            }
        }
        throw new IllegalStateException("No ancestor of " + value + " matches");
    }

    public void putMessage(String key, Object message) {
        if (messages == null) {
            messages = new HashMap<>();
        }
        messages.put(key, message);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMessage(String key) {
        return messages == null ? null : (T) messages.get(key);
    }

    @Override
    public String toString() {
        return "Cursor{" + value + "}";
    }
}
