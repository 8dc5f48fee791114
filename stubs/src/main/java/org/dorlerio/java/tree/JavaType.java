/*
 * Stand-in for the host framework: the types and symbols that the parser attaches to the tree.
 * Within one parse, a class, method or variable is one object, shared by every file.
 */
package org.dorlerio.java.tree;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Models resolved types as nested classes. The linked types of a class, method, variable or type
 * variable are held in Lazy: a class's supertype, interfaces, annotations and methods; a method's
 * return and parameter types; a variable's type and annotations; a type variable's bounds. Lazy
 * runs its supplier on the first get, keeps the result even when it is null, and drops the
 * supplier, so later calls return the stored value without calling it again. Parameterized, Array
 * and Intersection keep plain fields, and Parameterized answers its name, package and kind from
 * the type it wraps. getClassName cuts the package and its dot from the fully qualified name, so
 * a.b.Outer.Inner in package a.b gives Outer.Inner. A constructor is a Method named <constructor>,
 * and its constructor name is the part of that class name after the last dot. The Variable
 * constructor that takes a flag bitmap ignores both the bitmap and the managed reference and gives
 * no flags.
 */
public interface JavaType {

    /**
     * A lazily computed value, so that the type graph is built only as far as it is walked.
     */
    final class Lazy<T> {
        private @Nullable Supplier<T> supplier;
        private @Nullable T value;

        Lazy(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        T get() {
            if (supplier != null) {
                value = supplier.get();
                supplier = null;
            }
            return value;
        }
    }

    abstract class FullyQualified implements JavaType {
        public enum Kind {
            Class,
            Enum,
            Interface,
            Annotation,
            Record
        }

        public abstract String getFullyQualifiedName();

        public abstract Kind getKind();

        /**
         * The name without the package; a nested type keeps its outer names.
         */
        public String getClassName() {
            String fqn = getFullyQualifiedName();
            String pkg = getPackageName();
            return pkg.isEmpty() ? fqn : fqn.substring(pkg.length() + 1);
        }

        public abstract String getPackageName();
    }

    final class Class extends FullyQualified {
        private final String fullyQualifiedName;
        private final String packageName;
        private final Kind kind;
        private final Lazy<@Nullable FullyQualified> supertype;
        private final Lazy<List<FullyQualified>> interfaces;
        private final Lazy<List<FullyQualified>> annotations;
        private final Lazy<List<Method>> methods;

        public Class(String fullyQualifiedName, String packageName, Kind kind,
                     Supplier<@Nullable FullyQualified> supertype, Supplier<List<FullyQualified>> interfaces,
                     Supplier<List<FullyQualified>> annotations, Supplier<List<Method>> methods) {
            this.fullyQualifiedName = fullyQualifiedName;
            this.packageName = packageName;
            this.kind = kind;
            this.supertype = new Lazy<>(supertype);
            this.interfaces = new Lazy<>(interfaces);
            this.annotations = new Lazy<>(annotations);
            this.methods = new Lazy<>(methods);
        }

        @Override
        public String getFullyQualifiedName() {
            return fullyQualifiedName;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public Kind getKind() {
            return kind;
        }

        public @Nullable FullyQualified getSupertype() {
            return supertype.get();
        }

        public List<FullyQualified> getInterfaces() {
            return interfaces.get();
        }

        public List<FullyQualified> getAnnotations() {
            return annotations.get();
        }

        /**
         * The methods the class declares itself, constructors left out.
         */
        public List<Method> getMethods() {
            return methods.get();
        }

        @Override
        public String toString() {
            return fullyQualifiedName;
        }
    }

    final class Parameterized extends FullyQualified {
        private final FullyQualified type;
        private final List<JavaType> typeParameters;

        public Parameterized(FullyQualified type, List<JavaType> typeParameters) {
            this.type = type;
            this.typeParameters = typeParameters;
        }

        public FullyQualified getType() {
            return type;
        }

        public List<JavaType> getTypeParameters() {
            return typeParameters;
        }

        @Override
        public String getFullyQualifiedName() {
            return type.getFullyQualifiedName();
        }

        @Override
        public String getPackageName() {
            return type.getPackageName();
        }

        @Override
        public Kind getKind() {
            return type.getKind();
        }

        @Override
        public String toString() {
            return type + typeParameters.stream().map(String::valueOf).collect(Collectors.joining(", ", "<", ">"));
        }
    }

    final class GenericTypeVariable implements JavaType {
        private final String name;
        private final Lazy<List<JavaType>> bounds;

        public GenericTypeVariable(String name, Supplier<List<JavaType>> bounds) {
            this.name = name;
            this.bounds = new Lazy<>(bounds);
        }

        public String getName() {
            return name;
        }

        public List<JavaType> getBounds() {
            return bounds.get();
        }

        @Override
        public String toString() {
            return "Generic{" + name + "}";
        }
    }

    final class Array implements JavaType {
        private final JavaType elemType;

        public Array(JavaType elemType) {
            this.elemType = elemType;
        }

        public JavaType getElemType() {
            return elemType;
        }

        @Override
        public String toString() {
            return elemType + "[]";
        }
    }

    enum Primitive implements JavaType {
        Boolean("boolean"),
        Byte("byte"),
        Char("char"),
        Double("double"),
        Float("float"),
        Int("int"),
        Long("long"),
        Short("short"),
        Void("void"),
        String("String"),
        Null("null"),
        None("");

        private final String keyword;

        Primitive(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }

    final class Method implements JavaType {
        private final FullyQualified declaringType;
        private final String name;
        private final Set<Flag> flags;
        private final Lazy<JavaType> returnType;
        private final Lazy<List<JavaType>> parameterTypes;

        public Method(FullyQualified declaringType, String name, Set<Flag> flags,
                      Supplier<JavaType> returnType, Supplier<List<JavaType>> parameterTypes) {
            this.declaringType = declaringType;
            this.name = name;
            this.flags = flags;
            this.returnType = new Lazy<>(returnType);
            this.parameterTypes = new Lazy<>(parameterTypes);
        }

        public FullyQualified getDeclaringType() {
            return declaringType;
        }

        /**
         * Constructors are named {@code <constructor>}.
         */
        public String getName() {
            return name;
        }

        public boolean isConstructor() {
            return "<constructor>".equals(name);
        }

        /**
         * For a constructor, the simple name of its class, as flow models name constructors.
         */
        public @Nullable String getConstructorName() {
            if (!isConstructor()) {
                return null;
            }
            String className = declaringType.getClassName();
            return className.substring(className.lastIndexOf('.') + 1);
        }

        public Set<Flag> getFlags() {
            return flags;
        }

        public JavaType getReturnType() {
            return returnType.get();
        }

        public List<JavaType> getParameterTypes() {
            return parameterTypes.get();
        }

        @Override
        public String toString() {
            return declaringType.getFullyQualifiedName() + "{name=" + name + ",parameters=" + getParameterTypes() + "}";
        }
    }

    final class Variable implements JavaType {
        private final String name;
        private final @Nullable JavaType owner;
        private final Lazy<@Nullable JavaType> type;
        private final Lazy<List<FullyQualified>> annotations;
        private final Set<Flag> flags;

        /**
         * A variable that belongs to no parse, such as a placeholder.
         */
        public Variable(@Nullable Integer managedReference, long flagsBitMap, String name, @Nullable JavaType owner,
                        @Nullable JavaType type, @Nullable List<FullyQualified> annotations) {
            this(name, owner, EnumSet.noneOf(Flag.class), () -> type,
                    () -> annotations == null ? Collections.emptyList() : annotations);
        }

        public Variable(String name, @Nullable JavaType owner, Set<Flag> flags, Supplier<@Nullable JavaType> type,
                        Supplier<List<FullyQualified>> annotations) {
            this.name = name;
            this.owner = owner;
            this.flags = flags;
            this.type = new Lazy<>(type);
            this.annotations = new Lazy<>(annotations);
        }

        public String getName() {
            return name;
        }

        /**
         * The class of a field; the method of a local variable or parameter.
         */
        public @Nullable JavaType getOwner() {
            return owner;
        }

        public @Nullable JavaType getType() {
            return type.get();
        }

        public List<FullyQualified> getAnnotations() {
            return annotations.get();
        }

        public boolean hasFlags(Flag... test) {
            for (Flag flag : test) {
                if (!flags.contains(flag)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return (owner == null ? "" : owner.toString()) + "{name=" + name + "}";
        }
    }

    final class Intersection implements JavaType {
        private final List<JavaType> bounds;

        public Intersection(List<JavaType> bounds) {
            this.bounds = bounds;
        }

        public List<JavaType> getBounds() {
            return bounds;
        }

        @Override
        public String toString() {
            return bounds.stream().map(String::valueOf).collect(Collectors.joining(" & "));
        }
    }

    /**
     * The type of a name that does not resolve.
     */
    final class Unknown implements JavaType {
        public static final Unknown INSTANCE = new Unknown();

        private Unknown() {
        }

        @Override
        public String toString() {
            return "Unknown";
        }
    }
}
