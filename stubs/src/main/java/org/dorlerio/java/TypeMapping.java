/*
 * Stand-in for the host framework: turns the JDK compiler's types and symbols into JavaTypes.
 * One mapping serves a whole parse, so a class, method or variable is one object in every file.
 */
package org.dorlerio.java;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.IntersectionType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.Flag;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

final class TypeMapping {
    private final Elements elements;
    /**
     * Keyed by identity, so each javac element maps to one JavaType however many files name it.
     * Type variables are cached here; wildcards are not, so each wildcard gives a new object.
     */
    private final Map<Element, JavaType> symbols = new IdentityHashMap<>();

    TypeMapping(Elements elements) {
        this.elements = elements;
    }

    @Nullable JavaType type(@Nullable TypeMirror mirror) {
        if (mirror == null) {
            return null;
        }
        switch (mirror.getKind()) {
            case BOOLEAN:
                return JavaType.Primitive.Boolean;
            case BYTE:
                return JavaType.Primitive.Byte;
            case CHAR:
                return JavaType.Primitive.Char;
            case DOUBLE:
                return JavaType.Primitive.Double;
            case FLOAT:
                return JavaType.Primitive.Float;
            case INT:
                return JavaType.Primitive.Int;
            case LONG:
                return JavaType.Primitive.Long;
            case SHORT:
                return JavaType.Primitive.Short;
            case VOID:
                return JavaType.Primitive.Void;
            case NULL:
                return JavaType.Primitive.Null;
            case DECLARED: {
                DeclaredType declared = (DeclaredType) mirror;
                JavaType.Class clazz = classType((TypeElement) declared.asElement());
                if (declared.getTypeArguments().isEmpty()) {
                    return clazz;
                }
                List<JavaType> arguments = new ArrayList<>();
                for (TypeMirror argument : declared.getTypeArguments()) {
                    JavaType mapped = type(argument);
                    arguments.add(mapped == null ? JavaType.Unknown.INSTANCE : mapped);
                }
                return new JavaType.Parameterized(clazz, arguments);
            }
            case ARRAY: {
                JavaType element = type(((ArrayType) mirror).getComponentType());
                return new JavaType.Array(element == null ? JavaType.Unknown.INSTANCE : element);
            }
            case TYPEVAR: {
                TypeVariable variable = (TypeVariable) mirror;
                Element element = variable.asElement();
                return symbols.computeIfAbsent(element, e -> new JavaType.GenericTypeVariable(
                        e.getSimpleName().toString(), () -> bounds(variable.getUpperBound())));
            }
            case WILDCARD: {
                WildcardType wildcard = (WildcardType) mirror;
                TypeMirror bound = wildcard.getExtendsBound();
                // Only the extends bound is read, so a "? super T" wildcard gives the same result
                // as a bare "?", with no bounds.
                return new JavaType.GenericTypeVariable("?", () -> bounds(bound));
            }
            case INTERSECTION:
                return new JavaType.Intersection(bounds(mirror));
            case ERROR:
            case UNION:
                return JavaType.Unknown.INSTANCE;
            // Mirrors such as a package, an executable or NONE fall through to null, unlike ERROR
            // and UNION, which give Unknown.
            default:
                return null;
        }
    }

    private List<JavaType> bounds(@Nullable TypeMirror bound) {
        List<JavaType> bounds = new ArrayList<>();
        if (bound instanceof IntersectionType) {
            for (TypeMirror each : ((IntersectionType) bound).getBounds()) {
                bounds.add(type(each));
            }
        } else if (bound != null) {
            JavaType mapped = type(bound);
            if (mapped != null) {
                bounds.add(mapped);
            }
        }
        return bounds;
    }

    JavaType.Class classType(TypeElement element) {
        JavaType cached = symbols.get(element);
        if (cached != null) {
            return (JavaType.Class) cached;
        }
        String name = element.getQualifiedName().toString();
        if (name.isEmpty()) {
            // Local and anonymous classes have no qualified name.
            name = elements.getBinaryName(element).toString();
        }
        JavaType.Class clazz = new JavaType.Class(name, elements.getPackageOf(element).getQualifiedName().toString(),
                kind(element.getKind()),
                () -> raw(element.getSuperclass()),
                () -> element.getInterfaces().stream().map(this::raw).collect(Collectors.toList()),
                () -> annotations(element.getAnnotationMirrors()),
                () -> ElementFilter.methodsIn(element.getEnclosedElements()).stream().map(this::method)
                        .collect(Collectors.toList()));
        symbols.put(element, clazz);
        return clazz;
    }

    private JavaType.@Nullable FullyQualified raw(TypeMirror mirror) {
        if (mirror instanceof DeclaredType) {
            return classType((TypeElement) ((DeclaredType) mirror).asElement());
        }
        return null;
    }

    private List<JavaType.FullyQualified> annotations(List<? extends AnnotationMirror> mirrors) {
        List<JavaType.FullyQualified> annotations = new ArrayList<>();
        for (AnnotationMirror mirror : mirrors) {
            annotations.add(classType((TypeElement) mirror.getAnnotationType().asElement()));
        }
        return annotations;
    }

    private static JavaType.FullyQualified.Kind kind(ElementKind kind) {
        switch (kind) {
            case INTERFACE:
                return JavaType.FullyQualified.Kind.Interface;
            case ENUM:
                return JavaType.FullyQualified.Kind.Enum;
            case ANNOTATION_TYPE:
                return JavaType.FullyQualified.Kind.Annotation;
            case RECORD:
                return JavaType.FullyQualified.Kind.Record;
            default:
                return JavaType.FullyQualified.Kind.Class;
        }
    }

    JavaType.@Nullable Method method(ExecutableElement element) {
        JavaType cached = symbols.get(element);
        if (cached != null) {
            return (JavaType.Method) cached;
        }
        Element owner = element.getEnclosingElement();
        if (!(owner instanceof TypeElement)) {
            return null;
        }
        String name;
        switch (element.getKind()) {
            case CONSTRUCTOR:
                // The JDK gives a constructor a VOID return type, so its Method reports
                // Primitive.Void as its return type.
                name = "<constructor>";
                break;
            case STATIC_INIT:
                name = "<clinit>";
                break;
            case INSTANCE_INIT:
                name = "<init>";
                break;
            default:
                name = element.getSimpleName().toString();
        }
        JavaType.Method method = new JavaType.Method(classType((TypeElement) owner), name,
                flags(element.getModifiers()),
                // An initializer block's symbol has no type, so no return or parameter types
                () -> orUnknown(element.asType() == null ? null : type(element.getReturnType())),
                () -> element.asType() == null ? List.of() : element.getParameters().stream()
                        .map(p -> orUnknown(type(p.asType()))).collect(Collectors.toList()));
        symbols.put(element, method);
        return method;
    }

    JavaType.Variable variable(VariableElement element) {
        JavaType cached = symbols.get(element);
        if (cached != null) {
            return (JavaType.Variable) cached;
        }
        Element enclosing = element.getEnclosingElement();
        JavaType owner = enclosing instanceof TypeElement ? classType((TypeElement) enclosing)
                : enclosing instanceof ExecutableElement ? method((ExecutableElement) enclosing) : null;
        JavaType.Variable variable = new JavaType.Variable(element.getSimpleName().toString(), owner,
                flags(element.getModifiers()), () -> type(element.asType()),
                () -> annotations(element.getAnnotationMirrors()));
        symbols.put(element, variable);
        return variable;
    }

    /**
     * The type of a symbol the tree names: a variable, a method or a class.
     */
    @Nullable JavaType symbol(@Nullable Element element) {
        if (element instanceof VariableElement) {
            return variable((VariableElement) element);
        } else if (element instanceof ExecutableElement) {
            return method((ExecutableElement) element);
        } else if (element instanceof TypeElement) {
            return classType((TypeElement) element);
        } else if (element instanceof TypeParameterElement) {
            return type(element.asType());
        }
        return null;
    }

    private static JavaType orUnknown(@Nullable JavaType type) {
        return type == null ? JavaType.Unknown.INSTANCE : type;
    }

    /**
     * In this stub, only the nine Flag constants can come out. Transient, volatile, strictfp,
     * sealed and non-sealed modifiers are dropped from method and variable symbols.
     */
    private static Set<Flag> flags(Set<Modifier> modifiers) {
        return byName(modifiers, Flag.class);
    }

    static Set<J.Modifier.Type> modifiers(Set<Modifier> modifiers) {
        return byName(modifiers, J.Modifier.Type.class);
    }

    /**
     * The constants of {@code kind} named as the modifiers, case and underscores aside.
     */
    private static <E extends Enum<E>> Set<E> byName(Set<Modifier> modifiers, Class<E> kind) {
        Set<E> named = EnumSet.noneOf(kind);
        for (Modifier modifier : modifiers) {
            for (E constant : kind.getEnumConstants()) {
                // Underscores are removed and case is ignored, so NON_SEALED matches NonSealed. A
                // modifier with no matching constant adds nothing.
                if (constant.name().equalsIgnoreCase(modifier.name().replace("_", ""))) {
                    named.add(constant);
                }
            }
        }
        return named;
    }
}
