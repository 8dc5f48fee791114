package org.dorlerio.analysis.java.controlflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.NameTree;
import org.dorlerio.java.tree.Statement;

/**
 * Builds control flow graphs for Java source files.
 * Graphs are built for method bodies, lambdas and blocks directly under a class declaration.
 */
class ControlFlowGraphBuilder {

    /**
     * Result of building control flow graphs for an entire source file.
     */
    @Getter
    @RequiredArgsConstructor
    public static class Result {
        private final Map<J.MethodDeclaration, ControlFlowGraph> methodGraphs;
        private final Map<J.Lambda, ControlFlowGraph> lambdaGraphs;
        private final Map<J.Block, ControlFlowGraph> initializerGraphs;
    }

    /**
     * Builds control flow graphs for all eligible elements in the compilation unit.
     */
    public ControlFlowGraphs build(JavaSourceFile cu) {
        // Identity maps key the graphs by tree instance. A lookup must pass the same object that
        // was visited, because an equal copy made by a later transformation will not match.
        Map<J.MethodDeclaration, ControlFlowGraph> methodGraphs = new IdentityHashMap<>();
        Map<J.Lambda, ControlFlowGraph> lambdaGraphs = new IdentityHashMap<>();
        Map<J.Block, ControlFlowGraph> initializerGraphs = new IdentityHashMap<>();

        // Use a single visitor to find and build all CFGs
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, Integer p) {
                // Build CFG for concrete methods (those with bodies)
                if (method.getBody() != null) {
                    // getCursor() points at the method at this moment. The graph builder anchors
                    // the cursors of every mapped node to this path.
                    ControlFlowGraph cfg = buildMethodCfg(getCursor());
                    methodGraphs.put(method, cfg);
                }
                // Calling super continues into the body, so lambdas and the methods of local or
                // anonymous classes inside it also get their own graphs.
                return super.visitMethodDeclaration(method, p);
            }

            @Override
            public J.Lambda visitLambda(J.Lambda lambda, Integer p) {
                // Always build CFG for lambdas we encounter
                ControlFlowGraph cfg = buildLambdaCfg(getCursor());
                lambdaGraphs.put(lambda, cfg);
                return super.visitLambda(lambda, p);
            }

            @Override
            public J.Block visitBlock(J.Block block, Integer p) {
                // Build CFG for initializer blocks: blocks in the body of a class declaration
                Cursor parent = getCursor().getParent();
                // The rule is structural. A graph is built for any block whose cursor parent is a
                // block held by a J.ClassDeclaration, and it is stored under the initializer block.
                if (parent != null && parent.getValue() instanceof J.Block && parent.getParent() != null
                        && parent.getParent().getValue() instanceof J.ClassDeclaration) {
                    ControlFlowGraph cfg = buildInitializerCfg(getCursor());
                    initializerGraphs.put(block, cfg);
                }
                return super.visitBlock(block, p);
            }
        }.visit(cu, 0);

        // Callers get read-only views. The identity maps behind them are not reachable from
        // anywhere else.
        return new ControlFlowGraphs(
            Collections.unmodifiableMap(methodGraphs),
            Collections.unmodifiableMap(lambdaGraphs),
            Collections.unmodifiableMap(initializerGraphs)
        );
    }
    
    /**
     * Builds a control flow graph for a method declaration.
     *
     * @param cursor The cursor pointing to the method declaration
     * @return The control flow graph
     */
    public static ControlFlowGraph buildMethodCfg(Cursor cursor) {
        // The cursor must point at a J.MethodDeclaration, otherwise this assignment throws
        // ClassCastException.
        J.MethodDeclaration method = cursor.getValue();
        JControlFlowGraph.Builder builder = new JControlFlowGraph.Builder(method, ControlFlowGraph.Scope.METHOD);
        CfgBuildingVisitor visitor = new CfgBuildingVisitor(builder, cursor);
        // A method with no body yields a graph with no blocks, because buildCfg returns early on
        // null.
        visitor.buildCfg(method.getBody());
        return builder.build();
    }

    /**
     * Builds a control flow graph for a lambda expression.
     *
     * @param cursor The cursor pointing to the lambda
     * @return The control flow graph
     */
    public static ControlFlowGraph buildLambdaCfg(Cursor cursor) {
        J.Lambda lambda = cursor.getValue();
        JControlFlowGraph.Builder builder = new JControlFlowGraph.Builder(lambda, ControlFlowGraph.Scope.LAMBDA);
        CfgBuildingVisitor visitor = new CfgBuildingVisitor(builder, cursor);

        // Handle block body
        if (lambda.getBody() instanceof J.Block) {
            // A block body is built like a method body, with returns producing their own EXIT
            // blocks.
            visitor.buildCfg((J.Block) lambda.getBody());
        } else if (lambda.getBody() instanceof Expression) {
            // Expression body - create a simple linear flow
            JavaBasicBlock entry = builder.createBlock(BasicBlock.BlockType.ENTRY);
            JavaBasicBlock exit = builder.createBlock(BasicBlock.BlockType.EXIT);
            // An expression body is one entry block holding the expression, with a single RETURN
            // edge to the exit. A body that is neither a block nor an expression gives no blocks.
            builder.mapNodeToBlock(lambda.getBody(), entry, cursor);
            builder.addEdge(entry, exit, ControlFlowEdge.EdgeType.RETURN);
        }

        return builder.build();
    }

    /**
     * Builds a control flow graph for a static or instance initializer block.
     *
     * @param cursor The cursor pointing to the block
     * @return The control flow graph
     */
    public static ControlFlowGraph buildInitializerCfg(Cursor cursor) {
        J.Block block = cursor.getValue();
        JControlFlowGraph.Builder builder = new JControlFlowGraph.Builder(block, ControlFlowGraph.Scope.INITIALIZER);
        CfgBuildingVisitor visitor = new CfgBuildingVisitor(builder, cursor);
        visitor.buildCfg(block);
        return builder.build();
    }

    /**
     * Visitor that builds the control flow graph by traversing the AST.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    private static class CfgBuildingVisitor extends JavaIsoVisitor<CfgBuildingVisitor.Context> {
        private final JControlFlowGraph.Builder builder;
        private final Cursor rootCursor;

        /**
         * Context for tracking current state during traversal.
         */
        static class Context {
            /**
             * Null means the current program point is unreachable, after return, throw, break or
             * continue.
             */
            @Nullable
            private JavaBasicBlock currentBlock;
            private final Deque<LoopContext> loopStack = new ArrayDeque<>();
            private final Deque<SwitchContext> switchStack = new ArrayDeque<>();
            private final Deque<TryContext> tryStack = new ArrayDeque<>();
            private final Map<String, JavaBasicBlock> labels = new HashMap<>();

            @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
            static class LoopContext {
                /**
                 * The continue target is the header for while and for-each loops, the condition
                 * block for do-while and the update block for for loops.
                 */
                final JavaBasicBlock continueTarget;
                final JavaBasicBlock breakTarget;
                /**
                 * The label written on the loop, which `continue label;` names.
                 */
                @Nullable
                final String label;
            }

            @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
            static class SwitchContext {
                final JavaBasicBlock breakTarget;
                /**
                 * The loops around the switch. A loop stack deeper than this at a break means a
                 * loop inside the switch is the innermost target.
                 */
                final int loopDepth;
            }

            @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
            static class TryContext {
                final List<CatchHandler> catchHandlers = new ArrayList<>();
                @Nullable
                final JavaBasicBlock finallyBlock;

                @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
                static class CatchHandler {
                    final JavaBasicBlock catchBlock;
                    final List<String> exceptionTypes; // Types this catch can handle
                }
            }
        }

        /**
         * Builds the control flow graph for the given body.
         */
        void buildCfg(J.@Nullable Block body) {
            // With a null body no blocks are created at all, so the caller gets a graph with no
            // blocks.
            if (body == null) {
                return;
            }

            // The ENTRY block is created before traversal, so it is always the first block the
            // builder creates for this body.
            Context ctx = new Context();
            ctx.currentBlock = builder.createBlock(BasicBlock.BlockType.ENTRY);
            visit(body, ctx, rootCursor);

            // Create exit block
            JavaBasicBlock exit = builder.createBlock(BasicBlock.BlockType.EXIT);

            // Connect final block to exit if it exists
            if (ctx.currentBlock != null) {
                builder.addEdge(ctx.currentBlock, exit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }
        }

        @Override
        public J.Block visitBlock(J.Block block, Context ctx) {
            // No super call here, so a nested plain block shares ctx with its enclosing
            // statements. It gets no blocks of its own.
            for (Statement stmt : block.getStatements()) {
                visit(stmt, ctx);
            }
            return block;
        }

        @Override
        public J.If visitIf(J.If ifStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                // Unreachable code
                return ifStmt;
            }

            // Map the condition to the current block so conditions are in the CFG
            builder.mapNodeToBlock(ifStmt.getIfCondition(), ctx.currentBlock, 
                new Cursor(getCursor(), ifStmt.getIfCondition()));

            // Create true branch
            JavaBasicBlock conditionBlock = ctx.currentBlock;
            JavaBasicBlock thenBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
            builder.addEdge(conditionBlock, thenBlock, ControlFlowEdge.EdgeType.TRUE_BRANCH, ifStmt.getIfCondition().getTree());

            // Process then branch
            Context thenCtx = new Context();
            thenCtx.currentBlock = thenBlock;
            // Inherit loop stack, switch stack, try stack, and labels
            thenCtx.loopStack.addAll(ctx.loopStack);
            thenCtx.switchStack.addAll(ctx.switchStack);
            thenCtx.tryStack.addAll(ctx.tryStack);
            thenCtx.labels.putAll(ctx.labels);
            visit(ifStmt.getThenPart(), thenCtx);

            boolean thenCanContinue = thenCtx.currentBlock != null;

            // Handle else branch
            Context elseCtx = null;
            boolean elseCanContinue;
            if (ifStmt.getElsePart() != null) {
                JavaBasicBlock elseBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
                builder.addEdge(conditionBlock, elseBlock, ControlFlowEdge.EdgeType.FALSE_BRANCH, ifStmt.getIfCondition().getTree());

                elseCtx = new Context();
                elseCtx.currentBlock = elseBlock;
                // Inherit loop stack, switch stack, try stack, and labels
                elseCtx.loopStack.addAll(ctx.loopStack);
                elseCtx.switchStack.addAll(ctx.switchStack);
                elseCtx.tryStack.addAll(ctx.tryStack);
                elseCtx.labels.putAll(ctx.labels);
                visit(ifStmt.getElsePart().getBody(), elseCtx);

                elseCanContinue = elseCtx.currentBlock != null;
            } else {
                // If there's no else part, the false branch can always continue...
                // ...unless the condition is always true
                elseCanContinue = !isAlwaysTrue(ifStmt.getIfCondition());
            }
            // If both branches cannot continue, then the whole if statement cannot continue.
            if (!thenCanContinue && !elseCanContinue) {
                // A null current block is the shared signal for "nothing after this point runs".
                // Every visit method checks it first and emits no edges while it is null.
                ctx.currentBlock = null;
            } else {
                // Create merge block only if needed
                JavaBasicBlock mergeBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

                // Connect branches that can continue
                if (thenCanContinue) {
                    builder.addEdge(thenCtx.currentBlock, mergeBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                }

                if (ifStmt.getElsePart() != null) {
                    if (elseCanContinue) {
                        // Both values are non-null here, because an else part was visited and
                        // elseCanContinue was set from its current block.
                        builder.addEdge(Objects.requireNonNull(Objects.requireNonNull(elseCtx).currentBlock), mergeBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                    }
                } else {
                    // If there's no else part and it can continue, connect condition to merge
                    if (elseCanContinue) {
                        // Without an else, the false branch of the condition goes straight to the
                        // merge block.
                        builder.addEdge(conditionBlock, mergeBlock, ControlFlowEdge.EdgeType.FALSE_BRANCH, ifStmt.getIfCondition().getTree());
                    }
                }

                // Continue with merge block
                ctx.currentBlock = mergeBlock;
            }

            return ifStmt;
        }

        @Override
        public J.WhileLoop visitWhileLoop(J.WhileLoop whileLoop, Context ctx) {
            if (ctx.currentBlock == null) {
                return whileLoop;
            }

            // Create blocks for the loop
            JavaBasicBlock loopHeader = builder.createBlock(BasicBlock.BlockType.LOOP_HEADER);
            JavaBasicBlock loopBody = builder.createBlock(BasicBlock.BlockType.LOOP_BODY);
            JavaBasicBlock loopExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Connect current block to loop header
            builder.addEdge(ctx.currentBlock, loopHeader, ControlFlowEdge.EdgeType.UNCONDITIONAL);

            // Map the condition to the loop header
            builder.mapNodeToBlock(whileLoop.getCondition(), loopHeader, 
                new Cursor(getCursor(), whileLoop.getCondition()));

            // Connect header to body (true) and exit (false)
            builder.addEdge(loopHeader, loopBody, ControlFlowEdge.EdgeType.TRUE_BRANCH, whileLoop.getCondition().getTree());
            // A literal `true` condition gets no false edge, so `while (true)` can leave the loop
            // only through a break.
            if (!isAlwaysTrue(whileLoop.getCondition())) {
                builder.addEdge(loopHeader, loopExit, ControlFlowEdge.EdgeType.FALSE_BRANCH, whileLoop.getCondition().getTree());
            }

            // Push loop context
            ctx.loopStack.push(new Context.LoopContext(loopHeader, loopExit, loopLabel()));

            // Process loop body
            Context bodyCtx = new Context();
            bodyCtx.currentBlock = loopBody;
            // Inherit loop stack, switch stack, try stack, and labels
            bodyCtx.loopStack.addAll(ctx.loopStack);
            bodyCtx.switchStack.addAll(ctx.switchStack);
            bodyCtx.tryStack.addAll(ctx.tryStack);
            bodyCtx.labels.putAll(ctx.labels);
            visit(whileLoop.getBody(), bodyCtx);

            // Connect body end back to header
            if (bodyCtx.currentBlock != null) {
                builder.addEdge(bodyCtx.currentBlock, loopHeader, ControlFlowEdge.EdgeType.LOOP_BACK_EDGE);
            }

            // The loop is popped only after its body has been visited, since bodyCtx received its
            // own copy of the stack. Statements after the loop must not see this loop as the
            // target for break or continue.
            ctx.loopStack.pop();
            
            // Check if loop exit block has any predecessors
            boolean hasExitPath = false;
            // The exit block is reachable only through the false edge or a break that targets it.
            // Scanning every edge costs time linear in the graph's edge count on each loop. For
            // `while (true) { }` nothing targets loopExit, so the code after the loop is treated
            // as unreachable.
            for (ControlFlowEdge edge : builder.getEdges()) {
                if (edge.getTarget() == loopExit) {
                    hasExitPath = true;
                    break;
                }
            }
            
            // Continue with exit block only if it's reachable
            ctx.currentBlock = hasExitPath ? loopExit : null;

            return whileLoop;
        }

        @Override
        public J.DoWhileLoop visitDoWhileLoop(J.DoWhileLoop doWhileLoop, Context ctx) {
            if (ctx.currentBlock == null) {
                return doWhileLoop;
            }

            // Create blocks for the loop
            JavaBasicBlock loopBody = builder.createBlock(BasicBlock.BlockType.LOOP_BODY);
            JavaBasicBlock loopCondition = builder.createBlock(BasicBlock.BlockType.LOOP_HEADER);
            JavaBasicBlock loopExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Connect current block to loop body
            builder.addEdge(ctx.currentBlock, loopBody, ControlFlowEdge.EdgeType.UNCONDITIONAL);

            // Push loop context
            ctx.loopStack.push(new Context.LoopContext(loopCondition, loopExit, loopLabel()));

            // Process loop body
            Context bodyCtx = new Context();
            bodyCtx.currentBlock = loopBody;
            // Inherit loop stack, switch stack, try stack, and labels
            bodyCtx.loopStack.addAll(ctx.loopStack);
            bodyCtx.switchStack.addAll(ctx.switchStack);
            bodyCtx.tryStack.addAll(ctx.tryStack);
            bodyCtx.labels.putAll(ctx.labels);
            visit(doWhileLoop.getBody(), bodyCtx);

            // Connect body end to condition
            if (bodyCtx.currentBlock != null) {
                builder.addEdge(bodyCtx.currentBlock, loopCondition, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }

            // Map the condition to the loop condition block
            builder.mapNodeToBlock(doWhileLoop.getWhileCondition(), loopCondition,
                new Cursor(getCursor(), doWhileLoop.getWhileCondition()));
            
            // Connect condition to body (true) and exit (false)
            builder.addEdge(loopCondition, loopBody, ControlFlowEdge.EdgeType.TRUE_BRANCH, doWhileLoop.getWhileCondition().getTree());
            if (!isAlwaysTrue(doWhileLoop.getWhileCondition())) {
                builder.addEdge(loopCondition, loopExit, ControlFlowEdge.EdgeType.FALSE_BRANCH, doWhileLoop.getWhileCondition().getTree());
            }

            ctx.loopStack.pop();
            
            // Check if loop exit block has any predecessors
            boolean hasExitPath = false;
            for (ControlFlowEdge edge : builder.getEdges()) {
                if (edge.getTarget() == loopExit) {
                    hasExitPath = true;
                    break;
                }
            }
            
            // Continue with exit block only if it's reachable
            ctx.currentBlock = hasExitPath ? loopExit : null;

            return doWhileLoop;
        }

        @Override
        public J.ForLoop visitForLoop(J.ForLoop forLoop, Context ctx) {
            if (ctx.currentBlock == null) {
                return forLoop;
            }

            // Process initializers
            for (Statement init : forLoop.getControl().getInit()) {
                // Initializers run once before the first test, so they stay in the block that
                // precedes the header.
                builder.mapNodeToBlock(init, ctx.currentBlock, new Cursor(getCursor(), init));
            }

            // Create blocks for the loop
            JavaBasicBlock loopHeader = builder.createBlock(BasicBlock.BlockType.LOOP_HEADER);
            JavaBasicBlock loopBody = builder.createBlock(BasicBlock.BlockType.LOOP_BODY);
            JavaBasicBlock loopUpdate = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
            JavaBasicBlock loopExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Connect current block to loop header (after initializers)
            builder.addEdge(ctx.currentBlock, loopHeader, ControlFlowEdge.EdgeType.UNCONDITIONAL);

            // Process condition
            Expression condition = forLoop.getControl().getCondition();
            if (!(condition instanceof J.Empty)) {
                builder.mapNodeToBlock(condition, loopHeader, new Cursor(getCursor(), condition));
                // With condition
                builder.addEdge(loopHeader, loopBody, ControlFlowEdge.EdgeType.TRUE_BRANCH, condition);
                // Only add false branch if condition is not always true
                if (!isAlwaysTrue(condition)) {
                    builder.addEdge(loopHeader, loopExit, ControlFlowEdge.EdgeType.FALSE_BRANCH, condition);
                }
            } else {
                // Without condition (infinite loop)
                builder.addEdge(loopHeader, loopBody, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }

            // Push loop context
            ctx.loopStack.push(new Context.LoopContext(loopUpdate, loopExit, loopLabel()));

            // Process loop body
            Context bodyCtx = new Context();
            bodyCtx.currentBlock = loopBody;
            // Inherit loop stack, switch stack, try stack, and labels
            bodyCtx.loopStack.addAll(ctx.loopStack);
            bodyCtx.switchStack.addAll(ctx.switchStack);
            bodyCtx.tryStack.addAll(ctx.tryStack);
            bodyCtx.labels.putAll(ctx.labels);
            visit(forLoop.getBody(), bodyCtx);

            // Connect body end to update block
            if (bodyCtx.currentBlock != null) {
                builder.addEdge(bodyCtx.currentBlock, loopUpdate, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }

            // Process update statements
            for (Statement update : forLoop.getControl().getUpdate()) {
                builder.mapNodeToBlock(update, loopUpdate, new Cursor(getCursor(), update));
            }

            // Connect update back to header
            builder.addEdge(loopUpdate, loopHeader, ControlFlowEdge.EdgeType.LOOP_BACK_EDGE);

            ctx.loopStack.pop();
            
            // Check if loop exit block has any predecessors
            boolean hasExitPath = false;
            for (ControlFlowEdge edge : builder.getEdges()) {
                if (edge.getTarget() == loopExit) {
                    hasExitPath = true;
                    break;
                }
            }
            
            // Continue with exit block only if it's reachable
            ctx.currentBlock = hasExitPath ? loopExit : null;

            return forLoop;
        }

        @Override
        public J.ForEachLoop visitForEachLoop(J.ForEachLoop forEachLoop, Context ctx) {
            if (ctx.currentBlock == null) {
                return forEachLoop;
            }

            // Create blocks for the loop
            JavaBasicBlock loopHeader = builder.createBlock(BasicBlock.BlockType.LOOP_HEADER);
            JavaBasicBlock loopBody = builder.createBlock(BasicBlock.BlockType.LOOP_BODY);
            JavaBasicBlock loopExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Connect current block to loop header
            builder.addEdge(ctx.currentBlock, loopHeader, ControlFlowEdge.EdgeType.UNCONDITIONAL);

            // Map the iterable to the loop header (iterator initialization)
            builder.mapNodeToBlock(forEachLoop.getControl().getIterable(), loopHeader, 
                new Cursor(getCursor(), forEachLoop.getControl().getIterable()));

            // Connect header to body (has next) and exit (no more elements)
            builder.addEdge(loopHeader, loopBody, ControlFlowEdge.EdgeType.TRUE_BRANCH);
            // Both edges carry no condition tree and the false edge is always added. The exit is
            // therefore always reachable, so it becomes current without the predecessor scan the
            // other loops need.
            builder.addEdge(loopHeader, loopExit, ControlFlowEdge.EdgeType.FALSE_BRANCH);

            // Map the loop variable to the loop body (element assignment)
            Statement loopVariable = forEachLoop.getControl().getVariable();
            // The loop variable is assigned on each iteration, so it belongs to the body block
            // rather than the header.
            builder.mapNodeToBlock(loopVariable, loopBody, new Cursor(getCursor(), loopVariable));

            // Push loop context
            ctx.loopStack.push(new Context.LoopContext(loopHeader, loopExit, loopLabel()));

            // Process loop body
            Context bodyCtx = new Context();
            bodyCtx.currentBlock = loopBody;
            // Inherit loop stack, switch stack, try stack, and labels
            bodyCtx.loopStack.addAll(ctx.loopStack);
            bodyCtx.switchStack.addAll(ctx.switchStack);
            bodyCtx.tryStack.addAll(ctx.tryStack);
            bodyCtx.labels.putAll(ctx.labels);
            visit(forEachLoop.getBody(), bodyCtx);

            // Connect body end back to header
            if (bodyCtx.currentBlock != null) {
                builder.addEdge(bodyCtx.currentBlock, loopHeader, ControlFlowEdge.EdgeType.LOOP_BACK_EDGE);
            }

            ctx.loopStack.pop();
            ctx.currentBlock = loopExit;

            return forEachLoop;
        }

        @Override
        public J.Switch visitSwitch(J.Switch switchStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return switchStmt;
            }

            // Evaluate switch expression
            builder.mapNodeToBlock(switchStmt.getSelector(), ctx.currentBlock, new Cursor(getCursor(), switchStmt.getSelector()));

            // Create exit block
            JavaBasicBlock switchExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Push switch context
            ctx.switchStack.push(new Context.SwitchContext(switchExit, ctx.loopStack.size()));

            JavaBasicBlock previousCaseBlock = null;
            boolean hasDefault = false;

            // Process cases
            for (Statement caseStmt : switchStmt.getCases().getStatements()) {
                if (!(caseStmt instanceof J.Case)) {
                    continue;
                }

                J.Case aCase = (J.Case) caseStmt;
                JavaBasicBlock caseBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

                // Connect to case block based on case type
                List<Expression> expressions = aCase.getExpressions();
                if (!expressions.isEmpty()) {
                    // Regular case with expression
                    Expression pattern = expressions.get(0);
                    // Only the first label of a case is recorded on the edge, so for `case A, B`
                    // the edge carries A alone.
                    builder.addEdge(ctx.currentBlock, caseBlock, ControlFlowEdge.EdgeType.SWITCH_CASE, pattern);
                } else {
                    // Default case (no expressions)
                    builder.addEdge(ctx.currentBlock, caseBlock, ControlFlowEdge.EdgeType.SWITCH_DEFAULT);
                    hasDefault = true;
                }

                // Connect previous case's fall-through
                if (previousCaseBlock != null) {
                    // A case that ended in break, return, throw or continue, and an arrow case, leave
                    // previousCaseBlock null, so no fall-through edge is drawn into the next case.
                    builder.addEdge(previousCaseBlock, caseBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                }

                // Process case statements
                Context caseCtx = new Context();
                caseCtx.currentBlock = caseBlock;
                // Inherit loop stack, switch stack, try stack, and labels
                caseCtx.loopStack.addAll(ctx.loopStack);
                caseCtx.switchStack.addAll(ctx.switchStack);
                caseCtx.tryStack.addAll(ctx.tryStack);
                caseCtx.labels.putAll(ctx.labels);

                for (Statement stmt : aCase.getStatements()) {
                    visit(stmt, caseCtx);
                }
                // An arrow case runs its body and leaves the switch; it never falls through
                if (aCase.getBody() != null) {
                    visit(aCase.getBody(), caseCtx);
                    if (caseCtx.currentBlock != null) {
                        builder.addEdge(caseCtx.currentBlock, switchExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                    }
                    caseCtx.currentBlock = null;
                }

                // This carries fall-through from the end of this case into the next one, or into
                // the switch exit after the last case.
                previousCaseBlock = caseCtx.currentBlock;
            }

            // Connect to exit; without a default no case may match
            if (!hasDefault) {
                builder.addEdge(ctx.currentBlock, switchExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }
            if (previousCaseBlock != null) {
                builder.addEdge(previousCaseBlock, switchExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }

            ctx.switchStack.pop();
            ctx.currentBlock = switchExit;

            return switchStmt;
        }

        @Override
        public J.Return visitReturn(J.Return returnStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return returnStmt;
            }

            builder.mapNodeToBlock(returnStmt, ctx.currentBlock, getCursor());

            // Connect to exit block
            JavaBasicBlock exitBlock = builder.createBlock(BasicBlock.BlockType.EXIT);
            builder.addEdge(ctx.currentBlock, exitBlock, ControlFlowEdge.EdgeType.RETURN);

            // This block has no successor
            ctx.currentBlock = null;

            return returnStmt;
        }

        @Override
        public J.SwitchExpression visitSwitchExpression(J.SwitchExpression switchExpression, Context ctx) {
            if (ctx.currentBlock == null) {
                return switchExpression;
            }

            // Map the switch expression node
            builder.mapNodeToBlock(switchExpression, ctx.currentBlock, getCursor());

            // Visit the selector
            visit(switchExpression.getSelector(), ctx);

            // Analyze case bodies for throw statements
            boolean allBranchesThrow = true;
            for (Statement caseStmt : switchExpression.getCases().getStatements()) {
                if (!(caseStmt instanceof J.Case)) {
                    continue;
                }
                J.Case caseNode = (J.Case) caseStmt;
                
                // Check if the case body is a throw. A colon-style case has no body and is taken
                // as not throwing.
                J body = caseNode.getBody();
                if (body == null || !isThrowingExpression(body)) {
                    allBranchesThrow = false;
                    break;
                }
            }

            // If all branches throw, create EXCEPTIONAL_EXIT
            if (allBranchesThrow) {
                JavaBasicBlock exceptionalExit = builder.createBlock(BasicBlock.BlockType.EXCEPTIONAL_EXIT);
                builder.addEdge(ctx.currentBlock, exceptionalExit, ControlFlowEdge.EdgeType.EXCEPTION);
                ctx.currentBlock = null;
            }

            return switchExpression;
        }

        private boolean isThrowingExpression(J tree) {
            // Check for direct throw statements
            if (tree instanceof J.Throw) {
                return true;
            }
            // Check for throw expressions (e.g., throw new IllegalArgumentException())
            if (tree instanceof Expression) {
                String str = tree.toString();
                if (str.startsWith("throw ") || str.contains(" throw ")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public J.Try visitTry(J.Try tryStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return tryStmt;
            }

            // Handle resources (try-with-resources)
            JavaBasicBlock resourceInitBlock = ctx.currentBlock;
            // A separate block is made only when resources exist, so that resource initialization
            // runs before the try body. A plain try links tryBlock directly to the current block.
            if (tryStmt.getResources() != null && !tryStmt.getResources().isEmpty()) {
                resourceInitBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
                builder.addEdge(ctx.currentBlock, resourceInitBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);

                // Map the resources to the resource initialization block
                for (J.Try.Resource resource : tryStmt.getResources()) {
                    builder.mapNodeToBlock(resource, resourceInitBlock, new Cursor(getCursor(), resource));
                }
            }

            // Create blocks for try and catch
            JavaBasicBlock tryBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
            JavaBasicBlock finallyBlock = null;
            JavaBasicBlock tryExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);

            // Connect resource initialization to try block
            builder.addEdge(resourceInitBlock, tryBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);

            // Finally block can be explicit or added for resources
            if (tryStmt.getFinally() != null || 
                (tryStmt.getResources() != null && !tryStmt.getResources().isEmpty())) {
                finallyBlock = builder.createBlock(BasicBlock.BlockType.FINALLY);
            }

            // Push try context
            Context.TryContext tryContext = new Context.TryContext(finallyBlock);

            // Create catch blocks and analyze exception types
            for (J.Try.Catch catchClause : tryStmt.getCatches()) {
                JavaBasicBlock catchBlock = builder.createBlock(BasicBlock.BlockType.EXCEPTION_HANDLER);

                // Extract exception types from catch parameter
                List<String> exceptionTypes = new ArrayList<>();
                J.VariableDeclarations param = (J.VariableDeclarations) catchClause.getParameter().getTree();
                // Only class types give a name. For a multi-catch, each alternative whose type is
                // a class is added. Any other parameter type leaves the list empty.
                if (param.getType() instanceof JavaType.Class) {
                    JavaType.Class exType = (JavaType.Class) param.getType();
                    exceptionTypes.add(exType.getFullyQualifiedName());
                } else if (param.getTypeExpression() instanceof J.MultiCatch) {
                    // Handle multi-catch
                    J.MultiCatch multiCatch = (J.MultiCatch) param.getTypeExpression();
                    for (NameTree alternative : multiCatch.getAlternatives()) {
                        if (alternative.getType() instanceof JavaType.Class) {
                            exceptionTypes.add(((JavaType.Class) alternative.getType()).getFullyQualifiedName());
                        }
                    }
                }

                tryContext.catchHandlers.add(new Context.TryContext.CatchHandler(catchBlock, exceptionTypes));
            }

            // The try is pushed before the body context copies the stack, so throws and throwing
            // statements in the body reach these handlers.
            ctx.tryStack.push(tryContext);

            // Connect try to catches (exception edges)
            for (Context.TryContext.CatchHandler handler : tryContext.catchHandlers) {
                // Edges from the start of the try block model an exception raised before any
                // statement in it completes.
                builder.addEdge(tryBlock, handler.catchBlock, ControlFlowEdge.EdgeType.EXCEPTION);
            }

            // Connect try to finally (if exists)
            if (finallyBlock != null) {
                builder.addEdge(tryBlock, finallyBlock, ControlFlowEdge.EdgeType.FINALLY);
            }

            // Process try body
            Context tryBodyCtx = new Context();
            tryBodyCtx.currentBlock = tryBlock;
            // Inherit loop stack, switch stack, try stack, and labels
            tryBodyCtx.loopStack.addAll(ctx.loopStack);
            tryBodyCtx.switchStack.addAll(ctx.switchStack);
            tryBodyCtx.tryStack.addAll(ctx.tryStack);
            tryBodyCtx.labels.putAll(ctx.labels);
            visit(tryStmt.getBody(), tryBodyCtx);

            // Connect try end to finally or exit
            if (tryBodyCtx.currentBlock != null) {
                if (finallyBlock != null) {
                    builder.addEdge(tryBodyCtx.currentBlock, finallyBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                } else {
                    builder.addEdge(tryBodyCtx.currentBlock, tryExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                }
            }

            // Process catch blocks
            for (int i = 0; i < tryStmt.getCatches().size(); i++) {
                J.Try.Catch catchClause = tryStmt.getCatches().get(i);
                // Handlers were added in catch order, so index i here matches the i-th catch
                // clause.
                JavaBasicBlock catchBlock = tryContext.catchHandlers.get(i).catchBlock;

                Context catchCtx = new Context();
                catchCtx.currentBlock = catchBlock;
                // Inherit loop stack, switch stack, try stack, and labels
                catchCtx.loopStack.addAll(ctx.loopStack);
                catchCtx.switchStack.addAll(ctx.switchStack);
                catchCtx.tryStack.addAll(ctx.tryStack);
                // A throw in a handler is not caught by its siblings: it reaches this try's
                // finally, or else the enclosing try.
                catchCtx.tryStack.pop();
                if (finallyBlock != null) {
                    catchCtx.tryStack.push(new Context.TryContext(finallyBlock));
                }
                catchCtx.labels.putAll(ctx.labels);
                visit(catchClause.getBody(), catchCtx);

                // Connect catch end to finally or exit
                if (catchCtx.currentBlock != null) {
                    if (finallyBlock != null) {
                        builder.addEdge(catchCtx.currentBlock, finallyBlock, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                    } else {
                        builder.addEdge(catchCtx.currentBlock, tryExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                    }
                }
            }

            // Process finally block
            if (finallyBlock != null) {
                Context finallyCtx = new Context();
                finallyCtx.currentBlock = finallyBlock;
                // Inherit loop stack, switch stack, try stack, and labels
                finallyCtx.loopStack.addAll(ctx.loopStack);
                finallyCtx.switchStack.addAll(ctx.switchStack);
                finallyCtx.tryStack.addAll(ctx.tryStack);
                // A throw in the finally block leaves this try for the enclosing one
                finallyCtx.tryStack.pop();
                finallyCtx.labels.putAll(ctx.labels);
                visit(tryStmt.getFinally(), finallyCtx);

                // Connect finally end to exit
                if (finallyCtx.currentBlock != null) {
                    builder.addEdge(finallyCtx.currentBlock, tryExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
                }
            }

            ctx.tryStack.pop();
            ctx.currentBlock = tryExit;

            return tryStmt;
        }

        @Override
        public J.Throw visitThrow(J.Throw throwStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return throwStmt;
            }

            builder.mapNodeToBlock(throwStmt, ctx.currentBlock, getCursor());

            // Connect to the innermost try's handlers or exit with EXCEPTIONAL_EXIT
            boolean handled = false;
            if (!ctx.tryStack.isEmpty()) {
                Context.TryContext tryContext = ctx.tryStack.peek();
                
                // Connect to every catch handler, regardless of exception type
                for (Context.TryContext.CatchHandler handler : tryContext.catchHandlers) {
                    builder.addEdge(ctx.currentBlock, handler.catchBlock, ControlFlowEdge.EdgeType.EXCEPTION);
                    handled = true;
                }
                if (tryContext.finallyBlock != null) {
                    builder.addEdge(ctx.currentBlock, tryContext.finallyBlock, ControlFlowEdge.EdgeType.FINALLY);
                    handled = true;
                }
            }
            
            // An EXCEPTIONAL_EXIT block is created per throw when no enclosing try in this body
            // takes it.
            if (!handled) {
                // No try-catch, create EXCEPTIONAL_EXIT block
                JavaBasicBlock exceptionalExit = builder.createBlock(BasicBlock.BlockType.EXCEPTIONAL_EXIT);
                builder.addEdge(ctx.currentBlock, exceptionalExit, ControlFlowEdge.EdgeType.EXCEPTION);
            }

            ctx.currentBlock = null;
            return throwStmt;
        }

        @Override
        public J.Break visitBreak(J.Break breakStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return breakStmt;
            }

            builder.mapNodeToBlock(breakStmt, ctx.currentBlock, getCursor());

            // Find the break target
            JavaBasicBlock target = null;
            if (breakStmt.getLabel() != null) {
                // Labeled break - look up in label map
                target = ctx.labels.get(breakStmt.getLabel().getSimpleName());
            } else if (!ctx.switchStack.isEmpty() && ctx.switchStack.peek().loopDepth == ctx.loopStack.size()) {
                // Switch break, when no loop was entered inside the switch
                target = ctx.switchStack.peek().breakTarget;
            } else if (!ctx.loopStack.isEmpty()) {
                // Loop break
                target = ctx.loopStack.peek().breakTarget;
            }

            // When no target is found, no edge is added. The point after the break is still marked
            // unreachable.
            if (target != null) {
                builder.addEdge(ctx.currentBlock, target, ControlFlowEdge.EdgeType.BREAK);
            }

            ctx.currentBlock = null;
            return breakStmt;
        }

        @Override
        public J.Label visitLabel(J.Label label, Context ctx) {
            // `break label;` leaves the labelled statement for the block after it.
            JavaBasicBlock labelExit = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
            ctx.labels.put(label.getLabel().getSimpleName(), labelExit);
            J.Label visited = super.visitLabel(label, ctx);
            if (ctx.currentBlock != null) {
                builder.addEdge(ctx.currentBlock, labelExit, ControlFlowEdge.EdgeType.UNCONDITIONAL);
            }
            ctx.labels.remove(label.getLabel().getSimpleName());
            ctx.currentBlock = builder.getEdges().stream().anyMatch(edge -> edge.getTarget() == labelExit)
                    ? labelExit : null;
            return visited;
        }

        /**
         * The label written directly on the loop being visited, or null.
         */
        private @Nullable String loopLabel() {
            Object parent = getCursor().getParentTreeCursor().getValue();
            return parent instanceof J.Label ? ((J.Label) parent).getLabel().getSimpleName() : null;
        }

        @Override
        public J.Continue visitContinue(J.Continue continueStmt, Context ctx) {
            if (ctx.currentBlock == null) {
                return continueStmt;
            }

            builder.mapNodeToBlock(continueStmt, ctx.currentBlock, getCursor());

            // Continue targets the loop carrying its label, or else the innermost loop
            for (Context.LoopContext loop : ctx.loopStack) {
                if (continueStmt.getLabel() == null || continueStmt.getLabel().getSimpleName().equals(loop.label)) {
                    builder.addEdge(ctx.currentBlock, loop.continueTarget, ControlFlowEdge.EdgeType.CONTINUE);
                    break;
                }
            }

            ctx.currentBlock = null;
            return continueStmt;
        }

        @Override
        public Statement visitStatement(Statement statement, Context ctx) {
            // A dead statement still gets mapped, into a fresh block that has no predecessors, so
            // every statement has a block. Statements after it are then chained to that block.
            if (ctx.currentBlock == null) {
                // Unreachable code - create a non-reachable block
                ctx.currentBlock = builder.createBlock(BasicBlock.BlockType.SEQUENTIAL);
            }

            // Skip handled statement types that are processed by specific visit methods
            boolean isControlFlow = statement instanceof J.If ||
                                   statement instanceof J.WhileLoop ||
                                   statement instanceof J.DoWhileLoop ||
                                   statement instanceof J.ForLoop ||
                                   statement instanceof J.ForEachLoop ||
                                   statement instanceof J.Switch ||
                                   statement instanceof J.Try ||
                                   statement instanceof J.Return ||
                                   statement instanceof J.Throw ||
                                   statement instanceof J.Break ||
                                   statement instanceof J.Continue;

            // These kinds are handled by their own visit methods above. This branch only maps
            // statements that have no dedicated handling.
            if (!isControlFlow) {
                // Map regular statements to current block
                builder.mapNodeToBlock(statement, ctx.currentBlock, getCursor());

                // If we're in a try block and this statement can throw, connect to catch handlers
                if (!ctx.tryStack.isEmpty() && canThrowException(statement)) {
                    Context.TryContext tryContext = Objects.requireNonNull(ctx.tryStack.peek());
                    for (Context.TryContext.CatchHandler handler : tryContext.catchHandlers) {
                        builder.addEdge(ctx.currentBlock, handler.catchBlock, ControlFlowEdge.EdgeType.EXCEPTION);
                    }
                }
            }

            return super.visitStatement(statement, ctx);
        }

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, Context ctx) {
            // Don't traverse into nested method declarations - they should have their own CFG
            return method;
        }

        @Override
        public J.Lambda visitLambda(J.Lambda lambda, Context ctx) {
            // Don't traverse into lambda bodies - they should have their own CFG
            return lambda;
        }

        @Override
        public J.NewClass visitNewClass(J.NewClass newClass, Context ctx) {
            // Map the new class expression itself
            if (ctx.currentBlock != null) {
                builder.mapNodeToBlock(newClass, ctx.currentBlock, getCursor());
            }

            // Traverse the constructor arguments
            visit(newClass.getArguments(), ctx);
            
            // But don't traverse into the body if it's an anonymous class
            // (it will have its own CFG)
            
            return newClass;
        }

        private boolean canThrowException(Statement statement) {
            // Method calls, object creation, and declarations or assignments whose value may throw
            return statement instanceof J.MethodInvocation ||
                   statement instanceof J.NewClass ||
                   statement instanceof J.VariableDeclarations && 
                       ((J.VariableDeclarations) statement).getVariables().stream()
                           .anyMatch(v -> v.getInitializer() != null && canThrowException(v.getInitializer())) ||
                   statement instanceof J.Assignment &&
                       canThrowException(((J.Assignment) statement).getAssignment());
        }

        private boolean canThrowException(Expression expression) {
            return expression instanceof J.MethodInvocation ||
                   expression instanceof J.NewClass ||
                   expression instanceof J.ArrayAccess ||
                   expression instanceof J.FieldAccess;
        }

        /**
         * Checks if an expression is always true.
         */
        private boolean isAlwaysTrue(Expression expression) {
            // Check for ControlParentheses wrapping the expression
            if (expression instanceof J.ControlParentheses) {
                J.ControlParentheses<?> parens = (J.ControlParentheses<?>) expression;
                // Only control parentheses are unwrapped. `((true))` has a J.Parentheses inside,
                // so it is not recognized, and neither is a constant such as `1 == 1`.
                J tree = parens.getTree();
                if (tree instanceof Expression) {
                    return isAlwaysTrue((Expression) tree);
                }
                return false;
            }

            // Check for literal 'true'
            if (expression instanceof J.Literal) {
                J.Literal literal = (J.Literal) expression;
                // Boolean.TRUE.equals is null-safe, so a null literal value simply yields false.
                return Boolean.TRUE.equals(literal.getValue());
            }

            return false;
        }
    }
}
