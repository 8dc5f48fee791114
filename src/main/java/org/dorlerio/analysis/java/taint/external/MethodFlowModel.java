package org.dorlerio.analysis.java.taint.external;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;

/**
 * Represents a data flow model for a method, stored in string form.
 * <p>
 * A flow model describes how data flows through a method — i.e., that a particular
 * parameter flows to the return value, or one parameter flows to another.
 * <p>
 * {@code packageName} and {@code typeName} identify the declaring class.
 * When {@code subtypes} is true the model additionally matches any subtype of that type.
 */
@Value
public class MethodFlowModel {
    String packageName;
    String typeName;
    boolean subtypes;
    String methodName;
    String methodSignature;
    String extensionPointType;
    String input;
    String output;
    String flowKind;
    String provenance;

    /**
     * Returns the fully-qualified type name.
     */
    public String getFullyQualifiedTypeName() {
        return packageName + "." + typeName;
    }

    /**
     * Returns whether this model matches the given method.
     */
    public boolean matches(JavaType.@Nullable Method method) {
        if (method == null || method.getDeclaringType() == null) {
            return false;
        }
        String methodFqn = method.getDeclaringType().getFullyQualifiedName();
        String modelFqn = getFullyQualifiedTypeName();
        // Constructors are compared by their constructor name, as sink models do.
        String name = FlowModelIndex.modelMethodName(method);

        // Only the method name and declaring type decide a match. methodSignature, input and
        // output are not compared here, so every overload with that name matches.
        if (!methodName.equals(name)) {
            return false;
        }
        // With subtypes set, the declaring type itself still matches, because isSubtypeOf tests
        // equality before walking up.
        if (subtypes) {
            return isSubtypeOf(method.getDeclaringType(), modelFqn);
        }
        return methodFqn.equals(modelFqn);
    }

    /**
     * Depth-first walk over the superclass and then the interfaces. Any type that is not a
     * JavaType.Class, including null, yields false, which ends the recursion.
     */
    private boolean isSubtypeOf(JavaType type, String supertypeFqn) {
        if (type instanceof JavaType.Class) {
            JavaType.Class clazz = (JavaType.Class) type;
            if (clazz.getFullyQualifiedName().equals(supertypeFqn)) {
                return true;
            }
            JavaType.@Nullable FullyQualified superClass = clazz.getSupertype();
            if (isSubtypeOf(superClass, supertypeFqn)) {
                return true;
            }
            for (JavaType.FullyQualified iface : clazz.getInterfaces()) {
                if (isSubtypeOf(iface, supertypeFqn)) {
                    return true;
                }
            }
        }
        return false;
    }
}
