/*
 * Stand-in for the host framework: what every node of the Java tree shares.
 *
 * A node keeps its children in slots and its own text in a layout: the layout lists, in source
 * order, the node's tokens (each with the whitespace and comments before it) and the slots of its
 * children. Printing the layout gives back the source; a child replaced in its slot prints its
 * new content.
 */
package org.dorlerio.java.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.SearchResult;

public abstract class JNode implements J, Cloneable {

    /**
     * A token of a node's own text, with the space before it.
     */
    public static final class Tok {
        final Space space;
        final String text;

        public Tok(Space space, String text) {
            this.space = space;
            this.text = text;
        }
    }

    /**
     * The place of a list of children in a layout, with the tokens after each element. A list
     * that grows takes {@code separator} between its new elements.
     */
    public static final class ListSlot {
        final int slot;
        final List<List<Tok>> after;
        final List<Tok> separator;

        public ListSlot(int slot, List<List<Tok>> after, List<Tok> separator) {
            this.slot = slot;
            this.after = after;
            this.separator = separator;
        }

        public int getSlot() {
            return slot;
        }
    }

    /**
     * What a node is made of: its prefix, its layout (tokens, slot numbers and list slots), its
     * children by slot (a node, a list of nodes or null) and its type.
     */
    public static final class Parts {
        final Space prefix;
        final List<Object> layout;
        final Object[] slots;
        final @Nullable JavaType type;

        public Parts(Space prefix, List<Object> layout, Object[] slots, @Nullable JavaType type) {
            this.prefix = prefix;
            this.layout = layout;
            this.slots = slots;
            this.type = type;
        }
    }

    private final UUID id = UUID.randomUUID();
    private Space prefix;
    private List<Marker> markers = Collections.emptyList();
    private final List<Object> layout;
    private Object[] slots;
    protected final @Nullable JavaType type;

    protected JNode(Parts parts) {
        this.prefix = parts.prefix;
        this.layout = parts.layout;
        this.slots = parts.slots;
        this.type = parts.type;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Space getPrefix() {
        return prefix;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <J2 extends J> J2 withPrefix(Space newPrefix) {
        if (newPrefix == prefix) {
            return (J2) this;
        }
        JNode copy = copy();
        copy.prefix = newPrefix;
        return (J2) copy;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends org.dorlerio.Tree> T withMarkers(List<Marker> newMarkers) {
        JNode copy = copy();
        copy.markers = Collections.unmodifiableList(new ArrayList<>(newMarkers));
        return (T) copy;
    }

    public @Nullable JavaType getType() {
        return type;
    }

    public CoordinateBuilder getCoordinates() {
        return new CoordinateBuilder(this);
    }

    @SuppressWarnings("unchecked")
    protected <T> T slot(int index) {
        return (T) slots[index];
    }

    @SuppressWarnings("unchecked")
    protected <T extends JNode> T withSlot(int index, @Nullable Object value) {
        if (slots[index] == value) {
            return (T) this;
        }
        JNode copy = copy();
        copy.slots[index] = value;
        return (T) copy;
    }

    private JNode copy() {
        try {
            JNode copy = (JNode) clone();
            copy.slots = slots.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands every space of this node's own tokens and every child to the given functions, in
     * source order, and gives back the node with the children they returned.
     */
    @SuppressWarnings("unchecked")
    public J mapChildren(UnaryOperator<@Nullable J> visitChild, Consumer<Space> visitSpace) {
        Object[] changed = null;
        for (Object item : layout) {
            if (item instanceof Tok) {
                visitSpace.accept(((Tok) item).space);
            } else if (item instanceof Integer) {
                int index = (Integer) item;
                J child = (J) slots[index];
                if (child != null) {
                    J visited = visitChild.apply(child);
                    if (visited != child) {
                        changed = changed == null ? slots.clone() : changed;
                        changed[index] = visited;
                    }
                }
            } else {
                ListSlot listSlot = (ListSlot) item;
                List<J> list = (List<J>) slots[listSlot.slot];
                List<J> visitedList = new ArrayList<>(list.size());
                boolean listChanged = false;
                for (int i = 0; i < list.size(); i++) {
                    J child = list.get(i);
                    J visited = visitChild.apply(child);
                    listChanged |= visited != child;
                    if (visited != null) {
                        visitedList.add(visited);
                    }
                    for (Tok tok : i < listSlot.after.size() ? listSlot.after.get(i) : Collections.<Tok>emptyList()) {
                        visitSpace.accept(tok.space);
                    }
                }
                if (listChanged) {
                    changed = changed == null ? slots.clone() : changed;
                    changed[listSlot.slot] = Collections.unmodifiableList(visitedList);
                }
            }
        }
        if (changed == null) {
            return this;
        }
        JNode copy = copy();
        copy.slots = changed;
        return copy;
    }

    /**
     * The children of this node in source order, lists flattened.
     */
    @SuppressWarnings("unchecked")
    public List<J> getChildren() {
        List<J> children = new ArrayList<>();
        for (Object item : layout) {
            if (item instanceof Integer && slots[(Integer) item] != null) {
                children.add((J) slots[(Integer) item]);
            } else if (item instanceof ListSlot) {
                children.addAll((List<J>) slots[((ListSlot) item).slot]);
            }
        }
        return children;
    }

    /**
     * The texts of this node's own tokens, in order.
     */
    public List<String> getTokenTexts() {
        List<String> texts = new ArrayList<>();
        for (Object item : layout) {
            if (item instanceof Tok) {
                texts.add(((Tok) item).text);
            } else if (item instanceof ListSlot) {
                for (List<Tok> toks : ((ListSlot) item).after) {
                    for (Tok tok : toks) {
                        texts.add(tok.text);
                    }
                }
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    public void print(StringBuilder out, boolean withPrefix) {
        if (withPrefix) {
            out.append(prefix);
        }
        for (Marker marker : markers) {
            if (marker instanceof SearchResult) {
                out.append(((SearchResult) marker).print());
            }
        }
        for (Object item : layout) {
            if (item instanceof Tok) {
                out.append(((Tok) item).space).append(((Tok) item).text);
            } else if (item instanceof Integer) {
                JNode child = (JNode) slots[(Integer) item];
                if (child != null) {
                    child.print(out, true);
                }
            } else {
                ListSlot listSlot = (ListSlot) item;
                List<J> list = (List<J>) slots[listSlot.slot];
                for (int i = 0; i < list.size(); i++) {
                    ((JNode) list.get(i)).print(out, true);
                    List<Tok> after;
                    if (i < list.size() - 1) {
                        after = i < listSlot.after.size() - 1 ? listSlot.after.get(i) : listSlot.separator;
                    } else {
                        after = list.size() == listSlot.after.size() ? listSlot.after.get(i) : Collections.emptyList();
                    }
                    for (Tok tok : after) {
                        out.append(tok.space).append(tok.text);
                    }
                }
            }
        }
    }

    @Override
    @Deprecated
    public String printTrimmed() {
        return toString().trim();
    }

    @Override
    public String printTrimmed(Cursor cursor) {
        return toString().trim();
    }

    /**
     * The node's source text, markers included, without the space before it.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        print(out, false);
        return out.toString();
    }
}
