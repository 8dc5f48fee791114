/*
 * Works in two passes over the trees mapped into the graph's blocks. A visitor first gathers the
 * names of raw collection locals and every add call made on a plain name. Then each add on one of
 * those names records the type of its last argument. Only names whose recorded set holds exactly
 * one known type reach the result.
 */
package org.dorlerio.analysis.java.dataflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;

/**
 * Infers the element type of each raw collection local of a method from what is passed to its
 * {@code add(..)} calls: the name of the local maps to the fully qualified name of the one type
 * added to it. A local whose added values differ in type, or have an unknown type, is left out.
 */
public class InferElementTypes implements ControlFlowAnalysis<Map<String, String>> {

    @Override
    public Map<String, String> analyze(Cursor cursor, ControlFlowGraph cfg) {
        Set<String> rawLocals = new HashSet<>();
        // Identity set: a mapped tree can contain another mapped tree, such as a condition inside
        // its statement, so the visitor may meet one invocation more than once; each call is still
        // counted once.
        Set<J.MethodInvocation> adds = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BasicBlock block : cfg.getAllBlocks()) {
            for (Tree tree : block.getStatements()) {
                new JavaIsoVisitor<Integer>() {
                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations declarations, Integer p) {
                        // The type must be written as a plain identifier and be a class type
                        // assignable to Iterable; every variable of the declaration is recorded,
                        // e.g. both a and b in List a, b;.
                        if (declarations.getTypeExpression() instanceof J.Identifier
                                && declarations.getType() instanceof JavaType.Class
                                && TypeUtils.isAssignableTo("java.lang.Iterable", declarations.getType())) {
                            for (J.VariableDeclarations.NamedVariable variable : declarations.getVariables()) {
                                rawLocals.add(variable.getSimpleName());
                            }
                        }
                        // Calling super keeps the walk going into nested trees, such as
                        // declarations inside a lambda.
                        return super.visitVariableDeclarations(declarations, p);
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
                        // Only calls whose receiver is a bare name are kept, which is what lets
                        // the later cast to J.Identifier go unchecked.
                        if ("add".equals(method.getSimpleName()) && method.getSelect() instanceof J.Identifier) {
                            adds.add(method);
                        }
                        return super.visitMethodInvocation(method, p);
                    }
                }.visit(tree, 0);
            }
        }
        Map<String, Set<String>> added = new HashMap<>();
        for (J.MethodInvocation add : adds) {
            String target = ((J.Identifier) add.getSelect()).getSimpleName();
            if (rawLocals.contains(target)) {
                List<Expression> arguments = add.getArguments();
                // The last argument is taken, so for add(0, x) the element is x, not the index.
                added.computeIfAbsent(target, t -> new HashSet<>())
                        .add(elementType(arguments.get(arguments.size() - 1).getType()));
            }
        }
        Map<String, String> inferred = new HashMap<>();
        added.forEach((name, types) -> {
            // Example: adds of an int and an Integer both give java.lang.Integer, leaving one
            // type; adds of a String and an int leave two, and the name is dropped; a single
            // unknown type (null) drops it too.
            if (types.size() == 1 && !types.contains(null)) {
                inferred.put(name, types.iterator().next());
            }
        });
        return inferred;
    }

    private static @Nullable String elementType(@Nullable JavaType type) {
        // String is checked first because it is a primitive constant here, and the switch below
        // would give it null.
        if (type == JavaType.Primitive.String) {
            return "java.lang.String";
        } else if (type instanceof JavaType.Primitive) {
            switch ((JavaType.Primitive) type) {
                case Boolean:
                    return "java.lang.Boolean";
                case Byte:
                    return "java.lang.Byte";
                case Char:
                    return "java.lang.Character";
                case Double:
                    return "java.lang.Double";
                case Float:
                    return "java.lang.Float";
                case Int:
                    return "java.lang.Integer";
                case Long:
                    return "java.lang.Long";
                case Short:
                    return "java.lang.Short";
                // Any other primitive constant gives null, which drops the local from the result.
                default:
                    return null;
            }
        }
        // Anything that cannot be turned into a fully qualified type gives null.
        JavaType.FullyQualified fullyQualified = TypeUtils.asFullyQualified(type);
        return fullyQualified == null ? null : fullyQualified.getFullyQualifiedName();
    }
}
