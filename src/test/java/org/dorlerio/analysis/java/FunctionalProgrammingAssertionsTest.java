/*
 * Parses one file and checks the two predicates of FunctionalProgrammingAssertions.
 * isHigherOrderFunction is checked on every method invocation's type. isFunctionalInterface is
 * checked on each declared class or interface type and on two library types taken from the forEach
 * call.
 */
package org.dorlerio.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorlerio.analysis.Sources;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

class FunctionalProgrammingAssertionsTest {
    @Test
    void recognizesFunctionalInterfacesAndHigherOrderMethods() {
        J.CompilationUnit cu = Sources.parse("A.java", """
                import java.util.List;
                interface Op { int apply(int x); }
                interface Two { void a(); void b(); }
                interface Inherits extends Op { default int twice(int x) { return apply(apply(x)); } }
                class A { void f(List<String> l) { l.forEach(System.out::println); l.size(); } }
                """).get(0);
        // Keyed by simple name, so a later call with the same name overwrites an earlier one; both
        // apply calls in Inherits are expected to give false.
        Map<String, Boolean> higherOrder = new LinkedHashMap<>();
        Map<String, JavaType> types = new LinkedHashMap<>();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
                higherOrder.put(method.getSimpleName(), FunctionalProgrammingAssertions.isHigherOrderFunction(method.getMethodType()));
                if (method.getSimpleName().equals("forEach")) {
                    // Consumer and List are declared nowhere in the file, so their types are taken
                    // from forEach's first parameter and from the receiver l.
                    types.put("Consumer", method.getMethodType().getParameterTypes().get(0));
                    types.put("List", ((J.Identifier) method.getSelect()).getType());
                }
                return super.visitMethodInvocation(method, p);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, Integer p) {
                // Records the type of each of Op, Two, Inherits and A.
                types.put(classDecl.getSimpleName(), classDecl.getType());
                return super.visitClassDeclaration(classDecl, p);
            }
        }.visit(cu, 0);
        assertEquals(Map.of("apply", false, "forEach", true, "size", false), higherOrder);
        Map<String, Boolean> functional = new LinkedHashMap<>();
        types.forEach((name, type) -> functional.put(name, FunctionalProgrammingAssertions.isFunctionalInterface(type)));
        // Inherits counts as functional through the one abstract method it inherits from Op, its
        // default method notwithstanding; Two, with two abstract methods, does not count.
        assertEquals(Map.of("Op", true, "Two", false, "Inherits", true, "A", false, "Consumer", true, "List", false), functional);
    }
}
