/*
 * Stand-in for the host framework: matches a method by the pattern
 * "<declaring type> <name>(<parameter types>)".
 *
 * In a type, '*' stands for any part of a name between dots, ".." for any number of packages,
 * and a type of '*' alone for any type. In a name, '*' stands for any text. In the parameters,
 * ".." stands for any number of parameters; a simple name that is not a primitive is taken to be
 * in java.lang.
 */
package org.dorlerio.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

public class MethodMatcher {
    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "double", "float", "int", "long",
            "short", "void");

    private final Pattern declaringType;
    private final Pattern name;
    private final List<String> parameters;

    public MethodMatcher(String pattern) {
        int space = pattern.indexOf(' ');
        int open = pattern.indexOf('(', space);
        int close = pattern.lastIndexOf(')');
        if (space < 0 || open < 0 || close < open) {
            throw new IllegalArgumentException("Not a method pattern: " + pattern);
        }
        this.declaringType = typePattern(pattern.substring(0, space).trim());
        this.name = Pattern.compile(wildcards(pattern.substring(space + 1, open).trim(), ".*"));
        this.parameters = new ArrayList<>();
        String parameterList = pattern.substring(open + 1, close).trim();
        if (!parameterList.isEmpty()) {
            for (String parameter : parameterList.split(",")) {
                parameters.add(parameterName(parameter.trim()));
            }
        }
    }

    public boolean matches(JavaType.@Nullable Method method) {
        if (method == null || !declaringType.matcher(method.getDeclaringType().getFullyQualifiedName()).matches()
                || !name.matcher(method.getName()).matches()) {
            return false;
        }
        List<String> actual = new ArrayList<>();
        for (JavaType type : method.getParameterTypes()) {
            actual.add(erasure(type));
        }
        return matchesParameters(0, actual, 0);
    }

    /**
     * Matches the method that a call, a {@code new} or a method reference names.
     */
    public boolean matches(@Nullable MethodCall call) {
        return call != null && matches(call.getMethodType());
    }

    private boolean matchesParameters(int p, List<String> actual, int a) {
        if (p == parameters.size()) {
            return a == actual.size();
        }
        if ("..".equals(parameters.get(p))) {
            for (int skip = a; skip <= actual.size(); skip++) {
                if (matchesParameters(p + 1, actual, skip)) {
                    return true;
                }
            }
            return false;
        }
        return a < actual.size() && parameters.get(p).equals(actual.get(a)) && matchesParameters(p + 1, actual, a + 1);
    }

    private static Pattern typePattern(String type) {
        if ("*".equals(type) || "*..*".equals(type)) {
            return Pattern.compile(".*");
        }
        String[] parts = type.split("\\.\\.", -1);
        StringBuilder regex = new StringBuilder();
        int start = 0;
        if (parts.length > 1 && "*".equals(parts[0])) {
            regex.append("(?:.*\\.)?");
            start = 1;
        }
        for (int i = start; i < parts.length; i++) {
            if (i > start) {
                regex.append("\\.(?:.*\\.)?");
            }
            regex.append(wildcards(parts[i], "[^.]*"));
        }
        return Pattern.compile(regex.toString());
    }

    private static String wildcards(String text, String star) {
        String[] parts = text.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(star);
            }
            if (!parts[i].isEmpty()) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        return regex.toString();
    }

    private static String parameterName(String parameter) {
        if ("..".equals(parameter)) {
            return parameter;
        }
        String dimensions = "";
        String element = parameter.replace("...", "[]");
        while (element.endsWith("[]")) {
            dimensions += "[]";
            element = element.substring(0, element.length() - 2).trim();
        }
        if (!element.contains(".") && !PRIMITIVES.contains(element)) {
            element = "java.lang." + element;
        }
        return element + dimensions;
    }

    /**
     * The name a parameter type is compared by: without type arguments, a type variable as its
     * bound.
     */
    private static String erasure(JavaType type) {
        if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.Array) {
            return erasure(((JavaType.Array) type).getElemType()) + "[]";
        } else if (type == JavaType.Primitive.String) {
            return "java.lang.String";
        } else if (type instanceof JavaType.Primitive) {
            return ((JavaType.Primitive) type).getKeyword();
        } else if (type instanceof JavaType.GenericTypeVariable) {
            List<JavaType> bounds = ((JavaType.GenericTypeVariable) type).getBounds();
            return bounds.isEmpty() ? "java.lang.Object" : erasure(bounds.get(0));
        }
        return type.toString();
    }
}
