/*
 * Stand-in for the host framework: the Java syntax tree. Each nested class is one kind of node;
 * the parser builds them, with their types, from source.
 */
package org.dorlerio.java.tree;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaVisitor;

public interface J extends Tree {
    Space getPrefix();

    <J2 extends J> J2 withPrefix(Space prefix);

    /**
     * @deprecated the form with a cursor prints the node in its file.
     */
    @Deprecated
    String printTrimmed();

    String printTrimmed(Cursor cursor);

    <P> J accept(JavaVisitor<P> v, P p);

    final class CompilationUnit extends JNode implements JavaSourceFile {
        private final Path sourcePath;
        private final String packageName;
        private final List<Path> classpath;

        public CompilationUnit(Parts parts, Path sourcePath, String packageName, List<Path> classpath) {
            super(parts);
            this.sourcePath = sourcePath;
            this.packageName = packageName;
            this.classpath = classpath;
        }

        @Override
        public Path getSourcePath() {
            return sourcePath;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * The classpath the file was parsed with, for code that templates add to it.
         */
        public List<Path> getClasspath() {
            return classpath;
        }

        public List<Import> getImports() {
            return slot(0);
        }

        public CompilationUnit withImports(List<Import> imports) {
            return withSlot(0, imports);
        }

        public List<ClassDeclaration> getClasses() {
            return slot(1);
        }

        @Override
        public String printAll() {
            StringBuilder out = new StringBuilder();
            print(out, true);
            return out.toString();
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitCompilationUnit(this, p);
        }
    }

    /**
     * An import, kept as source text.
     */
    final class Import extends JNode implements Statement {
        private final String typeName;
        private final boolean isStatic;

        public Import(Parts parts, String typeName, boolean isStatic) {
            super(parts);
            this.typeName = typeName;
            this.isStatic = isStatic;
        }

        /**
         * The imported name, such as {@code java.util.List} or {@code java.util.*}.
         */
        public String getTypeName() {
            return typeName;
        }

        public boolean isStatic() {
            return isStatic;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitImport(this, p);
        }
    }

    /**
     * A class, interface, enum, record or annotation type; its modifiers, type parameters and
     * supertypes are kept as source text.
     */
    final class ClassDeclaration extends JNode implements Statement {
        public ClassDeclaration(Parts parts) {
            super(parts);
        }

        public Identifier getName() {
            return slot(0);
        }

        public String getSimpleName() {
            return getName().getSimpleName();
        }

        public Block getBody() {
            return slot(1);
        }

        @Override
        public JavaType.@Nullable FullyQualified getType() {
            return TypeUtils.asFullyQualified(type);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitClassDeclaration(this, p);
        }
    }

    final class Block extends JNode implements Statement {
        private final boolean isStatic;

        public Block(Parts parts, boolean isStatic) {
            super(parts);
            this.isStatic = isStatic;
        }

        public boolean isStatic() {
            return isStatic;
        }

        public List<Statement> getStatements() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitBlock(this, p);
        }
    }

    /**
     * A method or constructor; its modifiers, type parameters, return type and throws clause are
     * kept as source text.
     */
    final class MethodDeclaration extends JNode implements Statement {
        private final JavaType.@Nullable Method methodType;
        private final Set<Modifier.Type> modifiers;
        private final boolean constructor;

        /**
         * This stub stores the modifier set as it is passed in. hasModifier only tests membership
         * in that set.
         */
        public MethodDeclaration(Parts parts, JavaType.@Nullable Method methodType, Set<Modifier.Type> modifiers,
                                 boolean constructor) {
            super(parts);
            this.methodType = methodType;
            this.modifiers = modifiers;
            this.constructor = constructor;
        }

        public Identifier getName() {
            return slot(0);
        }

        public String getSimpleName() {
            return getName().getSimpleName();
        }

        public List<Statement> getParameters() {
            return slot(1);
        }

        public @Nullable Block getBody() {
            return slot(2);
        }

        public JavaType.@Nullable Method getMethodType() {
            return methodType;
        }

        public boolean hasModifier(Modifier.Type modifier) {
            return modifiers.contains(modifier);
        }

        public boolean isConstructor() {
            return constructor;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitMethodDeclaration(this, p);
        }
    }

    /**
     * Holds the modifier keywords; the stand-in keeps modifiers as source text.
     */
    final class Modifier {
        /**
         * In this stub no Modifier nodes exist; only the keyword enum is used.
         */
        private Modifier() {
        }

        public enum Type {
            Default,
            Public,
            Protected,
            Private,
            Abstract,
            Static,
            Final,
            Sealed,
            NonSealed,
            Transient,
            Volatile,
            Synchronized,
            Native,
            Strictfp
        }
    }

    /**
     * Declarations of one or more variables of one type: a local, a field, a parameter, a
     * resource or a pattern binding. Modifiers are kept as source text.
     */
    final class VariableDeclarations extends JNode implements Statement {
        public VariableDeclarations(Parts parts) {
            super(parts);
        }

        public List<Annotation> getAllAnnotations() {
            return slot(0);
        }

        public @Nullable TypeTree getTypeExpression() {
            return slot(1);
        }

        public VariableDeclarations withTypeExpression(@Nullable TypeTree typeExpression) {
            return withSlot(1, typeExpression);
        }

        public List<VariableDeclarations.NamedVariable> getVariables() {
            return slot(2);
        }

        public VariableDeclarations withVariables(List<VariableDeclarations.NamedVariable> variables) {
            // List.copyOf throws NullPointerException on a null element. Later changes to the
            // caller's list do not reach the node.
            return withSlot(2, List.copyOf(variables));
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitVariableDeclarations(this, p);
        }

        public static final class NamedVariable extends JNode implements NameTree {
            private final JavaType.@Nullable Variable variableType;

            public NamedVariable(Parts parts, JavaType.@Nullable Variable variableType) {
                super(parts);
                this.variableType = variableType;
            }

            public Identifier getName() {
                return slot(0);
            }

            public String getSimpleName() {
                return getName().getSimpleName();
            }

            public @Nullable Expression getInitializer() {
                return slot(1);
            }

            public NamedVariable withInitializer(@Nullable Expression initializer) {
                return withSlot(1, initializer);
            }

            public JavaType.@Nullable Variable getVariableType() {
                return variableType;
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitVariable(this, p);
            }
        }
    }

    final class If extends JNode implements Statement {
        public If(Parts parts) {
            super(parts);
        }

        public ControlParentheses<Expression> getIfCondition() {
            return slot(0);
        }

        public Statement getThenPart() {
            return slot(1);
        }

        public @Nullable Else getElsePart() {
            return slot(2);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitIf(this, p);
        }

        public static final class Else extends JNode {
            public Else(Parts parts) {
                super(parts);
            }

            public Statement getBody() {
                return slot(0);
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitElse(this, p);
            }
        }
    }

    final class WhileLoop extends JNode implements Statement {
        public WhileLoop(Parts parts) {
            super(parts);
        }

        public ControlParentheses<Expression> getCondition() {
            return slot(0);
        }

        public Statement getBody() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitWhileLoop(this, p);
        }
    }

    final class DoWhileLoop extends JNode implements Statement {
        public DoWhileLoop(Parts parts) {
            super(parts);
        }

        public Statement getBody() {
            return slot(0);
        }

        public ControlParentheses<Expression> getWhileCondition() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitDoWhileLoop(this, p);
        }
    }

    final class ForLoop extends JNode implements Statement {
        public ForLoop(Parts parts) {
            super(parts);
        }

        public Control getControl() {
            return slot(0);
        }

        public Statement getBody() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitForLoop(this, p);
        }

        public static final class Control extends JNode {
            public Control(Parts parts) {
                super(parts);
            }

            public List<Statement> getInit() {
                return slot(0);
            }

            /**
             * A {@link J.Empty} when the loop has no condition.
             */
            public Expression getCondition() {
                return slot(1);
            }

            public List<Statement> getUpdate() {
                return slot(2);
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitForControl(this, p);
            }
        }
    }

    final class ForEachLoop extends JNode implements Statement {
        public ForEachLoop(Parts parts) {
            super(parts);
        }

        public Control getControl() {
            return slot(0);
        }

        public Statement getBody() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitForEachLoop(this, p);
        }

        public static final class Control extends JNode {
            public Control(Parts parts) {
                super(parts);
            }

            public VariableDeclarations getVariable() {
                return slot(0);
            }

            public Expression getIterable() {
                return slot(1);
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitForEachControl(this, p);
            }
        }
    }

    final class Switch extends JNode implements Statement {
        public Switch(Parts parts) {
            super(parts);
        }

        public ControlParentheses<Expression> getSelector() {
            return slot(0);
        }

        /**
         * A block whose statements are the {@link J.Case}s.
         */
        public Block getCases() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitSwitch(this, p);
        }
    }

    final class SwitchExpression extends JNode implements Expression {
        public SwitchExpression(Parts parts) {
            super(parts);
        }

        public ControlParentheses<Expression> getSelector() {
            return slot(0);
        }

        public Block getCases() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitSwitchExpression(this, p);
        }
    }

    final class Case extends JNode implements Statement {
        public Case(Parts parts) {
            super(parts);
        }

        /**
         * The labels; empty for {@code default}.
         */
        public List<Expression> getExpressions() {
            return slot(0);
        }

        /**
         * The statements of a {@code case ... :}; empty for {@code case ... ->}.
         */
        public List<Statement> getStatements() {
            return slot(1);
        }

        /**
         * What follows the arrow of a {@code case ... ->}; null for {@code case ... :}.
         */
        public @Nullable J getBody() {
            return slot(2);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitCase(this, p);
        }
    }

    final class Try extends JNode implements Statement {
        public Try(Parts parts) {
            super(parts);
        }

        public @Nullable List<Resource> getResources() {
            return slot(0);
        }

        public Block getBody() {
            return slot(1);
        }

        public List<Catch> getCatches() {
            return slot(2);
        }

        public @Nullable Block getFinally() {
            return slot(3);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitTry(this, p);
        }

        /**
         * In this stub a resource has no accessor of its own for its declaration or expression;
         * its content is reachable only through the node's children.
         */
        public static final class Resource extends JNode {
            public Resource(Parts parts) {
                super(parts);
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitTryResource(this, p);
            }
        }

        public static final class Catch extends JNode {
            public Catch(Parts parts) {
                super(parts);
            }

            public ControlParentheses<VariableDeclarations> getParameter() {
                return slot(0);
            }

            public Block getBody() {
                return slot(1);
            }

            @Override
            public <P> J accept(JavaVisitor<P> v, P p) {
                return v.visitCatch(this, p);
            }
        }
    }

    /**
     * In this stub a throw has no accessor of its own for the thrown expression; it is reachable
     * only through the node's children.
     */
    final class Throw extends JNode implements Statement {
        public Throw(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitThrow(this, p);
        }
    }

    final class Return extends JNode implements Statement {
        public Return(Parts parts) {
            super(parts);
        }

        public @Nullable Expression getExpression() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitReturn(this, p);
        }
    }

    final class Break extends JNode implements Statement {
        public Break(Parts parts) {
            super(parts);
        }

        public @Nullable Identifier getLabel() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitBreak(this, p);
        }
    }

    final class Continue extends JNode implements Statement {
        public Continue(Parts parts) {
            super(parts);
        }

        public @Nullable Identifier getLabel() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitContinue(this, p);
        }
    }

    final class Label extends JNode implements Statement {
        public Label(Parts parts) {
            super(parts);
        }

        public Identifier getLabel() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitLabel(this, p);
        }
    }

    /**
     * In this stub there is no accessor for the lock or the block; both are reachable only through
     * the node's children.
     */
    final class Synchronized extends JNode implements Statement {
        public Synchronized(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitSynchronized(this, p);
        }
    }

    /**
     * In this stub there is no accessor for the condition or the detail message; they are
     * reachable only through the node's children.
     */
    final class Assert extends JNode implements Statement {
        public Assert(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitAssert(this, p);
        }
    }

    /**
     * In this stub there is no accessor for the yielded value; it is reachable only through the
     * node's children.
     */
    final class Yield extends JNode implements Statement {
        public Yield(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitYield(this, p);
        }
    }

    /**
     * An enum constant, with its arguments and body.
     */
    final class EnumValue extends JNode implements Statement {
        /**
         * In this stub there is no accessor for the name, arguments or body; they are reachable
         * only through the node's children.
         */
        public EnumValue(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitEnumValue(this, p);
        }
    }

    /**
     * Nothing: an empty statement, a missing loop condition or an empty argument list.
     */
    final class Empty extends JNode implements Statement, Expression {
        public Empty(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitEmpty(this, p);
        }
    }

    final class Identifier extends JNode implements Expression, TypeTree {
        private final String simpleName;
        private final JavaType.@Nullable Variable fieldType;

        public Identifier(Parts parts, String simpleName, JavaType.@Nullable Variable fieldType) {
            super(parts);
            this.simpleName = simpleName;
            this.fieldType = fieldType;
        }

        public String getSimpleName() {
            return simpleName;
        }

        /**
         * The variable this name refers to: a local, a parameter or a field.
         */
        public JavaType.@Nullable Variable getFieldType() {
            return fieldType;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitIdentifier(this, p);
        }
    }

    final class FieldAccess extends JNode implements Expression, TypeTree {
        public FieldAccess(Parts parts) {
            super(parts);
        }

        public Expression getTarget() {
            return slot(0);
        }

        public Identifier getName() {
            return slot(1);
        }

        public String getSimpleName() {
            return getName().getSimpleName();
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitFieldAccess(this, p);
        }
    }

    final class MethodInvocation extends JNode implements MethodCall, Statement {
        private final JavaType.@Nullable Method methodType;

        public MethodInvocation(Parts parts, JavaType.@Nullable Method methodType) {
            super(parts);
            this.methodType = methodType;
        }

        public @Nullable Expression getSelect() {
            return slot(0);
        }

        public Identifier getName() {
            return slot(1);
        }

        public String getSimpleName() {
            return getName().getSimpleName();
        }

        /**
         * The arguments; a call without any has one {@link J.Empty}.
         */
        public List<Expression> getArguments() {
            return slot(2);
        }

        public MethodInvocation withArguments(List<Expression> arguments) {
            // Copied with List.copyOf, so a null argument throws NullPointerException. A call that
            // should have no arguments needs a J.Empty, not an empty list.
            return withSlot(2, List.copyOf(arguments));
        }

        @Override
        public JavaType.@Nullable Method getMethodType() {
            return methodType;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitMethodInvocation(this, p);
        }
    }

    final class NewClass extends JNode implements MethodCall, Statement {
        private final JavaType.@Nullable Method constructorType;

        public NewClass(Parts parts, JavaType.@Nullable Method constructorType) {
            super(parts);
            this.constructorType = constructorType;
        }

        /**
         * In this stub slot 0 has no getter; the class name is read from slot 1.
         */
        public @Nullable TypeTree getClazz() {
            return slot(1);
        }

        /**
         * The arguments; a {@code new} without any has one {@link J.Empty}.
         */
        public List<Expression> getArguments() {
            return slot(2);
        }

        /**
         * The body of an anonymous class.
         */
        public @Nullable Block getBody() {
            return slot(3);
        }

        @Override
        public JavaType.@Nullable Method getMethodType() {
            return constructorType;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitNewClass(this, p);
        }
    }

    /**
     * An array creation or initializer; the element type is kept as source text.
     */
    final class NewArray extends JNode implements Expression {
        /**
         * In this stub there is no accessor for dimensions or the initializer; they are reachable
         * only through the node's children.
         */
        public NewArray(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitNewArray(this, p);
        }
    }

    final class Literal extends JNode implements Expression {
        private final @Nullable Object value;

        public Literal(Parts parts, @Nullable Object value) {
            super(parts);
            this.value = value;
        }

        /**
         * The value; null for the {@code null} literal.
         */
        public @Nullable Object getValue() {
            return value;
        }

        @Override
        public JavaType.Primitive getType() {
            // The stored type is cast, so a literal whose type is not a Primitive throws
            // ClassCastException here instead of returning it.
            return (JavaType.Primitive) type;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitLiteral(this, p);
        }
    }

    final class Binary extends JNode implements Expression {
        public enum Type {
            Addition,
            Subtraction,
            Multiplication,
            Division,
            Modulo,
            LessThan,
            GreaterThan,
            LessThanOrEqual,
            GreaterThanOrEqual,
            Equal,
            NotEqual,
            BitAnd,
            BitOr,
            BitXor,
            LeftShift,
            RightShift,
            UnsignedRightShift,
            Or,
            And
        }

        private final Type operator;

        public Binary(Parts parts, Type operator) {
            super(parts);
            this.operator = operator;
        }

        public Expression getLeft() {
            return slot(0);
        }

        public Binary withLeft(Expression left) {
            return withSlot(0, left);
        }

        public Type getOperator() {
            return operator;
        }

        public Expression getRight() {
            return slot(1);
        }

        public Binary withRight(Expression right) {
            return withSlot(1, right);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitBinary(this, p);
        }
    }

    final class Unary extends JNode implements Expression, Statement {
        public enum Type {
            PreIncrement,
            PreDecrement,
            PostIncrement,
            PostDecrement,
            Positive,
            Negative,
            Complement,
            Not
        }

        private final Type operator;

        public Unary(Parts parts, Type operator) {
            super(parts);
            this.operator = operator;
        }

        public Type getOperator() {
            return operator;
        }

        public Expression getExpression() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitUnary(this, p);
        }
    }

    final class Assignment extends JNode implements Expression, Statement {
        public Assignment(Parts parts) {
            super(parts);
        }

        public Expression getVariable() {
            return slot(0);
        }

        public Expression getAssignment() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitAssignment(this, p);
        }
    }

    final class AssignmentOperation extends JNode implements Expression, Statement {
        public enum Type {
            Addition,
            Subtraction,
            Multiplication,
            Division,
            Modulo,
            BitAnd,
            BitOr,
            BitXor,
            LeftShift,
            RightShift,
            UnsignedRightShift
        }

        private final Type operator;

        public AssignmentOperation(Parts parts, Type operator) {
            super(parts);
            this.operator = operator;
        }

        public Expression getVariable() {
            return slot(0);
        }

        public Type getOperator() {
            return operator;
        }

        public Expression getAssignment() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitAssignmentOperation(this, p);
        }
    }

    final class Ternary extends JNode implements Expression {
        public Ternary(Parts parts) {
            super(parts);
        }

        public Expression getCondition() {
            return slot(0);
        }

        public Expression getTruePart() {
            return slot(1);
        }

        public Expression getFalsePart() {
            return slot(2);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitTernary(this, p);
        }
    }

    final class TypeCast extends JNode implements Expression {
        public TypeCast(Parts parts) {
            super(parts);
        }

        public TypeTree getClazz() {
            return slot(0);
        }

        public Expression getExpression() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitTypeCast(this, p);
        }
    }

    final class InstanceOf extends JNode implements Expression {
        public InstanceOf(Parts parts) {
            super(parts);
        }

        public Expression getExpression() {
            return slot(0);
        }

        /**
         * The type, or the pattern's declaration for {@code x instanceof T t}.
         */
        public J getClazz() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitInstanceOf(this, p);
        }
    }

    final class Lambda extends JNode implements Expression {
        public Lambda(Parts parts) {
            super(parts);
        }

        /**
         * A {@link J.Block} or an {@link Expression}.
         */
        public J getBody() {
            // In this stub the parameters in slot 0 have no getter; only the body is exposed.
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitLambda(this, p);
        }
    }

    final class MemberReference extends JNode implements MethodCall {
        private final JavaType.@Nullable Method methodType;

        public MemberReference(Parts parts, JavaType.@Nullable Method methodType) {
            super(parts);
            this.methodType = methodType;
        }

        public Expression getContaining() {
            return slot(0);
        }

        public Identifier getReference() {
            return slot(1);
        }

        @Override
        public JavaType.@Nullable Method getMethodType() {
            return methodType;
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitMemberReference(this, p);
        }
    }

    final class Parentheses<J2 extends J> extends JNode implements Expression {
        public Parentheses(Parts parts) {
            super(parts);
        }

        public J2 getTree() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitParentheses(this, p);
        }
    }

    /**
     * The parentheses around the condition of an if, a loop, a switch or synchronized, and
     * around a catch parameter.
     */
    final class ControlParentheses<J2 extends J> extends JNode implements Expression {
        public ControlParentheses(Parts parts) {
            super(parts);
        }

        public J2 getTree() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitControlParentheses(this, p);
        }
    }

    final class ArrayAccess extends JNode implements Expression {
        public ArrayAccess(Parts parts) {
            super(parts);
        }

        public Expression getIndexed() {
            return slot(0);
        }

        public ArrayDimension getDimension() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitArrayAccess(this, p);
        }
    }

    final class ArrayDimension extends JNode {
        public ArrayDimension(Parts parts) {
            super(parts);
        }

        public Expression getIndex() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitArrayDimension(this, p);
        }
    }

    /**
     * An annotation; its arguments are kept as source text.
     */
    final class Annotation extends JNode implements Expression {
        public Annotation(Parts parts) {
            super(parts);
        }

        public NameTree getAnnotationType() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitAnnotation(this, p);
        }
    }

    final class ParameterizedType extends JNode implements TypeTree, Expression {
        public ParameterizedType(Parts parts) {
            super(parts);
        }

        public NameTree getClazz() {
            return slot(0);
        }

        public List<Expression> getTypeParameters() {
            return slot(1);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitParameterizedType(this, p);
        }
    }

    final class ArrayType extends JNode implements TypeTree, Expression {
        public ArrayType(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitArrayType(this, p);
        }
    }

    final class Primitive extends JNode implements TypeTree, Expression {
        public Primitive(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitPrimitive(this, p);
        }
    }

    /**
     * A wildcard type argument; its bound is kept as source text.
     */
    final class Wildcard extends JNode implements TypeTree, Expression {
        public Wildcard(Parts parts) {
            super(parts);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitWildcard(this, p);
        }
    }

    /**
     * The type of a catch parameter that names several exceptions.
     */
    final class MultiCatch extends JNode implements TypeTree {
        public MultiCatch(Parts parts) {
            super(parts);
        }

        public List<NameTree> getAlternatives() {
            return slot(0);
        }

        @Override
        public <P> J accept(JavaVisitor<P> v, P p) {
            return v.visitMultiCatch(this, p);
        }
    }
}
