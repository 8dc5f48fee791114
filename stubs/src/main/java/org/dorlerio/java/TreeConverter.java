/*
 * Stand-in for the host framework: turns one compilation unit of the JDK compiler, parsed and
 * attributed, into the stand-in Java tree. Each node covers a run of tokens; the tokens that no
 * child covers become the node's own text.
 */
package org.dorlerio.java;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;

import com.sun.source.tree.ArrayAccessTree;
import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.AssertTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.BindingPatternTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.BreakTree;
import com.sun.source.tree.CaseTree;
import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ContinueTree;
import com.sun.source.tree.DoWhileLoopTree;
import com.sun.source.tree.EnhancedForLoopTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ForLoopTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.IfTree;
import com.sun.source.tree.ImportTree;
import com.sun.source.tree.InstanceOfTree;
import com.sun.source.tree.LabeledStatementTree;
import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberReferenceTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.NewArrayTree;
import com.sun.source.tree.NewClassTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.ReturnTree;
import com.sun.source.tree.SwitchExpressionTree;
import com.sun.source.tree.SwitchTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.TryTree;
import com.sun.source.tree.TypeCastTree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.UnionTypeTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.tree.WhileLoopTree;
import com.sun.source.tree.YieldTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JNode;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;

final class TreeConverter {
    private final CompilationUnitTree unit;
    private final Trees trees;
    private final SourcePositions positions;
    private final TypeMapping types;
    private final Tokens tokens;
    /**
     * The first and last token of every node built so far; a node with no tokens sits before
     * its first.
     */
    private final Map<J, int[]> ranges = new IdentityHashMap<>();

    TreeConverter(CompilationUnitTree unit, String source, Trees trees, TypeMapping types) {
        this.unit = unit;
        this.trees = trees;
        this.positions = trees.getSourcePositions();
        this.types = types;
        this.tokens = Tokens.lex(source);
    }

    J.CompilationUnit convert(Path sourcePath, List<Path> classpath) {
        TreePath path = new TreePath(unit);
        List<J.Import> imports = new ArrayList<>();
        for (ImportTree anImport : unit.getImports()) {
            if (valid(anImport)) {
                imports.add(register(new J.Import(parts(first(anImport), last(anImport), null),
                        anImport.getQualifiedIdentifier().toString(), anImport.isStatic())));
            }
        }
        List<J.ClassDeclaration> classes = new ArrayList<>();
        for (Tree type : unit.getTypeDecls()) {
            if (type instanceof ClassTree && valid(type)) {
                classes.add((J.ClassDeclaration) convert(type, path));
            }
        }
        int importsAt = unit.getPackage() != null && valid(unit.getPackage()) ? last(unit.getPackage()) + 1 : 0;
        if (importsAt < tokens.size() - 1 && ";".equals(tokens.text[importsAt])) {
            importsAt++;
        }
        List<Object> layout = new ArrayList<>();
        Object[] slots = {imports, classes};
        List<Placed> placed = new ArrayList<>();
        placed.add(imports.isEmpty() ? new Placed(importsAt, importsAt - 1, new JNode.ListSlot(0,
                Collections.emptyList(), Collections.emptyList())) : placeList(0, imports, Collections.emptyList()));
        if (!classes.isEmpty()) {
            placed.add(placeList(1, classes, Collections.emptyList()));
        }
        // The end-of-file token holds the space after the last class.
        int lastToken = tokens.size() - 1;
        layOut(0, lastToken, placed, layout, slots);
        String packageName = unit.getPackageName() == null ? "" : unit.getPackageName().toString();
        return new J.CompilationUnit(new JNode.Parts(tokens.space[0], layout, slots, null), sourcePath,
                packageName, classpath);
    }

    private J convert(Tree tree, TreePath parent) {
        TreePath path = new TreePath(parent, tree);
        return register(convertKind(tree, path));
    }

    private @Nullable J convertOrNull(@Nullable Tree tree, TreePath parent) {
        return tree == null || !valid(tree) ? null : convert(tree, parent);
    }

    private <T extends J> List<T> convertAll(@Nullable List<? extends Tree> trees, TreePath parent) {
        List<T> converted = new ArrayList<>();
        if (trees != null) {
            for (Tree tree : trees) {
                if (valid(tree)) {
                    @SuppressWarnings("unchecked") T j = (T) convert(tree, parent);
                    converted.add(j);
                }
            }
        }
        return converted;
    }

    @SuppressWarnings("unchecked")
    private J convertKind(Tree tree, TreePath path) {
        int first = first(tree);
        int last = last(tree);
        JavaType type = typeOf(path);
        switch (tree.getKind()) {
            case CLASS:
            case INTERFACE:
            case ENUM:
            case RECORD:
            case ANNOTATION_TYPE:
                return classDeclaration((ClassTree) tree, path);
            case METHOD:
                return methodDeclaration((MethodTree) tree, path);
            case VARIABLE:
                return variableDeclarations(Collections.singletonList((VariableTree) tree), path.getParentPath());
            case BLOCK: {
                BlockTree block = (BlockTree) tree;
                return new J.Block(parts(first, last, null, statements(block.getStatements(), path)), block.isStatic());
            }
            case EXPRESSION_STATEMENT:
                return convert(((ExpressionStatementTree) tree).getExpression(), path);
            case IF: {
                IfTree anIf = (IfTree) tree;
                J then = convert(anIf.getThenStatement(), path);
                J.If.Else orElse = null;
                if (anIf.getElseStatement() != null) {
                    J elseBody = convert(anIf.getElseStatement(), path);
                    orElse = register(new J.If.Else(parts(tokens.find(range(then)[1] + 1, "else"), range(elseBody)[1],
                            null, elseBody)));
                }
                return new J.If(parts(first, last, null, controlParentheses(anIf.getCondition(), path), then, orElse));
            }
            case WHILE_LOOP: {
                WhileLoopTree loop = (WhileLoopTree) tree;
                return new J.WhileLoop(parts(first, last, null, controlParentheses(loop.getCondition(), path),
                        convert(loop.getStatement(), path)));
            }
            case DO_WHILE_LOOP: {
                DoWhileLoopTree loop = (DoWhileLoopTree) tree;
                return new J.DoWhileLoop(parts(first, withoutSemicolon(last), null, convert(loop.getStatement(), path),
                        controlParentheses(loop.getCondition(), path)));
            }
            case FOR_LOOP:
                return forLoop((ForLoopTree) tree, path);
            case ENHANCED_FOR_LOOP: {
                EnhancedForLoopTree loop = (EnhancedForLoopTree) tree;
                J body = convert(loop.getStatement(), path);
                J.VariableDeclarations variable = variableDeclarations(
                        Collections.singletonList(loop.getVariable()), path);
                J.ForEachLoop.Control control = register(new J.ForEachLoop.Control(parts(first + 1,
                        range(body)[0] - 1, null, variable, convert(loop.getExpression(), path))));
                return new J.ForEachLoop(parts(first, last, null, control, body));
            }
            case LABELED_STATEMENT: {
                LabeledStatementTree labeled = (LabeledStatementTree) tree;
                return new J.Label(parts(first, last, null, identifier(first, null, null),
                        convert(labeled.getStatement(), path)));
            }
            case SWITCH: {
                SwitchTree aSwitch = (SwitchTree) tree;
                J.ControlParentheses<Expression> selector = controlParentheses(aSwitch.getExpression(), path);
                return new J.Switch(parts(first, last, null, selector, cases(aSwitch.getCases(), selector, last, path)));
            }
            case SWITCH_EXPRESSION: {
                SwitchExpressionTree aSwitch = (SwitchExpressionTree) tree;
                J.ControlParentheses<Expression> selector = controlParentheses(aSwitch.getExpression(), path);
                return new J.SwitchExpression(parts(first, last, type, selector,
                        cases(aSwitch.getCases(), selector, last, path)));
            }
            case CASE: {
                CaseTree aCase = (CaseTree) tree;
                if (aCase.getCaseKind() == CaseTree.CaseKind.RULE) {
                    return new J.Case(parts(first, last, null, convertAll(aCase.getExpressions(), path),
                            Collections.emptyList(), convert(aCase.getBody(), path)));
                }
                return new J.Case(parts(first, last, null, convertAll(aCase.getExpressions(), path),
                        statements(aCase.getStatements(), path), null));
            }
            case TRY:
                return tryStatement((TryTree) tree, path);
            case THROW:
                return new J.Throw(parts(first, withoutSemicolon(last), null,
                        convert(((ThrowTree) tree).getExpression(), path)));
            case RETURN:
                return new J.Return(parts(first, withoutSemicolon(last), null,
                        convertOrNull(((ReturnTree) tree).getExpression(), path)));
            case BREAK:
                return new J.Break(parts(first, withoutSemicolon(last), null,
                        ((BreakTree) tree).getLabel() == null ? null : identifier(first + 1, null, null)));
            case CONTINUE:
                return new J.Continue(parts(first, withoutSemicolon(last), null,
                        ((ContinueTree) tree).getLabel() == null ? null : identifier(first + 1, null, null)));
            case SYNCHRONIZED: {
                SynchronizedTree sync = (SynchronizedTree) tree;
                return new J.Synchronized(parts(first, last, null, controlParentheses(sync.getExpression(), path),
                        convert(sync.getBlock(), path)));
            }
            case ASSERT: {
                AssertTree anAssert = (AssertTree) tree;
                return new J.Assert(parts(first, withoutSemicolon(last), null, convert(anAssert.getCondition(), path),
                        convertOrNull(anAssert.getDetail(), path)));
            }
            case YIELD:
                return new J.Yield(parts(first, withoutSemicolon(last), null,
                        convert(((YieldTree) tree).getValue(), path)));
            case EMPTY_STATEMENT:
                return new J.Empty(parts(first, first - 1, null));
            case IDENTIFIER: {
                String name = ((IdentifierTree) tree).getName().toString();
                return new J.Identifier(parts(first, last, type), name, fieldType(name, path));
            }
            case MEMBER_SELECT: {
                MemberSelectTree select = (MemberSelectTree) tree;
                String name = select.getIdentifier().toString();
                return new J.FieldAccess(parts(first, last, type, convert(select.getExpression(), path),
                        identifier(last, type, fieldType(name, path))));
            }
            case METHOD_INVOCATION:
                return methodInvocation((MethodInvocationTree) tree, path, first, last, type);
            case NEW_CLASS:
                return newClass((NewClassTree) tree, path, first, last, type);
            case NEW_ARRAY: {
                NewArrayTree array = (NewArrayTree) tree;
                return new J.NewArray(parts(first, last, type, convertAll(array.getDimensions(), path),
                        array.getInitializers() == null ? null : convertAll(array.getInitializers(), path)));
            }
            case INT_LITERAL:
            case LONG_LITERAL:
            case FLOAT_LITERAL:
            case DOUBLE_LITERAL:
            case BOOLEAN_LITERAL:
            case CHAR_LITERAL:
            case STRING_LITERAL:
            case NULL_LITERAL: {
                JavaType literalType = tree.getKind() == Tree.Kind.STRING_LITERAL ? JavaType.Primitive.String
                        : tree.getKind() == Tree.Kind.NULL_LITERAL ? JavaType.Primitive.Null : type;
                return new J.Literal(parts(first, last, literalType), ((LiteralTree) tree).getValue());
            }
            case PARENTHESIZED:
                return new J.Parentheses<>(parts(first, last, type,
                        convert(((ParenthesizedTree) tree).getExpression(), path)));
            case ASSIGNMENT: {
                AssignmentTree assignment = (AssignmentTree) tree;
                return new J.Assignment(parts(first, last, type, convert(assignment.getVariable(), path),
                        convert(assignment.getExpression(), path)));
            }
            case CONDITIONAL_EXPRESSION: {
                ConditionalExpressionTree ternary = (ConditionalExpressionTree) tree;
                return new J.Ternary(parts(first, last, type, convert(ternary.getCondition(), path),
                        convert(ternary.getTrueExpression(), path), convert(ternary.getFalseExpression(), path)));
            }
            case TYPE_CAST: {
                TypeCastTree cast = (TypeCastTree) tree;
                return new J.TypeCast(parts(first, last, type, convert(cast.getType(), path),
                        convert(cast.getExpression(), path)));
            }
            case INSTANCE_OF: {
                InstanceOfTree instanceOf = (InstanceOfTree) tree;
                Tree pattern = instanceOf.getPattern();
                J clazz = pattern instanceof BindingPatternTree
                        ? variableDeclarations(Collections.singletonList(((BindingPatternTree) pattern).getVariable()),
                        new TreePath(path, pattern))
                        : convert(instanceOf.getType(), path);
                return new J.InstanceOf(parts(first, last, type, convert(instanceOf.getExpression(), path), clazz));
            }
            case LAMBDA_EXPRESSION: {
                LambdaExpressionTree lambda = (LambdaExpressionTree) tree;
                List<J> parameters = new ArrayList<>();
                for (VariableTree parameter : lambda.getParameters()) {
                    parameters.add(variableDeclarations(Collections.singletonList(parameter), path));
                }
                return new J.Lambda(parts(first, last, type, parameters, convert(lambda.getBody(), path)));
            }
            case MEMBER_REFERENCE: {
                MemberReferenceTree reference = (MemberReferenceTree) tree;
                return new J.MemberReference(parts(first, last, type,
                        convert(reference.getQualifierExpression(), path), identifier(last, null, null)),
                        methodType(path));
            }
            case ARRAY_ACCESS: {
                ArrayAccessTree access = (ArrayAccessTree) tree;
                J indexed = convert(access.getExpression(), path);
                J.ArrayDimension dimension = register(new J.ArrayDimension(parts(range(indexed)[1] + 1, last, null,
                        convert(access.getIndex(), path))));
                return new J.ArrayAccess(parts(first, last, type, indexed, dimension));
            }
            case PRIMITIVE_TYPE:
                return new J.Primitive(parts(first, last, type));
            case ARRAY_TYPE:
                return new J.ArrayType(parts(first, last, type, convert(((ArrayTypeTree) tree).getType(), path)));
            case PARAMETERIZED_TYPE: {
                ParameterizedTypeTree parameterized = (ParameterizedTypeTree) tree;
                return new J.ParameterizedType(parts(first, last, type, convert(parameterized.getType(), path),
                        convertAll(parameterized.getTypeArguments(), path)));
            }
            case UNBOUNDED_WILDCARD:
            case EXTENDS_WILDCARD:
            case SUPER_WILDCARD:
                return new J.Wildcard(parts(first, last, type));
            case UNION_TYPE:
                return new J.MultiCatch(parts(first, last, type,
                        convertAll(((UnionTypeTree) tree).getTypeAlternatives(), path)));
            case ANNOTATION:
            case TYPE_ANNOTATION:
                return new J.Annotation(parts(first, last, type,
                        convert(((com.sun.source.tree.AnnotationTree) tree).getAnnotationType(), path)));
            case ANNOTATED_TYPE:
                return convert(((com.sun.source.tree.AnnotatedTypeTree) tree).getUnderlyingType(), path);
            default:
                if (tree instanceof BinaryTree) {
                    BinaryTree binary = (BinaryTree) tree;
                    return new J.Binary(parts(first, last, type, convert(binary.getLeftOperand(), path),
                            convert(binary.getRightOperand(), path)), binary(tree.getKind()));
                } else if (tree instanceof CompoundAssignmentTree) {
                    CompoundAssignmentTree assignment = (CompoundAssignmentTree) tree;
                    return new J.AssignmentOperation(parts(first, last, type, convert(assignment.getVariable(), path),
                            convert(assignment.getExpression(), path)), assignmentOperator(tree.getKind()));
                } else if (tree instanceof UnaryTree) {
                    return new J.Unary(parts(first, last, type, convert(((UnaryTree) tree).getExpression(), path)),
                            unary(tree.getKind()));
                }
                // Forms no analysis looks into, such as an intersection type, stand as a name.
                StringBuilder text = new StringBuilder();
                for (int i = first; i <= last; i++) {
                    text.append(tokens.text[i]);
                }
                return new J.Identifier(parts(first, last, type), text.toString(), null);
        }
    }

    private J.ClassDeclaration classDeclaration(ClassTree tree, TreePath path) {
        int first = first(tree);
        int last = last(tree);
        int from = valid(tree.getModifiers()) ? last(tree.getModifiers()) + 1 : first;
        int name = tokens.find(from, tree.getSimpleName().toString());
        int open = openingBrace(name + 1);
        J.Block body = classBody(tree, path, open, last);
        JavaType type = types.symbol(trees.getElement(path));
        return new J.ClassDeclaration(parts(first, last, type, identifier(name, type, null), body));
    }

    /**
     * The first '{' from {@code from} that is not inside parentheses.
     */
    private int openingBrace(int from) {
        int depth = 0;
        for (int i = from; i < tokens.size(); i++) {
            String text = tokens.text[i];
            if ("(".equals(text)) {
                depth++;
            } else if (")".equals(text)) {
                depth--;
            } else if ("{".equals(text) && depth == 0) {
                return i;
            }
        }
        throw new IllegalStateException("No class body after token " + from);
    }

    private J.Block classBody(ClassTree tree, TreePath path, int open, int close) {
        int bodyStart = tokens.start[open];
        List<Tree> members = new ArrayList<>();
        for (Tree member : tree.getMembers()) {
            // Record components and generated members lie outside the braces, or nowhere.
            if (valid(member) && positions.getStartPosition(unit, member) > bodyStart) {
                members.add(member);
            }
        }
        return register(new J.Block(parts(open, close, null, statements(members, path)), false));
    }

    private J.MethodDeclaration methodDeclaration(MethodTree tree, TreePath path) {
        int first = first(tree);
        int last = last(tree);
        int from = first;
        for (Tree before : new Tree[]{tree.getModifiers(), tree.getReturnType()}) {
            if (before != null && valid(before)) {
                from = Math.max(from, last(before) + 1);
            }
        }
        for (Tree typeParameter : tree.getTypeParameters()) {
            from = Math.max(from, last(typeParameter) + 1);
        }
        int name = tokens.find(from, "(") - 1;
        List<J> parameters = new ArrayList<>();
        for (VariableTree parameter : tree.getParameters()) {
            parameters.add(variableDeclarations(Collections.singletonList(parameter), path));
        }
        return new J.MethodDeclaration(parts(first, last, null, identifier(name, null, null), parameters,
                convertOrNull(tree.getBody(), path)), methodType(path),
                TypeMapping.modifiers(tree.getModifiers().getFlags()), tree.getName().contentEquals("<init>"));
    }

    /**
     * Declarations that share their type and modifiers, as {@code int a = 1, b = 2;}.
     */
    private J.VariableDeclarations variableDeclarations(List<VariableTree> group, TreePath parent) {
        VariableTree head = group.get(0);
        TreePath headPath = new TreePath(parent, head);
        List<J.Annotation> annotations = convertAll(head.getModifiers().getAnnotations(), headPath);
        J typeExpression = null;
        int nameFrom = first(head);
        if (valid(head.getModifiers())) {
            nameFrom = Math.max(nameFrom, last(head.getModifiers()) + 1);
        }
        Tree typeTree = head.getType();
        if (typeTree != null && valid(typeTree) && positions.getStartPosition(unit, typeTree) >= positions.getStartPosition(unit, head)) {
            typeExpression = convert(typeTree, headPath);
            nameFrom = range(typeExpression)[1] + 1;
        }
        List<J.VariableDeclarations.NamedVariable> variables = new ArrayList<>();
        int last = -1;
        for (VariableTree variable : group) {
            TreePath path = variable == head ? headPath : new TreePath(parent, variable);
            String name = variable.getName().toString();
            int nameToken = tokens.find(nameFrom, name);
            last = withoutSemicolon(Math.max(last(variable), nameToken));
            Element element = trees.getElement(path);
            JavaType.Variable variableType = element instanceof VariableElement
                    ? types.variable((VariableElement) element) : null;
            JavaType type = variableType == null ? null : variableType.getType();
            J initializer = convertOrNull(variable.getInitializer(), path);
            if (initializer != null && range(initializer)[0] <= nameToken) {
                // An enum constant's arguments are not an initializer in the source.
                initializer = null;
            }
            variables.add(register(new J.VariableDeclarations.NamedVariable(parts(nameToken, last, type,
                    identifier(nameToken, type, variableType), initializer), variableType)));
            nameFrom = last + 1;
        }
        J.VariableDeclarations declarations = new J.VariableDeclarations(parts(first(head), last,
                types.type(trees.getTypeMirror(headPath)), annotations, typeExpression, variables));
        return register(declarations);
    }

    /**
     * The statements of a block, a case or a class body: expression statements stand as their
     * expression, declarations that share a type stand as one.
     */
    private List<J> statements(List<? extends Tree> trees, TreePath parent) {
        List<J> statements = new ArrayList<>();
        for (int i = 0; i < trees.size(); i++) {
            Tree tree = trees.get(i);
            if (!valid(tree)) {
                continue;
            }
            if (tree instanceof VariableTree) {
                Element element = this.trees.getElement(new TreePath(parent, tree));
                if (element != null && element.getKind() == ElementKind.ENUM_CONSTANT) {
                    statements.add(enumValue((VariableTree) tree, parent));
                    continue;
                }
                List<VariableTree> group = new ArrayList<>();
                group.add((VariableTree) tree);
                long start = positions.getStartPosition(unit, tree);
                while (i + 1 < trees.size() && trees.get(i + 1) instanceof VariableTree
                        && positions.getStartPosition(unit, trees.get(i + 1)) == start) {
                    group.add((VariableTree) trees.get(++i));
                }
                statements.add(variableDeclarations(group, parent));
            } else {
                statements.add(convert(tree, parent));
            }
        }
        return statements;
    }

    private J.EnumValue enumValue(VariableTree tree, TreePath parent) {
        TreePath path = new TreePath(parent, tree);
        int name = tokens.find(first(tree), tree.getName().toString());
        List<J> arguments = new ArrayList<>();
        J.Block body = null;
        int last = name;
        if (tree.getInitializer() instanceof NewClassTree) {
            NewClassTree init = (NewClassTree) tree.getInitializer();
            TreePath initPath = new TreePath(path, init);
            arguments = convertAll(init.getArguments(), initPath);
            if (!arguments.isEmpty()) {
                last = tokens.find(range(arguments.get(arguments.size() - 1))[1] + 1, ")");
            }
            if (init.getClassBody() != null) {
                body = classBody(init.getClassBody(), new TreePath(initPath, init.getClassBody()), openingBrace(last + 1),
                        last(init.getClassBody()));
                last = range(body)[1];
            }
        }
        return register(new J.EnumValue(parts(name, last, null, identifier(name, null, null), arguments, body)));
    }

    private J forLoop(ForLoopTree tree, TreePath path) {
        int first = first(tree);
        J body = convert(tree.getStatement(), path);
        int open = first + 1;
        int close = range(body)[0] - 1;
        List<J> init = statements(tree.getInitializer(), path);
        int firstSemicolon = tokens.find(init.isEmpty() ? open : range(init.get(init.size() - 1))[1] + 1, ";");
        J condition = convertOrNull(tree.getCondition(), path);
        int secondSemicolon = tokens.find(condition == null ? firstSemicolon + 1 : range(condition)[1] + 1, ";");
        if (condition == null) {
            condition = register(new J.Empty(parts(secondSemicolon, secondSemicolon - 1, null)));
        }
        List<J> update = new ArrayList<>();
        for (ExpressionStatementTree statement : tree.getUpdate()) {
            update.add(convert(statement.getExpression(), new TreePath(path, statement)));
        }
        J.ForLoop.Control control = register(new J.ForLoop.Control(parts(open, close, null, init, condition, update)));
        return new J.ForLoop(parts(first, last(tree), null, control, body));
    }

    private J.Block cases(List<? extends CaseTree> cases, J selector, int last, TreePath path) {
        return register(new J.Block(parts(range(selector)[1] + 1, last, null, convertAll(cases, path)), false));
    }

    private J tryStatement(TryTree tree, TreePath path) {
        List<J> resources = null;
        if (!tree.getResources().isEmpty()) {
            resources = new ArrayList<>();
            for (Tree resource : tree.getResources()) {
                J declaration = resource instanceof VariableTree
                        ? variableDeclarations(Collections.singletonList((VariableTree) resource), path)
                        : convert(resource, path);
                int[] range = range(declaration);
                resources.add(register(new J.Try.Resource(parts(range[0], range[1], null, declaration))));
            }
        }
        List<J> catches = new ArrayList<>();
        for (CatchTree aCatch : tree.getCatches()) {
            TreePath catchPath = new TreePath(path, aCatch);
            J catchBody = convert(aCatch.getBlock(), catchPath);
            J parameter = variableDeclarations(Collections.singletonList(aCatch.getParameter()), catchPath);
            J.ControlParentheses<J> parentheses = register(new J.ControlParentheses<>(parts(first(aCatch) + 1,
                    range(catchBody)[0] - 1, null, parameter)));
            catches.add(register(new J.Try.Catch(parts(first(aCatch), last(aCatch), null, parentheses, catchBody))));
        }
        return new J.Try(parts(first(tree), last(tree), null, resources, convert(tree.getBlock(), path), catches,
                convertOrNull(tree.getFinallyBlock(), path)));
    }

    private J methodInvocation(MethodInvocationTree tree, TreePath path, int first, int last, @Nullable JavaType type) {
        Tree select = tree.getMethodSelect();
        TreePath selectPath = new TreePath(path, select);
        J target = null;
        int name = first(select);
        if (select instanceof MemberSelectTree) {
            target = convert(((MemberSelectTree) select).getExpression(), selectPath);
            name = last(select);
        }
        List<J> arguments = arguments(tree.getArguments(), path, last);
        JavaType.Method methodType = methodType(path);
        return new J.MethodInvocation(parts(first, last, type, target, identifier(name, null, null), arguments),
                methodType != null ? methodType : methodType(selectPath));
    }

    private J newClass(NewClassTree tree, TreePath path, int first, int last, @Nullable JavaType type) {
        J clazz = convert(tree.getIdentifier(), path);
        int close = closingParenthesis(range(clazz)[1] + 1);
        List<J> arguments = arguments(tree.getArguments(), path, close);
        J.Block body = null;
        if (tree.getClassBody() != null) {
            body = classBody(tree.getClassBody(), new TreePath(path, tree.getClassBody()), tokens.find(close, "{"), last);
        }
        return new J.NewClass(parts(first, last, type, convertOrNull(tree.getEnclosingExpression(), path), clazz,
                arguments, body), methodType(path));
    }

    private int closingParenthesis(int open) {
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            if ("(".equals(tokens.text[i])) {
                depth++;
            } else if (")".equals(tokens.text[i]) && --depth == 0) {
                return i;
            }
        }
        throw new IllegalStateException("Unbalanced parentheses after token " + open);
    }

    /**
     * The arguments of a call; a call without any has one empty argument before its ')'.
     */
    private List<J> arguments(List<? extends Tree> trees, TreePath path, int close) {
        List<J> arguments = convertAll(trees, path);
        if (arguments.isEmpty()) {
            arguments.add(register(new J.Empty(parts(close, close - 1, null))));
        }
        return arguments;
    }

    private J.ControlParentheses<Expression> controlParentheses(Tree tree, TreePath parent) {
        TreePath path = new TreePath(parent, tree);
        Tree inner = tree instanceof ParenthesizedTree ? ((ParenthesizedTree) tree).getExpression() : tree;
        J converted = convert(inner, path);
        return register(new J.ControlParentheses<>(parts(first(tree), last(tree), typeOf(path), converted)));
    }

    private J.Identifier identifier(int token, @Nullable JavaType type, JavaType.@Nullable Variable fieldType) {
        return register(new J.Identifier(parts(token, token, type), tokens.text[token], fieldType));
    }

    private JavaType.@Nullable Variable fieldType(String name, TreePath path) {
        if ("this".equals(name) || "super".equals(name)) {
            return null;
        }
        Element element = trees.getElement(path);
        return element instanceof VariableElement ? types.variable((VariableElement) element) : null;
    }

    private JavaType.@Nullable Method methodType(TreePath path) {
        Element element = trees.getElement(path);
        return element instanceof ExecutableElement ? types.method((ExecutableElement) element) : null;
    }

    private @Nullable JavaType typeOf(TreePath path) {
        try {
            return types.type(trees.getTypeMirror(path));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean valid(Tree tree) {
        long start = positions.getStartPosition(unit, tree);
        long end = positions.getEndPosition(unit, tree);
        return start >= 0 && end >= start;
    }

    private int first(Tree tree) {
        return tokens.at((int) positions.getStartPosition(unit, tree));
    }

    private int last(Tree tree) {
        return tokens.lastBefore((int) positions.getEndPosition(unit, tree));
    }

    /**
     * Leaves out the ';' that ends a statement, or the ',' after one of several declarators:
     * the enclosing node holds it.
     */
    private int withoutSemicolon(int last) {
        return ";".equals(tokens.text[last]) || ",".equals(tokens.text[last]) ? last - 1 : last;
    }

    private int[] range(J j) {
        return ranges.get(j);
    }

    /**
     * Records the tokens of a node just built: those of the last parts it was made of.
     */
    private <T extends J> T register(T j) {
        ranges.putIfAbsent(j, pendingRange);
        return j;
    }

    /**
     * A node's parts: its own tokens from {@code first} to {@code last}, and its children by slot
     * (nodes, lists of nodes or null), which the layout places by their tokens.
     */
    private JNode.Parts parts(int first, int last, @Nullable JavaType type, Object... slots) {
        List<Placed> placed = new ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) {
            Object child = slots[slot];
            if (child instanceof J) {
                int[] range = range((J) child);
                placed.add(new Placed(range[0], range[1], slot));
            } else if (child instanceof List && !((List<?>) child).isEmpty()) {
                @SuppressWarnings("unchecked") List<J> list = (List<J>) child;
                placed.add(placeList(slot, list, List.of(new JNode.Tok(Space.EMPTY, ","))));
            }
        }
        List<Object> layout = new ArrayList<>();
        Object[] fixedSlots = slots.clone();
        layOut(first, last, placed, layout, fixedSlots);
        pendingRange = new int[]{first, last};
        return new JNode.Parts(first < tokens.size() && first <= last ? tokens.space[first] : Space.EMPTY,
                layout, fixedSlots, type);
    }

    private int[] pendingRange = {0, -1};

    private Placed placeList(int slot, List<? extends J> list, List<JNode.Tok> separator) {
        List<List<JNode.Tok>> after = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            List<JNode.Tok> between = new ArrayList<>();
            if (i + 1 < list.size()) {
                for (int t = range(list.get(i))[1] + 1; t < range(list.get(i + 1))[0]; t++) {
                    between.add(new JNode.Tok(tokens.space[t], tokens.text[t]));
                }
            }
            after.add(between);
        }
        return new Placed(range(list.get(0))[0], range(list.get(list.size() - 1))[1],
                new JNode.ListSlot(slot, after, after.size() > 1 ? after.get(0) : separator));
    }

    /**
     * Fills {@code layout} with the tokens from {@code first} to {@code last} and the placed
     * children between them. A child that starts at the node's first token gives up its prefix,
     * which is the node's.
     */
    @SuppressWarnings("unchecked")
    private void layOut(int first, int last, List<Placed> placed, List<Object> layout, Object[] slots) {
        placed.sort(Comparator.<Placed>comparingInt(p -> p.first).thenComparingInt(p -> p.last));
        int next = first;
        for (Placed p : placed) {
            for (; next < p.first; next++) {
                layout.add(new JNode.Tok(next == first ? Space.EMPTY : tokens.space[next], tokens.text[next]));
            }
            if (p.item instanceof Integer) {
                int slot = (Integer) p.item;
                if (p.first == first && p.first <= p.last) {
                    slots[slot] = withoutPrefix((J) slots[slot]);
                }
                layout.add(slot);
            } else {
                JNode.ListSlot listSlot = (JNode.ListSlot) p.item;
                List<J> list = (List<J>) slots[listSlot.getSlot()];
                if (p.first == first && p.first <= p.last && !list.isEmpty()) {
                    list = new ArrayList<>(list);
                    list.set(0, withoutPrefix(list.get(0)));
                }
                slots[listSlot.getSlot()] = Collections.unmodifiableList(list);
                layout.add(listSlot);
            }
            next = Math.max(next, p.last + 1);
        }
        for (; next <= last; next++) {
            layout.add(new JNode.Tok(next == first ? Space.EMPTY : tokens.space[next], tokens.text[next]));
        }
    }

    private J withoutPrefix(J j) {
        J stripped = j.withPrefix(Space.EMPTY);
        if (stripped != j) {
            ranges.put(stripped, ranges.get(j));
        }
        return stripped;
    }

    private static final class Placed {
        final int first;
        final int last;
        final Object item;

        Placed(int first, int last, Object item) {
            this.first = first;
            this.last = last;
            this.item = item;
        }
    }

    private static J.Binary.Type binary(Tree.Kind kind) {
        switch (kind) {
            case PLUS:
                return J.Binary.Type.Addition;
            case MINUS:
                return J.Binary.Type.Subtraction;
            case MULTIPLY:
                return J.Binary.Type.Multiplication;
            case DIVIDE:
                return J.Binary.Type.Division;
            case REMAINDER:
                return J.Binary.Type.Modulo;
            case LESS_THAN:
                return J.Binary.Type.LessThan;
            case GREATER_THAN:
                return J.Binary.Type.GreaterThan;
            case LESS_THAN_EQUAL:
                return J.Binary.Type.LessThanOrEqual;
            case GREATER_THAN_EQUAL:
                return J.Binary.Type.GreaterThanOrEqual;
            case EQUAL_TO:
                return J.Binary.Type.Equal;
            case NOT_EQUAL_TO:
                return J.Binary.Type.NotEqual;
            case AND:
                return J.Binary.Type.BitAnd;
            case OR:
                return J.Binary.Type.BitOr;
            case XOR:
                return J.Binary.Type.BitXor;
            case LEFT_SHIFT:
                return J.Binary.Type.LeftShift;
            case RIGHT_SHIFT:
                return J.Binary.Type.RightShift;
            case UNSIGNED_RIGHT_SHIFT:
                return J.Binary.Type.UnsignedRightShift;
            case CONDITIONAL_OR:
                return J.Binary.Type.Or;
            case CONDITIONAL_AND:
                return J.Binary.Type.And;
            default:
                throw new IllegalArgumentException("Not a binary operator: " + kind);
        }
    }

    private static J.AssignmentOperation.Type assignmentOperator(Tree.Kind kind) {
        switch (kind) {
            case PLUS_ASSIGNMENT:
                return J.AssignmentOperation.Type.Addition;
            case MINUS_ASSIGNMENT:
                return J.AssignmentOperation.Type.Subtraction;
            case MULTIPLY_ASSIGNMENT:
                return J.AssignmentOperation.Type.Multiplication;
            case DIVIDE_ASSIGNMENT:
                return J.AssignmentOperation.Type.Division;
            case REMAINDER_ASSIGNMENT:
                return J.AssignmentOperation.Type.Modulo;
            case AND_ASSIGNMENT:
                return J.AssignmentOperation.Type.BitAnd;
            case OR_ASSIGNMENT:
                return J.AssignmentOperation.Type.BitOr;
            case XOR_ASSIGNMENT:
                return J.AssignmentOperation.Type.BitXor;
            case LEFT_SHIFT_ASSIGNMENT:
                return J.AssignmentOperation.Type.LeftShift;
            case RIGHT_SHIFT_ASSIGNMENT:
                return J.AssignmentOperation.Type.RightShift;
            default:
                return J.AssignmentOperation.Type.UnsignedRightShift;
        }
    }

    private static J.Unary.Type unary(Tree.Kind kind) {
        switch (kind) {
            case PREFIX_INCREMENT:
                return J.Unary.Type.PreIncrement;
            case PREFIX_DECREMENT:
                return J.Unary.Type.PreDecrement;
            case POSTFIX_INCREMENT:
                return J.Unary.Type.PostIncrement;
            case POSTFIX_DECREMENT:
                return J.Unary.Type.PostDecrement;
            case UNARY_PLUS:
                return J.Unary.Type.Positive;
            case UNARY_MINUS:
                return J.Unary.Type.Negative;
            case BITWISE_COMPLEMENT:
                return J.Unary.Type.Complement;
            default:
                return J.Unary.Type.Not;
        }
    }
}
