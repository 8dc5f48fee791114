/*
 * Stand-in for the host framework: questions about types, answered by fully qualified name.
 */
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

/**
 * isAssignableTo unwraps variables and parameterized types, tries a type variable's bounds, and
 * checks a class's own name, then its supertype and interfaces recursively; java.lang.Object
 * matches any class or type variable.
 */
public final class TypeUtils {
    private TypeUtils() {
    }

    public static JavaType.@Nullable FullyQualified asFullyQualified(@Nullable JavaType type) {
        return type instanceof JavaType.FullyQualified ? (JavaType.FullyQualified) type : null;
    }

    public static boolean isOfClassType(@Nullable JavaType type, String fullyQualifiedName) {
        JavaType.FullyQualified fq = asFullyQualified(type);
        return fq != null && fq.getFullyQualifiedName().equals(fullyQualifiedName);
    }

    /**
     * Whether a value of {@code type} can be assigned to {@code fullyQualifiedName}, through its
     * superclasses and interfaces.
     */
    public static boolean isAssignableTo(String fullyQualifiedName, @Nullable JavaType type) {
        if (type instanceof JavaType.Variable) {
            return isAssignableTo(fullyQualifiedName, ((JavaType.Variable) type).getType());
        }
        if (type instanceof JavaType.Parameterized) {
            return isAssignableTo(fullyQualifiedName, ((JavaType.Parameterized) type).getType());
        }
        if (type instanceof JavaType.GenericTypeVariable) {
            for (JavaType bound : ((JavaType.GenericTypeVariable) type).getBounds()) {
                if (isAssignableTo(fullyQualifiedName, bound)) {
                    return true;
                }
            }
            return "java.lang.Object".equals(fullyQualifiedName);
        }
        if (!(type instanceof JavaType.Class)) {
            return false;
        }
        JavaType.Class clazz = (JavaType.Class) type;
        if (clazz.getFullyQualifiedName().equals(fullyQualifiedName) || "java.lang.Object".equals(fullyQualifiedName)) {
            return true;
        }
        if (isAssignableTo(fullyQualifiedName, clazz.getSupertype())) {
            return true;
        }
        for (JavaType.FullyQualified anInterface : clazz.getInterfaces()) {
            if (isAssignableTo(fullyQualifiedName, anInterface)) {
                return true;
            }
        }
        return false;
    }
}
