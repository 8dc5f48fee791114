/*
 * Adds type arguments to raw local collection declarations, using element types worked out by a
 * per-method dataflow pass. For each method, visitMethodDeclaration runs
 * ControlFlowSupport.analyze with InferElementTypes. It stores the result, a map from variable
 * simple name to element type name, as a cursor message before descending.
 * visitVariableDeclarations then reads that message from the nearest enclosing method and rewrites
 * a matching declaration through a JavaTemplate. It keeps the original variable, and takes only
 * the new type expression and, for a no-argument raw `new`, the diamond initializer.
 */
package org.dorlerio.analysis.java.dataflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.JavaFileChecker;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.java.tree.TypeUtils;

/**
 * Infers a single element type for raw single-arg-generic {@link java.util.Collection}
 * local variables and rewrites the declaration to use that type.
 *
 * <h2>Example</h2>
 *
 * <pre>
 * public List&lt;String&gt; build() {
 *     List lines = new ArrayList();   // raw LHS and RHS
 *     lines.add("a");
 *     lines.add("b");
 *     return lines;
 * }
 * </pre>
 *
 * becomes:
 *
 * <pre>
 * public List&lt;String&gt; build() {
 *     List&lt;String&gt; lines = new ArrayList&lt;&gt;();   // RHS diamond
 *     lines.add("a");
 *     lines.add("b");
 *     return lines;
 * }
 * </pre>
 *
 * <h2>Recognised receivers</h2>
 *
 * <ul>
 *   <li>LHS: {@code java.util.List}, {@code java.util.Set}, {@code java.util.Collection},
 *       {@code java.util.Queue}, {@code java.util.Deque}, {@code java.lang.Iterable}.</li>
 *   <li>RHS new: {@code java.util.ArrayList}, {@code java.util.LinkedList},
 *       {@code java.util.Vector}, {@code java.util.HashSet},
 *       {@code java.util.LinkedHashSet}, {@code java.util.TreeSet},
 *       {@code java.util.ArrayDeque}, {@code java.util.PriorityQueue}.</li>
 * </ul>
 *
 * <h2>Scope</h2>
 *
 * This is a prototype. Limitations:
 * <ul>
 *   <li>Multi-variable declarations ({@code List a, b;}) are not rewritten.</li>
 * </ul>
 */
public class ParameterizeRawCollection extends Recipe {

    /**
     * Matched against the fully qualified name of a bare identifier's resolved type, so an already
     * parameterized or package-qualified type expression never matches.
     */
    private static final Set<String> RAW_LHS_FQNS = new HashSet<>(Arrays.asList(
            "java.util.List",
            "java.util.Set",
            "java.util.Collection",
            "java.util.Queue",
            "java.util.Deque",
            "java.lang.Iterable"));

    /**
     * Only a no-argument `new` of one of these classes gets a diamond initializer; any other
     * initializer is left unchanged while the declared type is still rewritten.
     */
    private static final Set<String> RAW_RHS_FQNS = new HashSet<>(Arrays.asList(
            "java.util.ArrayList",
            "java.util.LinkedList",
            "java.util.Vector",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.util.TreeSet",
            "java.util.ArrayDeque",
            "java.util.PriorityQueue"));

    @Getter
    final String displayName = "Parameterize raw `Collection`-typed local variables";
    @Getter
    final String description = "Infers a single element type for raw single-arg-generic `java.util.Collection` " +
            "local variables (`List`, `Set`, `Collection`, `Queue`, `Deque`, `Iterable`) from the " +
            "arguments passed to their `add(..)` calls and rewrites the declaration to use that type. " +
            "Initializers are rewritten to use the diamond operator. The original LHS interface and " +
            "RHS implementation class are preserved. Prototype scope: single-variable declarations, " +
            "no alias or escape tracking.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The JavaFileChecker precondition limits the visitor to Java source files.
        return Preconditions.check(new JavaFileChecker<>(),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration md, ExecutionContext ctx) {
                        // Starts the analysis from an empty map, so only names the analysis adds
                        // can be rewritten.
                        Map<String, String> inferred = ControlFlowSupport.analyze(
                                getCursor(), Collections.emptyMap(), new InferElementTypes());
                        // An empty result stores no message, and declarations in this method then
                        // find null and return unchanged.
                        if (!inferred.isEmpty()) {
                            // Stash on the method cursor so visitVariableDeclarations
                            // below can look it up.
                            getCursor().putMessage("inferredElementTypes", inferred);
                        }
                        // The message must be put on the cursor before super descends, or nested
                        // declarations could not see it.
                        return super.visitMethodDeclaration(md, ctx);
                    }

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations vd, ExecutionContext ctx) {
                        // Visits children first, so any nested declaration is handled before this
                        // one is rebuilt.
                        J.VariableDeclarations decl = super.visitVariableDeclarations(vd, ctx);
                        // Fields and other declarations outside any method stop at the compilation
                        // unit, which never carries the message, so they are left alone; locals
                        // inside lambdas still reach their enclosing method.
                        Cursor methodCursor = getCursor().dropParentUntil(
                                p -> p instanceof J.MethodDeclaration || p instanceof J.CompilationUnit);
                        @SuppressWarnings("unchecked")
                        Map<String, String> inferred = methodCursor.getMessage("inferredElementTypes");
                        if (inferred == null || inferred.isEmpty()) {
                            return decl;
                        }
                        // Declarations such as `List a, b;` are skipped because one type
                        // expression serves several variables.
                        if (decl.getVariables().size() != 1) {
                            return decl;
                        }
                        J.VariableDeclarations.NamedVariable nv = decl.getVariables().get(0);
                        // The lookup is by simple name, so it matches whatever key the analysis
                        // produced for that name.
                        String inferredFqn = inferred.get(nv.getSimpleName());
                        if (inferredFqn == null) {
                            return decl;
                        }
                        String lhsFqn = recognisedRawLhsFqn(decl.getTypeExpression());
                        if (lhsFqn == null) {
                            return decl;
                        }
                        // Null when there is no initializer, when it is not a `new`, when it has
                        // arguments, or when its class is not listed.
                        String rhsFqn = recognisedRawRhsFqn(nv.getInitializer());
                        boolean hasRawNewInit = rhsFqn != null;
                        String elementSimpleName = simpleNameOf(inferredFqn);
                        // An empty element name would yield an unusable template such as `List<>
                        // _x`, so the declaration is kept.
                        if (elementSimpleName.isEmpty()) {
                            return decl;
                        }
                        String lhsSimpleName = simpleNameOf(lhsFqn);

                        // Imports are requested for every type the template refers to by simple
                        // name.
                        maybeAddImport(lhsFqn);
                        if (hasRawNewInit) {
                            maybeAddImport(rhsFqn);
                        }
                        maybeAddImport(inferredFqn);

                        // Template a parameterized declaration. A raw "new X()" initializer
                        // becomes "new X<>()"; any other initializer is left as it is.
                        String initSrc = hasRawNewInit
                                ? " = new " + simpleNameOf(rhsFqn) + "<>()"
                                : "";
                        // Example: List, String and ArrayList give "List<String> _x = new
                        // ArrayList<>()"; the name `_x` is dropped below, because the original
                        // named variable is reused.
                        String src = lhsSimpleName + "<" + elementSimpleName + "> _x" + initSrc;
                        String[] imports = hasRawNewInit
                                ? new String[]{lhsFqn, rhsFqn, inferredFqn}
                                : new String[]{lhsFqn, inferredFqn};
                        // updateCursor(decl) lets the template apply against the declaration as
                        // returned by super, not the pre-visit tree.
                        J.VariableDeclarations templated = JavaTemplate.builder(src)
                                .imports(imports)
                                .build()
                                .apply(updateCursor(decl), decl.getCoordinates().replace());
                        // Cherry-pick the new initializer (if any), but keep the
                        // original named variable in place.
                        J.VariableDeclarations.NamedVariable mergedNv = hasRawNewInit
                                ? nv.withInitializer(templated.getVariables().get(0).getInitializer())
                                : nv;
                        // Take the parameterized type expression from the template,
                        // but preserve the original prefix/whitespace.
                        TypeTree newTypeExpr = (TypeTree) templated.getTypeExpression()
                                .withPrefix(decl.getTypeExpression().getPrefix());
                        // Starting from decl keeps its modifiers, annotations, variable name and
                        // comments; only the type expression and, when rebuilt, the initializer
                        // change.
                        return decl.withTypeExpression(newTypeExpr)
                                .withVariables(Collections.singletonList(mergedNv));
                    }
                });
    }

    /**
     * Example: "java.util.List" gives "List"; a name without a dot is returned unchanged.
     */
    private static String simpleNameOf(String fqn) {
        int idx = fqn.lastIndexOf('.');
        return idx < 0 ? fqn : fqn.substring(idx + 1);
    }

    /**
     * Returns null for a J.ParameterizedType or a qualified field access, which keeps already
     * generic or fully spelled declarations out of the rewrite.
     */
    private static @Nullable String recognisedRawLhsFqn(@Nullable J typeExpression) {
        if (!(typeExpression instanceof J.Identifier)) {
            return null;
        }
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(((J.Identifier) typeExpression).getType());
        if (fq == null) {
            return null;
        }
        String fqn = fq.getFullyQualifiedName();
        return RAW_LHS_FQNS.contains(fqn) ? fqn : null;
    }

    /**
     * Accepts only `new X()` where X is a bare identifier; `new ArrayList<>()` or `new
     * java.util.ArrayList()` yields null.
     */
    private static @Nullable String recognisedRawRhsFqn(@Nullable J init) {
        if (!(init instanceof J.NewClass)) {
            return null;
        }
        J.NewClass nc = (J.NewClass) init;
        // An empty argument list may appear as one J.Empty element, so that case counts as no
        // arguments; `new ArrayList(10)` returns null and keeps its initializer.
        if (nc.getArguments() != null && !nc.getArguments().isEmpty()
                && !(nc.getArguments().size() == 1 && nc.getArguments().get(0) instanceof J.Empty)) {
            return null;
        }
        if (!(nc.getClazz() instanceof J.Identifier)) {
            return null;
        }
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(((J.Identifier) nc.getClazz()).getType());
        if (fq == null) {
            return null;
        }
        String fqn = fq.getFullyQualifiedName();
        return RAW_RHS_FQNS.contains(fqn) ? fqn : null;
    }
}
