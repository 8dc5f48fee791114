package org.dorlerio.analysis.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.Flag;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;

public class FunctionalProgrammingAssertions {

    /**
     * A higher order function takes a functional interface as an argument.
     */
    public static boolean isHigherOrderFunction(JavaType.@Nullable Method method) {
        // A method with no type information is never treated as higher order.
        if (method == null) {
            return false;
        }

        // A higher order function takes a functional interface as an argument.
        // One functional-interface parameter is enough. For example, a method taking a
        // `Function<A, B>` qualifies.
        for (JavaType paramType : method.getParameterTypes()) {
            if (isFunctionalInterface(paramType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a type is a functional interface.
     * A functional interface has exactly one abstract method and can be annotated
     * with @FunctionalInterface.
     *
     * @param type The type to check
     * @return true if the type is a functional interface, false otherwise
     */
    public static boolean isFunctionalInterface(@Nullable JavaType type) {
        if (type == null) {
            return false;
        }

        // Get the actual type - handle Method and Parameterized types
        if (type instanceof JavaType.Method) {
            // For a method type, the declaring type is the one tested.
            type = ((JavaType.Method) type).getDeclaringType();
        }

        // For parameterized types, get the underlying class
        JavaType rawType = type;
        if (type instanceof JavaType.Parameterized) {
            JavaType.Parameterized parameterized = (JavaType.Parameterized) type;
            // Parameterized types are reduced to their raw class, so `Supplier<String>` is tested
            // as `Supplier`.
            rawType = parameterized.getType();
        }

        // Must be a class/interface type
        if (!(rawType instanceof JavaType.Class)) {
            return false;
        }

        JavaType.Class classType = (JavaType.Class) rawType;

        // Must be an interface
        if (classType.getKind() != JavaType.FullyQualified.Kind.Interface) {
            return false;
        }

        // First, try the standard approach using FunctionalInterface annotation and method counting
        boolean hasFunctionalInterfaceAnnotation = classType.getAnnotations().stream()
                .anyMatch(ann -> TypeUtils.isAssignableTo("java.lang.FunctionalInterface", ann));

        // The annotation alone is accepted without counting methods.
        if (hasFunctionalInterfaceAnnotation) {
            return true;
        }

        // Check if it has exactly one abstract method
        int abstractMethodCount = 0;

        // Check methods declared directly in this interface
        for (JavaType.Method method : classType.getMethods()) {
            if (isAbstractMethod(method)) {
                abstractMethodCount++;
                if (abstractMethodCount > 1) {
                    return false;
                }
            }
        }

        // Check inherited methods from super interfaces, and from theirs in turn, each interface
        // once. A parameterized one, such as `Function<A, B>`, is tested as its raw class.
        List<JavaType.Class> superClasses = new ArrayList<>();
        List<JavaType.FullyQualified> superInterfaces = new ArrayList<>(classType.getInterfaces());
        for (int i = 0; i < superInterfaces.size(); i++) {
            JavaType.FullyQualified superInterface = superInterfaces.get(i);
            if (superInterface instanceof JavaType.Parameterized) {
                superInterface = ((JavaType.Parameterized) superInterface).getType();
            }
            if (superInterface instanceof JavaType.Class && !superClasses.contains(superInterface)) {
                JavaType.Class superClass = (JavaType.Class) superInterface;
                superClasses.add(superClass);
                superInterfaces.addAll(superClass.getInterfaces());
                for (JavaType.Method method : superClass.getMethods()) {
                    // A default method in this interface or in a super interface walked before
                    // overrides it.
                    if (isAbstractMethod(method) && !isOverriddenByDefaultMethod(method, classType) &&
                        superClasses.stream().noneMatch(sub ->
                            sub != superClass && isOverriddenByDefaultMethod(method, sub))) {
                        abstractMethodCount++;
                        if (abstractMethodCount > 1) {
                            return false;
                        }
                    }
                }
            }
        }

        return abstractMethodCount == 1;
    }

    /**
     * Checks if a method is abstract (i.e., should be implemented by implementing classes)
     */
    private static boolean isAbstractMethod(JavaType.Method method) {
        // Check the flags for abstract/default status
        Set<Flag> flags = method.getFlags();

        // Check if it's declared in an interface
        boolean isInterface = false;
        // A declaring type that is not a Class counts as a non-interface, so such a method needs
        // the Abstract flag.
        if (method.getDeclaringType() instanceof JavaType.Class) {
            JavaType.Class declaringClass = (JavaType.Class) method.getDeclaringType();
            isInterface = declaringClass.getKind() == JavaType.FullyQualified.Kind.Interface;
        }

        // Static methods are ruled out before the interface check, because they never need an
        // implementation.
        if (flags.contains(Flag.Static)) {
            return false; // Static methods are not abstract
        }

        if (isInterface) {
            // Interface methods without a default or private flag are abstract
            return !flags.contains(Flag.Default) &&
                   !flags.contains(Flag.Private);
        }

        // For classes, abstract methods have the abstract flag
        return flags.contains(Flag.Abstract);
    }

    /**
     * Checks if an abstract method is overridden by a default method in the implementing class
     */
    private static boolean isOverriddenByDefaultMethod(JavaType.Method method, JavaType.Class inClass) {
        // Look for a method with the same name and parameters in the implementing class
        for (JavaType.Method classMethod : inClass.getMethods()) {
            // Overriding is matched by name and parameter types only. Return types are not
            // compared.
            if (classMethod.getName().equals(method.getName()) &&
                parametersMatch(classMethod, method)) {

                // A non-abstract class method overrides the interface method
                Set<Flag> flags = classMethod.getFlags();
                // Any matching method without the Abstract flag counts as an override, whether or
                // not it carries Default.
                if (!flags.contains(Flag.Abstract)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if two methods have matching parameter types
     */
    private static boolean parametersMatch(JavaType.Method method1, JavaType.Method method2) {
        // Differing parameter counts fail before any type is compared.
        if (method1.getParameterTypes().size() != method2.getParameterTypes().size()) {
            return false;
        }

        for (int i = 0; i < method1.getParameterTypes().size(); i++) {
            JavaType param1 = method1.getParameterTypes().get(i);
            JavaType param2 = method2.getParameterTypes().get(i);

            // Simple string comparison
            if (!param1.toString().equals(param2.toString())) {
                return false;
            }
        }

        return true;
    }

}
