package org.dorlerio.analysis.java.taint.external;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;

/**
 * Represents a sink model for a method, stored in string form.
 * <p>
 * A sink model describes a method parameter that acts as a sink for data flow
 * analysis. When an argument at the specified {@code input} position reaches a
 * method described by this model, it is considered a sink.
 * <p>
 * {@code packageName} and {@code typeName} identify the declaring class.
 * When {@code subtypes} is true the model additionally matches any subtype of that type.
 */
@Value
public class MethodSinkModel {
    String packageName;
    String typeName;
    boolean subtypes;
    String methodName;
    String methodSignature;
    String extensionPointType;
    String input;
    String sinkKind;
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
        // A null declaring type is rejected here, before getFullyQualifiedName is called on it.
        if (method == null || method.getDeclaringType() == null) {
            return false;
        }
        String methodFqn = method.getDeclaringType().getFullyQualifiedName();
        String modelFqn = getFullyQualifiedTypeName();
        // For constructors the model's methodName is checked against getConstructorName().
        // getName() is used when that is null or the method is not a constructor.
        String name = FlowModelIndex.modelMethodName(method);

        // Only the name and declaring type decide a match. methodSignature and input are not
        // compared, so every overload matches.
        if (!methodName.equals(name)) {
            return false;
        }
        if (subtypes) {
            return isSubtypeOf(method.getDeclaringType(), modelFqn);
        }
        return methodFqn.equals(modelFqn);
    }

    /**
     * Depth-first walk that checks the type itself first, then its superclass, then each
     * interface. Any type that is not a JavaType.Class yields false.
     */
    private boolean isSubtypeOf(JavaType type, String supertypeFqn) {
        if (type instanceof JavaType.Class) {
            JavaType.Class clazz = (JavaType.Class) type;
            if (clazz.getFullyQualifiedName().equals(supertypeFqn)) {
                return true;
            }
            JavaType.@Nullable FullyQualified superClass = clazz.getSupertype();
            if (superClass != null && isSubtypeOf(superClass, supertypeFqn)) {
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
