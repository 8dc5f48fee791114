/*
 * Stand-in for the host framework: matches an annotation by the pattern "@<fully qualified name>".
 */
package org.dorlerio.java;

import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeUtils;

public class AnnotationMatcher {
    private final String fullyQualifiedName;

    public AnnotationMatcher(String pattern) {
        this.fullyQualifiedName = pattern.startsWith("@") ? pattern.substring(1).trim() : pattern.trim();
    }

    public boolean matches(J.Annotation annotation) {
        return TypeUtils.isOfClassType(annotation.getType(), fullyQualifiedName);
    }
}
