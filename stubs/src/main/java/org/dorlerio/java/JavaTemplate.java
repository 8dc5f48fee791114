/*
 * Stand-in for the host framework: a Java template, code with placeholders that replaces a node.
 * The code is parsed in the context of the file, wrapped in a synthetic class and method, and the
 * node it gives takes the place of the replaced one.
 */
package org.dorlerio.java;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorlerio.Cursor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JNode;
import org.dorlerio.java.tree.JavaCoordinates;
import org.dorlerio.java.tree.Statement;

public final class JavaTemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("#\\{any\\((.*?)\\)}");
    private static final String PARAMETER = "__param";

    private final String code;
    private final List<String> imports;
    /**
     * The node each synthetic source gave, placeholders not yet filled.
     */
    private final Map<String, J> parsed = new HashMap<>();

    private JavaTemplate(String code, List<String> imports) {
        this.code = code;
        this.imports = imports;
    }

    public static Builder builder(String code) {
        return new Builder(code);
    }

    /**
     * The code, parsed in the file of {@code scope}, with the placeholders filled in order by
     * {@code parameters}, in place of the node of {@code coordinates}.
     */
    @SuppressWarnings("unchecked")
    public <J2 extends J> J2 apply(Cursor scope, JavaCoordinates coordinates, Object... parameters) {
        J.CompilationUnit cu = scope.firstEnclosingOrThrow(J.CompilationUnit.class);
        J replaced = coordinates.getTree();
        boolean expression = replaced instanceof Expression;
        String source = syntheticSource(cu, expression);
        J node = parsed.computeIfAbsent(source, s -> extract(JavaParser.parseSources(
                Map.of(Path.of("__Template.java"), s), cu.getClasspath()).get(0), expression));
        return (J2) fill(node, parameters).withPrefix(replaced.getPrefix());
    }

    private String syntheticSource(J.CompilationUnit cu, boolean expression) {
        StringBuilder source = new StringBuilder();
        if (!cu.getPackageName().isEmpty()) {
            source.append("package ").append(cu.getPackageName()).append(";\n");
        }
        Set<String> importLines = new LinkedHashSet<>();
        for (J.Import anImport : cu.getImports()) {
            importLines.add("import " + (anImport.isStatic() ? "static " : "") + anImport.getTypeName() + ";\n");
        }
        for (String anImport : imports) {
            importLines.add("import " + anImport + ";\n");
        }
        importLines.forEach(source::append);
        List<String> parameters = new ArrayList<>();
        StringBuilder snippet = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(code);
        while (matcher.find()) {
            String name = PARAMETER + parameters.size();
            parameters.add(matcher.group(1) + " " + name);
            matcher.appendReplacement(snippet, name);
        }
        matcher.appendTail(snippet);
        source.append("class __Template {\n    void __template(").append(String.join(", ", parameters)).append(") {\n")
                .append(expression ? "        Object __v = " : "        ").append(snippet).append(";\n    }\n}\n");
        return source.toString();
    }

    /**
     * The initializer of {@code __v}, or the statement, in the synthetic method.
     */
    private static J extract(J.CompilationUnit unit, boolean expression) {
        J.ClassDeclaration clazz = unit.getClasses().get(0);
        J.MethodDeclaration method = (J.MethodDeclaration) clazz.getBody().getStatements().get(0);
        Statement statement = method.getBody().getStatements().get(0);
        if (expression) {
            return ((J.VariableDeclarations) statement).getVariables().get(0).getInitializer();
        }
        return statement;
    }

    /**
     * Puts each parameter in place of its placeholder, with the placeholder's prefix.
     */
    private static J fill(J node, Object[] parameters) {
        if (node instanceof J.Identifier && ((J.Identifier) node).getSimpleName().startsWith(PARAMETER)) {
            int index = Integer.parseInt(((J.Identifier) node).getSimpleName().substring(PARAMETER.length()));
            return ((J) parameters[index]).withPrefix(node.getPrefix());
        }
        return ((JNode) node).mapChildren(child -> fill(child, parameters), space -> {
        });
    }

    public static final class Builder {
        private final String code;
        private final List<String> imports = new ArrayList<>();

        private Builder(String code) {
            this.code = code;
        }

        public Builder imports(String... fullyQualifiedNames) {
            imports.addAll(Arrays.asList(fullyQualifiedNames));
            return this;
        }

        public JavaTemplate build() {
            return new JavaTemplate(code, List.copyOf(imports));
        }
    }
}
