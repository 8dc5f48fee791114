package org.dorlerio.analysis.java.controlflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;

/**
 * The control flow graph of a Java method body, lambda or initializer block. It also knows the
 * cursor of every tree mapped into its blocks, and of every tree inside those.
 */
public class JControlFlowGraph implements ControlFlowGraph {
    /**
     * The method declaration, lambda or block the graph was built for.
     */
    @Getter
    private final J owner;
    @Getter
    private final Scope scope;
    private final List<BasicBlock> blocks;
    private final List<ControlFlowEdge> edges;
    private final Map<BasicBlock, List<ControlFlowEdge>> incoming = new IdentityHashMap<>();
    private final Map<BasicBlock, Set<BasicBlock>> successors = new IdentityHashMap<>();
    /**
     * Mapped trees in the order they were mapped, then trees found inside them.
     */
    private final Map<Tree, Cursor> cursors;
    private final List<Tree> mapped;

    private JControlFlowGraph(Builder builder) {
        this.owner = builder.owner;
        this.scope = builder.scope;
        this.blocks = Collections.unmodifiableList(new ArrayList<>(builder.blocks));
        this.edges = Collections.unmodifiableList(new ArrayList<>(builder.edges));
        this.cursors = new IdentityHashMap<>(builder.cursors);
        this.mapped = new ArrayList<>(builder.mapped);
        for (ControlFlowEdge edge : edges) {
            incoming.computeIfAbsent(edge.getTarget(), b -> new ArrayList<>()).add(edge);
            successors.computeIfAbsent(edge.getSource(), b -> new LinkedHashSet<>()).add(edge.getTarget());
        }
    }

    @Override
    public List<BasicBlock> getAllBlocks() {
        return blocks;
    }

    @Override
    public @Nullable BasicBlock getEntryBlock() {
        return blocks.isEmpty() ? null : blocks.get(0);
    }

    @Override
    public List<ControlFlowEdge> getEdges() {
        return edges;
    }

    @Override
    public List<ControlFlowEdge> getIncomingEdges(BasicBlock block) {
        return incoming.getOrDefault(block, Collections.emptyList());
    }

    @Override
    public Set<BasicBlock> getSuccessors(BasicBlock block) {
        return successors.getOrDefault(block, Collections.emptySet());
    }

    /**
     * The cursor of a tree of this graph: the one it was mapped with, or, for a tree inside a
     * mapped one, the path down to it from there. Null for a tree outside the graph.
     */
    public synchronized @Nullable Cursor getCursor(Tree tree) {
        Cursor cursor = cursors.get(tree);
        if (cursor != null) {
            return cursor;
        }
        for (Tree root : mapped) {
            Cursor rootCursor = cursors.get(root);
            Cursor found = find(root, rootCursor, tree);
            if (found != null) {
                cursors.put(tree, found);
                return found;
            }
        }
        return null;
    }

    private static @Nullable Cursor find(Tree root, Cursor rootCursor, Tree target) {
        Cursor[] found = new Cursor[1];
        JavaIsoVisitor<Integer> finder = new JavaIsoVisitor<Integer>() {
            @Override
            public @Nullable J visit(@Nullable Tree tree, Integer p) {
                return found[0] != null ? (J) tree : super.visit(tree, p);
            }

            @Override
            public J preVisit(J tree, Integer p) {
                if (tree == target) {
                    found[0] = getCursor();
                }
                return tree;
            }
        };
        Cursor parent = rootCursor.getParent();
        finder.visit(root, 0, parent != null ? parent : new Cursor(null, Cursor.ROOT_VALUE));
        return found[0];
    }

    /**
     * Collects the blocks, edges and mapped trees of a graph while it is built.
     */
    public static class Builder {
        private final J owner;
        private final Scope scope;
        private final List<BasicBlock> blocks = new ArrayList<>();
        private final List<ControlFlowEdge> edges = new ArrayList<>();
        private final Map<Tree, Cursor> cursors = new IdentityHashMap<>();
        private final List<Tree> mapped = new ArrayList<>();

        public Builder(J owner, Scope scope) {
            this.owner = owner;
            this.scope = scope;
        }

        /**
         * A new block; the first one created is the graph's entry.
         */
        public JavaBasicBlock createBlock(BasicBlock.BlockType type) {
            JavaBasicBlock block = new JavaBasicBlock(type);
            blocks.add(block);
            return block;
        }

        public void addEdge(JavaBasicBlock from, JavaBasicBlock to, ControlFlowEdge.EdgeType type) {
            addEdge(from, to, type, null);
        }

        public void addEdge(JavaBasicBlock from, JavaBasicBlock to, ControlFlowEdge.EdgeType type,
                            @Nullable Tree condition) {
            edges.add(new ControlFlowEdge(from, to, type, condition));
        }

        /**
         * Puts a tree at the end of a block and keeps its cursor. A tree is mapped once: the
         * first block it is mapped to keeps it.
         */
        public void mapNodeToBlock(J node, JavaBasicBlock block, Cursor cursor) {
            if (cursors.putIfAbsent(node, cursor) == null) {
                mapped.add(node);
                block.addStatement(node);
            }
        }

        /**
         * The edges added so far.
         */
        public List<ControlFlowEdge> getEdges() {
            return edges;
        }

        public JControlFlowGraph build() {
            return new JControlFlowGraph(this);
        }
    }
}
