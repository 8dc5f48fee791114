/*
 * Stand-in for the host framework: a visitor of the Java tree. Each visitX method visits the
 * node's children in source order; a child it gets back in place of the original replaces it,
 * and a node whose children all come back unchanged is kept as it is.
 */
package org.dorlerio.java;

import org.jspecify.annotations.Nullable;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JNode;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;

public class JavaVisitor<P> extends TreeVisitor<J, P> {

    @Override
    protected @Nullable J accept(J tree, P p) {
        return tree.accept(this, p);
    }

    /**
     * Called for every space, in source order.
     */
    public Space visitSpace(Space space, Space.Location location, P p) {
        return space;
    }

    /**
     * Called for every statement, before the method of its kind visits its children.
     */
    public Statement visitStatement(Statement statement, P p) {
        return statement;
    }

    /**
     * Called for every expression, before the method of its kind visits its children.
     */
    public Expression visitExpression(Expression expression, P p) {
        return expression;
    }

    /**
     * What every visitX method does: the node's prefix, then {@link #visitStatement} and
     * {@link #visitExpression} where the node is one, then its children.
     */
    @SuppressWarnings("unchecked")
    protected <T extends J> T visitNode(T node, P p) {
        visitSpace(node.getPrefix(), Space.Location.ANY, p);
        J j = node;
        if (j instanceof Statement) {
            j = visitStatement((Statement) j, p);
        }
        if (j instanceof Expression) {
            j = visitExpression((Expression) j, p);
        }
        // Every space, prefixes and inner spaces alike, reaches visitSpace as Space.Location.ANY
        // in this stub, whereas the framework's visitor passes each space's own location, such as
        // a block's end or a method's parameters, so an override that branches on the location
        // sees only ANY here.
        return (T) ((JNode) j).mapChildren(child -> visit(child, p), space -> visitSpace(space, Space.Location.ANY, p));
    }

    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit compilationUnit, P p) {
        return visitNode(compilationUnit, p);
    }

    public J.Import visitImport(J.Import importNode, P p) {
        return visitNode(importNode, p);
    }

    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDeclaration, P p) {
        return visitNode(classDeclaration, p);
    }

    public J.Block visitBlock(J.Block block, P p) {
        return visitNode(block, p);
    }

    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration methodDeclaration, P p) {
        return visitNode(methodDeclaration, p);
    }

    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations variableDeclarations, P p) {
        return visitNode(variableDeclarations, p);
    }

    public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable namedVariable, P p) {
        return visitNode(namedVariable, p);
    }

    public J.If visitIf(J.If ifNode, P p) {
        return visitNode(ifNode, p);
    }

    public J.If.Else visitElse(J.If.Else elseNode, P p) {
        return visitNode(elseNode, p);
    }

    public J.WhileLoop visitWhileLoop(J.WhileLoop whileLoop, P p) {
        return visitNode(whileLoop, p);
    }

    public J.DoWhileLoop visitDoWhileLoop(J.DoWhileLoop doWhileLoop, P p) {
        return visitNode(doWhileLoop, p);
    }

    public J.ForLoop visitForLoop(J.ForLoop forLoop, P p) {
        return visitNode(forLoop, p);
    }

    public J.ForLoop.Control visitForControl(J.ForLoop.Control control, P p) {
        return visitNode(control, p);
    }

    public J.ForEachLoop visitForEachLoop(J.ForEachLoop forEachLoop, P p) {
        return visitNode(forEachLoop, p);
    }

    public J.ForEachLoop.Control visitForEachControl(J.ForEachLoop.Control control, P p) {
        return visitNode(control, p);
    }

    public J.Switch visitSwitch(J.Switch switchNode, P p) {
        return visitNode(switchNode, p);
    }

    public J.SwitchExpression visitSwitchExpression(J.SwitchExpression switchExpression, P p) {
        return visitNode(switchExpression, p);
    }

    public J.Case visitCase(J.Case caseNode, P p) {
        return visitNode(caseNode, p);
    }

    public J.Try visitTry(J.Try tryNode, P p) {
        return visitNode(tryNode, p);
    }

    public J.Try.Resource visitTryResource(J.Try.Resource resource, P p) {
        return visitNode(resource, p);
    }

    public J.Try.Catch visitCatch(J.Try.Catch aCatch, P p) {
        return visitNode(aCatch, p);
    }

    public J.Throw visitThrow(J.Throw throwNode, P p) {
        return visitNode(throwNode, p);
    }

    public J.Return visitReturn(J.Return returnNode, P p) {
        return visitNode(returnNode, p);
    }

    public J.Break visitBreak(J.Break breakNode, P p) {
        return visitNode(breakNode, p);
    }

    public J.Continue visitContinue(J.Continue continueNode, P p) {
        return visitNode(continueNode, p);
    }

    public J.Label visitLabel(J.Label label, P p) {
        return visitNode(label, p);
    }

    public J.Synchronized visitSynchronized(J.Synchronized synchronizedNode, P p) {
        return visitNode(synchronizedNode, p);
    }

    public J.Assert visitAssert(J.Assert assertNode, P p) {
        return visitNode(assertNode, p);
    }

    public J.Yield visitYield(J.Yield yieldNode, P p) {
        return visitNode(yieldNode, p);
    }

    public J.EnumValue visitEnumValue(J.EnumValue enumValue, P p) {
        return visitNode(enumValue, p);
    }

    public J.Empty visitEmpty(J.Empty empty, P p) {
        return visitNode(empty, p);
    }

    public J.Identifier visitIdentifier(J.Identifier identifier, P p) {
        return visitNode(identifier, p);
    }

    public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, P p) {
        return visitNode(fieldAccess, p);
    }

    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation methodInvocation, P p) {
        return visitNode(methodInvocation, p);
    }

    public J.NewClass visitNewClass(J.NewClass newClass, P p) {
        return visitNode(newClass, p);
    }

    public J.NewArray visitNewArray(J.NewArray newArray, P p) {
        return visitNode(newArray, p);
    }

    public J.Literal visitLiteral(J.Literal literal, P p) {
        return visitNode(literal, p);
    }

    public J.Binary visitBinary(J.Binary binary, P p) {
        return visitNode(binary, p);
    }

    public J.Unary visitUnary(J.Unary unary, P p) {
        return visitNode(unary, p);
    }

    public J.Assignment visitAssignment(J.Assignment assignment, P p) {
        return visitNode(assignment, p);
    }

    public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignmentOperation, P p) {
        return visitNode(assignmentOperation, p);
    }

    public J.Ternary visitTernary(J.Ternary ternary, P p) {
        return visitNode(ternary, p);
    }

    public J.TypeCast visitTypeCast(J.TypeCast typeCast, P p) {
        return visitNode(typeCast, p);
    }

    public J.InstanceOf visitInstanceOf(J.InstanceOf instanceOf, P p) {
        return visitNode(instanceOf, p);
    }

    public J.Lambda visitLambda(J.Lambda lambda, P p) {
        return visitNode(lambda, p);
    }

    public J.MemberReference visitMemberReference(J.MemberReference memberReference, P p) {
        return visitNode(memberReference, p);
    }

    public <T extends J> J.Parentheses<T> visitParentheses(J.Parentheses<T> parentheses, P p) {
        return visitNode(parentheses, p);
    }

    public <T extends J> J.ControlParentheses<T> visitControlParentheses(J.ControlParentheses<T> controlParentheses, P p) {
        return visitNode(controlParentheses, p);
    }

    public J.ArrayAccess visitArrayAccess(J.ArrayAccess arrayAccess, P p) {
        return visitNode(arrayAccess, p);
    }

    public J.ArrayDimension visitArrayDimension(J.ArrayDimension arrayDimension, P p) {
        return visitNode(arrayDimension, p);
    }

    public J.Annotation visitAnnotation(J.Annotation annotation, P p) {
        return visitNode(annotation, p);
    }

    public J.ParameterizedType visitParameterizedType(J.ParameterizedType parameterizedType, P p) {
        return visitNode(parameterizedType, p);
    }

    public J.ArrayType visitArrayType(J.ArrayType arrayType, P p) {
        return visitNode(arrayType, p);
    }

    public J.Primitive visitPrimitive(J.Primitive primitive, P p) {
        return visitNode(primitive, p);
    }

    public J.Wildcard visitWildcard(J.Wildcard wildcard, P p) {
        return visitNode(wildcard, p);
    }

    public J.MultiCatch visitMultiCatch(J.MultiCatch multiCatch, P p) {
        return visitNode(multiCatch, p);
    }
}
