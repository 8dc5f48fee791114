package org.dorlerio.analysis.java.taint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowEdge;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.analysis.dataflow.ForwardDataFlowAnalysis;
import org.dorlerio.analysis.java.FunctionalProgrammingAssertions;
import org.dorlerio.analysis.java.controlflow.ControlFlowGraphs;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.controlflow.JControlFlowGraph;
import org.dorlerio.analysis.java.taint.external.ExternalMethodSummaries;
import org.dorlerio.analysis.java.taint.external.FlowModelToMethodSummary;
import org.dorlerio.analysis.java.taint.table.TaintFlowTable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Comment;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;

/**
 * Security-focused taint analysis built on top of the DorleRio data flow framework.
 * Extends ForwardDataFlowAnalysis to:
 * - Track untrusted data from defined sources
 * - Propagate taint through assignments and method calls
 * - Detect when tainted data reaches security sinks
 */
public class TaintAnalysis extends ForwardDataFlowAnalysis<TaintedValue, TaintFlows> {

    /**
     * Maximum depth for context-sensitive analysis.
     * This prevents infinite recursion and limits analysis complexity.
     */
    private static final int MAX_CONTEXT_DEPTH = 2;

    private final TaintFlowSpec flowSpec;

    /**
     * Filled by transfer as sinks are found. It stays with this instance and is read again by
     * analyze and analyzeBasicBlockFacts.
     */
    private final List<Flow> flows = new ArrayList<>();
    /**
     * Per instance and keyed by signature plus call context, so separate analyses do not share
     * summaries.
     */
    private final Map<String, MethodSummary> methodSummaryCache = new ConcurrentHashMap<>();
    /**
     * True only for analyses started by computeMethodSummary. It turns off summary lookups and
     * field mutation propagation inside them.
     */
    private final boolean isComputingSummary;
    private final @Nullable JavaSourceFile sourceFile;
    private final Set<TaintedValue> initialTaintedValues;
    /**
     * Written by transfer for blocks with a barrier. The sink checks read every block's entry, not
     * just the current block's.
     */
    private final Map<BasicBlock, Map<JavaType.Variable, Set<TaintType>>> barrierBlockedTypes = new HashMap<>();
    private final CallContext currentContext;
    /**
     * True only for analyses started by analyzeMethodsWithTaintedParameters.
     */
    private final boolean isInterproceduralAnalysis; // Flag to prevent infinite recursion

    // Track methods currently being analyzed to prevent infinite recursion
    private final ThreadLocal<Set<String>> currentlyAnalyzing =
        ThreadLocal.withInitial(HashSet::new);

    // Cache for taint types of string literals to ensure consistent identity
    private final Map<String, Set<? extends TaintType>> literalSourceCache = new WeakHashMap<>();

    public TaintAnalysis(ControlFlowGraph cfg, TaintFlowSpec flowSpec, JavaSourceFile sourceFile) {
        // Starts with no tainted fields and a root context of depth MAX_CONTEXT_DEPTH.
        this(cfg, flowSpec, false, sourceFile, Collections.emptySet(), CallContext.root(MAX_CONTEXT_DEPTH));
    }

    public TaintAnalysis(ControlFlowGraph cfg, TaintFlowSpec flowSpec, JavaSourceFile sourceFile,
                        Map<JavaType.Variable, PartialTaintAnalysis.TaintedField> taintedFields) {
        // Fields tainted by earlier files become this analysis's initial facts.
        this(cfg, flowSpec, false, sourceFile, convertTaintedFieldsToValues(taintedFields), CallContext.root(MAX_CONTEXT_DEPTH));
    }

    private TaintAnalysis(ControlFlowGraph cfg, TaintFlowSpec flowSpec, boolean isComputingSummary, @Nullable JavaSourceFile sourceFile,
                         Set<TaintedValue> initialTaintedValues, CallContext context) {
        this(cfg, flowSpec, isComputingSummary, sourceFile, initialTaintedValues, context, false);
    }

    private TaintAnalysis(ControlFlowGraph cfg, TaintFlowSpec flowSpec, boolean isComputingSummary, @Nullable JavaSourceFile sourceFile,
                         Set<TaintedValue> initialTaintedValues, CallContext context, boolean isInterproceduralAnalysis) {
        super(cfg);
        this.flowSpec = flowSpec;
        this.isComputingSummary = isComputingSummary;
        this.sourceFile = sourceFile;
        this.initialTaintedValues = initialTaintedValues;
        this.currentContext = context;
        this.isInterproceduralAnalysis = isInterproceduralAnalysis;
    }

    /**
     * Cheap pre-check for whole-file consumers: a compilation unit contributes taint if earlier
     * files left tainted fields, method calls or method returns behind, or if it contains a
     * potential source itself.
     */
    static boolean mayContributeTaint(J.CompilationUnit cu, TaintFlowSpec spec, PartialTaintAnalysis acc) {
        if (!acc.getTaintedFields().isEmpty()
            || !acc.getTaintedMethodCalls().isEmpty()
            || !acc.getTaintedMethodReturns().isEmpty()) {
            return true;
        }
        return hasPotentialSource(cu, spec);
    }

    /**
     * Returns whether {@code cu} contains any identifier whose simple name matches one of
     * the field names declared tainted by an earlier file. The identifier is not resolved
     * to a specific {@code JavaType.Variable}; a name-only match may slightly over-include.
     */
    private static boolean readsAnyTaintedField(J.CompilationUnit cu, Set<String> names) {
        if (names.isEmpty()) {
            return false;
        }
        AtomicBoolean found = new AtomicBoolean();
        new JavaIsoVisitor<AtomicBoolean>() {
            @Override
            public @Nullable J visit(@Nullable Tree tree, AtomicBoolean f) {
                // Once a match is found, the rest of the tree is skipped.
                if (f.get()) {
                    return (J) tree;
                }
                return super.visit(tree, f);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean f) {
                if (names.contains(identifier.getSimpleName())) {
                    f.set(true);
                }
                return super.visitIdentifier(identifier, f);
            }
        }.visit(cu, found);
        return found.get();
    }

    private static boolean hasPotentialSource(J.CompilationUnit cu, TaintFlowSpec spec) {
        AtomicBoolean found = new AtomicBoolean();
        new JavaIsoVisitor<AtomicBoolean>() {
            @Override
            public @Nullable J visit(@Nullable Tree tree, AtomicBoolean f) {
                // Once a source is found, the rest of the tree is skipped.
                if (f.get()) {
                    return (J) tree;
                }
                return super.visit(tree, f);
            }

            @Override
            public Expression visitExpression(Expression expression, AtomicBoolean f) {
                if (!spec.matchSource(getCursor()).isEmpty()) {
                    f.set(true);
                }
                return super.visitExpression(expression, f);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                                                                   AtomicBoolean f) {
                // Declarations can be sources through the spec's parameter source matching
                if (!spec.matchParameterSource(multiVariable).isEmpty()) {
                    f.set(true);
                }
                return super.visitVariableDeclarations(multiVariable, f);
            }
        }.visit(cu, found);
        return found.get();
    }

    /**
     * Walks {@code initializer} for source-matching subtrees, returning every taint type
     * a source matched inside it.
     */
    static Set<TaintType> getTaintTypesFromInitializer(Expression initializer, TaintFlowSpec spec, Cursor cursor) {
        return new JavaIsoVisitor<Set<TaintType>>() {
            @Override
            public Expression visitExpression(Expression expression, Set<TaintType> taintTypes) {
                // Children are visited first and then the node itself. Every matching node adds
                // its types.
                Expression e = super.visitExpression(expression, taintTypes);
                taintTypes.addAll(spec.matchSource(getCursor()));
                return e;
            }
        }.reduce(initializer, new HashSet<>(), cursor);
    }

    public static TreeVisitor<?, ExecutionContext> scanner(PartialTaintAnalysis acc, TaintFlowSpec spec) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Pre-check: a file that introduces no potential source and receives no
                // incoming taint cannot establish a violation in this pass.
                if (!mayContributeTaint(cu, spec, acc)) {
                    return cu;
                }
                // Scanner side: only flows whose source lies in this file are recorded against it.
                for (TaintFlow completedFlow : completeFlows(cu, acc, spec)) {
                    // Only insert if the source path matches the compilation unit being analyzed
                    if (Optional.ofNullable(completedFlow.getSourceCursor())
                            .flatMap(it -> Optional.ofNullable(it.firstEnclosing(SourceFile.class)))
                            .map(SourceFile::getSourcePath)
                            .filter(path -> cu.getSourcePath().equals(path))
                            .isPresent()) {
                        acc.insertCompletedFlow(cu.getSourcePath(), completedFlow);
                    }
                }
                return cu;
            }

        };
    }

    public static List<TaintFlow> completeFlows(J.CompilationUnit cu, PartialTaintAnalysis acc, TaintFlowSpec spec) {
        // Map to track unique flows and avoid duplicates
        Map<String, TaintFlow> uniqueFlows = new LinkedHashMap<>();

        // First, add any already completed flows that sink in this file
        for (TaintFlow flow : acc.completedFlowsSinkingIn(cu.getSourcePath())) {
            String key = createFlowKey(flow);
            // putIfAbsent keeps the first flow for each key, and the LinkedHashMap keeps the order
            // in which keys first appear.
            uniqueFlows.putIfAbsent(key, flow);
        }

        // Skip the per-method analysis when the file has no potential source and
        // reads no field that earlier files marked tainted
        Set<String> taintedFieldNames = new HashSet<>();
        // Only simple names are kept, so readsAnyTaintedField can match an unrelated variable with
        // the same name.
        for (JavaType.Variable field : acc.getTaintedFields().keySet()) {
            taintedFieldNames.add(field.getName());
        }
        if (!hasPotentialSource(cu, spec) && !readsAnyTaintedField(cu, taintedFieldNames)) {
            return new ArrayList<>(uniqueFlows.values());
        }

        // Get accumulated taint from field taints
        Set<TaintedValue> accumulatedTaint = convertTaintedFieldsToValues(acc.getTaintedFields());

        // Build CFGs for all methods to run data flow analysis
        ControlFlowGraphs cfgs = ControlFlowSupport.getOrBuildCfgs(cu);

        // Now run data flow analysis on any methods/initializers that may have new flows
        new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                ControlFlowGraph cfg = cfgs.getCfg(method);
                if (cfg != null) {
                    // Each analysis gets its own copy of the accumulated taint.
                    Set<TaintedValue> initialTaint = new HashSet<>(accumulatedTaint);
                    TaintAnalysis analysis = new TaintAnalysis(cfg, spec, false, cu, initialTaint, CallContext.root(MAX_CONTEXT_DEPTH));
                    TaintFlows result = analysis.analyze();

                    // Collect flows from analysis using Flow objects
                    for (TaintFlow flow : result.getFlows()) {
                        String key = createFlowKey(flow);
                        uniqueFlows.putIfAbsent(key, flow);
                    }
                }
                // Recursing reaches lambdas and the methods of local or anonymous classes inside
                // the body, which have graphs of their own.
                return super.visitMethodDeclaration(method, ctx);
            }

            @Override
            public J.Lambda visitLambda(J.Lambda lambda, ExecutionContext ctx) {
                ControlFlowGraph cfg = cfgs.getCfg(lambda);
                if (cfg != null) {
                    Set<TaintedValue> initialTaint = new HashSet<>(accumulatedTaint);
                    TaintAnalysis analysis = new TaintAnalysis(cfg, spec, false, cu, initialTaint, CallContext.root(MAX_CONTEXT_DEPTH));
                    TaintFlows result = analysis.analyze();

                    // Collect flows from analysis using Flow objects
                    for (TaintFlow flow : result.getFlows()) {
                        String key = createFlowKey(flow);
                        uniqueFlows.putIfAbsent(key, flow);
                    }
                }
                // Continue visiting to find nested lambdas
                return super.visitLambda(lambda, ctx);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Check for static initializer blocks
                for (Statement statement : classDecl.getBody().getStatements()) {
                    // Only static initializer blocks get their own analysis here.
                    if (statement instanceof J.Block && ((J.Block) statement).isStatic()) {
                        J.Block staticBlock = (J.Block) statement;
                        ControlFlowGraph cfg = cfgs.getCfg(staticBlock);
                        if (cfg != null) {
                            Set<TaintedValue> initialTaint = new HashSet<>(accumulatedTaint);
                            TaintAnalysis analysis = new TaintAnalysis(cfg, spec, false, cu, initialTaint, CallContext.root(MAX_CONTEXT_DEPTH));
                            TaintFlows result = analysis.analyze();

                            // Collect flows from analysis using Flow objects
                            for (TaintFlow flow : result.getFlows()) {
                                String key = createFlowKey(flow);
                                uniqueFlows.putIfAbsent(key, flow);
                            }
                        }
                    }
                }
                return super.visitClassDeclaration(classDecl, ctx);
            }
        }.visit(cu, new InMemoryExecutionContext());

        return new ArrayList<>(uniqueFlows.values());
    }

    /**
     * Create a unique key for a flow to avoid duplicates.
     * Uses source, sink, and resolved taint types to identify unique flows.
     *
     * @param flow The flow to create a key for
     */
    static String createFlowKey(TaintFlow flow) {
        Tree source = flow.getSource();
        Tree sink = flow.getSink();
        // Uses identity hashes, so structurally equal trees at different positions give different
        // keys. The key is "<source hash>-<sink hash>-<resolved types>".
        return System.identityHashCode(source) + "-" + System.identityHashCode(sink) + "-" +
               flow.getResolvedTaintTypes();
    }

    /**
     * Get the line number for a cursor/tree within its compilation unit.
     * Returns 0 if the line number cannot be determined.
     */
    private static int getLineNumber(@Nullable Cursor cursor) {
        if (cursor == null) {
            return 0;
        }

        // Find the compilation unit to calculate line numbers relative to it
        JavaSourceFile cu = cursor.firstEnclosing(JavaSourceFile.class);
        if (cu == null) {
            return 0;
        }

        // Count newlines from the start of the compilation unit to this tree
        return new JavaIsoVisitor<AtomicInteger>() {
            // Once the target is found, the counting below stops.
            boolean found = false;

            @Override
            public @Nullable J visit(@Nullable Tree tree, AtomicInteger atomicInteger) {
                J j = (J) tree;
                if (found) {
                    return j;
                }

                // Matched by identity. The target's own prefix is counted because its line starts
                // after that prefix.
                if (tree == cursor.getValue()) {
                    // found the tree, still need to account for this one
                    // add up newlines in prefix before visiting, since we return without calling super;
                    visitSpace(j.getPrefix(), Space.Location.ANY, atomicInteger);
                    found = true;
                    return j;
                }

                return super.visit(tree, atomicInteger);
            }

            @Override
            public Space visitSpace(@Nullable Space space, Space.Location loc, AtomicInteger lineCount) {
                if (found || space == null) {
                    return space;
                }
                // Counting starts at 1. Example: a target whose prefix holds two newlines, with
                // none before it, is on line 3.
                lineCount.getAndAdd(StringUtils.countOccurrences(space.getWhitespace(), "\n"));
                for (Comment comment : space.getComments()) {
                    String text = comment.printComment(getCursor());
                    lineCount.getAndAdd(StringUtils.countOccurrences(text, "\n"));
                    String suffix = comment.getSuffix();
                    lineCount.getAndAdd(StringUtils.countOccurrences(suffix, "\n"));
                }
                return space;
            }
        }.reduce(cu, new AtomicInteger(1)).get();
    }

    /**
     * Get the code text for a tree, handling cases where the tree isn't in a valid cursor context.
     * This is particularly important for lambda parameters which might be resolved out of context.
     */
    private static String getCodeText(@Nullable Tree tree, @Nullable Cursor cursor) {
        if (!(tree instanceof J) ) {
            return tree != null ? tree.toString() : "Unknown source";
        }

        return getCodeText((J) tree, cursor);
    }

    /**
     * Get the code text for a tree, handling cases where the tree isn't in a valid cursor context.
     * This is particularly important for lambda parameters which might be resolved out of context.
     */
    @SuppressWarnings("deprecation")
    private static String getCodeText(J j, @Nullable Cursor cursor) {
        if (cursor == null) {
            try {
                return j.printTrimmed();
            } catch (Exception e) {
                return "Unknown source";
            }
        }

        // firstEnclosingOrThrow is used as the test. Only IllegalStateException is caught below;
        // other exceptions from printTrimmed(cursor) propagate.
        try {
            // Check if the cursor has a valid context that leads to a SourceFile
            cursor.firstEnclosingOrThrow(SourceFile.class);
            return j.printTrimmed(cursor);
        } catch (IllegalStateException e) {
            // The cursor is not in the context of a source file (e.g., lambda context)
            if (isInLambdaContext(cursor)) {
                String lambdaResult = tryGetCodeFromLambdaContext(j, cursor);
                if (lambdaResult != null) {
                    return lambdaResult;
                }
            }

            // Last fallback. Any exception from printing gives "Unknown source".
            try {
                //We can't get the context, so we call print trimmed without the cursor.
                return j.printTrimmed();
            } catch (Exception ex) {
                return "Unknown source";
            }
        }
    }

    /**
     * Check if the cursor is within a lambda expression context.
     */
    private static boolean isInLambdaContext(Cursor cursor) {
        Cursor current = cursor;
        while (current != null) {
            if (current.getValue() instanceof J.Lambda) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Try to get code text from lambda context, particularly for parameters.
     */
    private static @Nullable String tryGetCodeFromLambdaContext(Tree tree, Cursor cursor) {
        // Handle identifier trees that represent lambda parameters
        if (tree instanceof J.Identifier) {
            J.Identifier identifier = (J.Identifier) tree;
            // A lambda parameter identifier is shown by its simple name. Other trees return null
            // so the caller falls back.
            return identifier.getSimpleName();
        }

        return null;
    }

    public static <P extends ExecutionContext> TreeVisitor<?, P> completeFlowsAndMarkWithDataTable(
            PartialTaintAnalysis acc, TaintFlowSpec spec, TaintFlowTable dataTable) {
        return new JavaIsoVisitor<P>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, P ctx) {
                // All completed flows are marked on the file at the end. Rows are written only for
                // flows whose sink lies in this file, while the scanner filters by source file
                // instead.
                List<TaintFlow> completedFlows = completeFlows(cu, acc, spec);

                // Insert rows into the data table for completed flows
                for (TaintFlow flow : completedFlows) {
                    if (!Optional.ofNullable(flow.getSinkCursor())
                            .flatMap(it -> Optional.ofNullable(it.firstEnclosing(SourceFile.class)))
                            .map(SourceFile::getSourcePath)
                            .filter(path -> cu.getSourcePath().equals(path))
                            .isPresent()) {
                        continue;
                    }
                    String sourceFile = cu.getSourcePath().toString();
                    String sourceCode = getCodeText(flow.getSource(), flow.getSourceCursor());
                    int sourceLine = getLineNumber(flow.getSourceCursor());
                    String sinkCode = getCodeText(flow.getSink(), flow.getSinkCursor());
                    int sinkLine = getLineNumber(flow.getSinkCursor());

                    // Get the primary taint type for the report
                    String taintType = "";
                    if (flow.getPrimaryResolvedType().isPresent()) {
                        taintType = flow.getPrimaryResolvedType().get().toString();
                    }


                    dataTable.insertRow(ctx, TaintFlowTable.Row.builder()
                            .sourceFile(sourceFile)
                            .source(sourceCode)
                            .sourceLine(sourceLine)
                            .sink(sinkCode)
                            .sinkLine(sinkLine)
                            .taintType(taintType)
                            .build());
                }

                // Mark the file with all completed flows
                return TaintFlow.mark(cu, completedFlows, spec);
            }
        };
    }

    /**
     * Convert tainted fields map to a set of TaintedValues for initialization.
     */
    private static Set<TaintedValue> convertTaintedFieldsToValues(Map<JavaType.Variable, PartialTaintAnalysis.TaintedField> taintedFields) {
        Set<TaintedValue> result = new HashSet<>();
        for (PartialTaintAnalysis.TaintedField taintedField : taintedFields.values()) {
            Cursor sourceCursor = taintedField.getSourceCursor();
            // The field's source cursor serves as both subject and location.
            TaintedValue taintedValue = new TaintedValue(
                    taintedField.getField(),
                    sourceCursor,
                    sourceCursor,
                    taintedField.getTaintTypes()
            );
            result.add(taintedValue);
        }
        return result;
    }

    private boolean isSource(Cursor cursor) {
        // Special handling for string literals to prevent duplicate sources
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            // literalSourceCache is keyed by the literal's text only. The first spec answer for a
            // given text is reused for every later literal with that text, whatever its cursor.
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();
                // Check cache first to ensure consistent identity
                Set<? extends TaintType> cached = literalSourceCache.get(value);
                // The cache is shared with getSourceTypes, so both give the same answer for one
                // text.
                if (cached != null) {
                    return !cached.isEmpty();
                }
                // Check if this string literal matches any source patterns
                Set<? extends TaintType> result = flowSpec.matchSource(cursor);
                // Cache the result for this literal value
                literalSourceCache.put(value, result);
                return !result.isEmpty();
            }
        }
        return !flowSpec.matchSource(cursor).isEmpty();
    }

    private Set<? extends TaintType> getSourceTypes(Cursor cursor) {
        // Special handling for string literals to ensure consistent source propagation
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                // Only non-null literals of type String are cached. Other values go to the spec
                // every time.
                String value = literal.getValue().toString();
                // Check cache first for consistent source types
                Set<? extends TaintType> cached = literalSourceCache.get(value);
                if (cached != null) {
                    return cached;
                }
                // Get source types from spec and cache them
                Set<? extends TaintType> result = flowSpec.matchSource(cursor);
                literalSourceCache.put(value, result);
                return result;
            }
        }
        return flowSpec.matchSource(cursor);
    }

    @Override
    protected Set<TaintedValue> transfer(BasicBlock block, Set<TaintedValue> inTaint) {
        // Works on a copy, so the incoming fact set is never changed.
        Set<TaintedValue> result = new HashSet<>(inTaint);

        // Check if this block has a barrier condition guarding taint
        // We need to check both incoming edges and all paths leading to this block
        Set<ControlFlowEdge> incomingEdges = cfg.getEdges().stream()
            .filter(edge -> edge.getTarget() == block)
            .collect(Collectors.toSet());

        // Accumulate blocked types from all paths to this block
        Map<JavaType.Variable, Set<TaintType>> currentBlockedTypes = new HashMap<>();

        // First, inherit blocked types from all predecessor blocks
        for (ControlFlowEdge edge : incomingEdges) {
            // Only predecessors that have already stored an entry contribute. A predecessor that
            // has not been transferred yet adds nothing on this pass.
            BasicBlock source = edge.getSource();
            if (barrierBlockedTypes.containsKey(source)) {
                Map<JavaType.Variable, Set<TaintType>> sourceBlocked = barrierBlockedTypes.get(source);
                // Merge blocked types from this predecessor
                for (Map.Entry<JavaType.Variable, Set<TaintType>> entry : sourceBlocked.entrySet()) {
                    currentBlockedTypes.computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                        .addAll(entry.getValue());
                }
            }
        }

        // Then check for new barrier conditions on incoming edges
        for (ControlFlowEdge edge : incomingEdges) {
            // Only TRUE_BRANCH and FALSE_BRANCH edges that carry a condition can start a barrier.
            // Other edges only pass on what was inherited.
            if (edge.getCondition() != null &&
                (edge.getType() == ControlFlowEdge.EdgeType.TRUE_BRANCH ||
                 edge.getType() == ControlFlowEdge.EdgeType.FALSE_BRANCH)) {

                Map<JavaType.Variable, Set<TaintType>> guardedVars =
                    findBarrierGuardedVariables(edge.getCondition());

                if (!guardedVars.isEmpty()) {
                    // Check if this edge represents the "safe" path
                    // For non-negated condition: TRUE_BRANCH is safe
                    // For negated condition: FALSE_BRANCH is safe (i.e., when original check was true)
                    boolean isNegated = isNegatedCondition(edge.getCondition());
                    // Example: for `if (!isValid(x))` the condition is a top-level Not, so the
                    // FALSE_BRANCH edge receives the blocked types. A Not that is not at the top,
                    // as in `!a && b`, does not count as negation.
                    boolean isSafePath = (edge.getType() == ControlFlowEdge.EdgeType.TRUE_BRANCH && !isNegated) ||
                                        (edge.getType() == ControlFlowEdge.EdgeType.FALSE_BRANCH && isNegated);

                    if (isSafePath) {
                        // Add the barrier-guarded variables and their blocked types
                        for (Map.Entry<JavaType.Variable, Set<TaintType>> entry : guardedVars.entrySet()) {
                            currentBlockedTypes.computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                                .addAll(entry.getValue());
                        }
                    }
                }
            }
        }

        // Apply barrier-blocked types to variables
        if (!currentBlockedTypes.isEmpty()) {
            Set<TaintedValue> updatedTaints = new HashSet<>();
            Iterator<TaintedValue> it = result.iterator();
            while (it.hasNext()) {
                TaintedValue t = it.next();
                // Each taint gets only the first entry whose variable it matches. The break below
                // ends the search whether or not any type was removed.
                for (Map.Entry<JavaType.Variable, Set<TaintType>> entry : currentBlockedTypes.entrySet()) {
                    if (t.matches(entry.getKey())) {
                        // Remove only the blocked taint types, keep others
                        Set<TaintType> remainingTypes = new HashSet<>(t.getTaintTypes());
                        // Example: a taint with {XSS, SQL_INJECTION} and {XSS} blocked keeps
                        // {SQL_INJECTION}. With both types blocked the taint is dropped.
                        remainingTypes.removeAll(entry.getValue());

                        if (remainingTypes.isEmpty()) {
                            // All taint types blocked, remove completely
                            it.remove();
                            break;
                        } else if (remainingTypes.size() < t.getTaintTypes().size()) {
                            // Some taint types blocked, replace with filtered version
                            it.remove();
                            updatedTaints.add(t.withFilteredTypes(remainingTypes));
                        }
                        break;
                    }
                }
            }
            // Filtered copies are added only after iteration so the iterator over result stays
            // valid. The block's combined entry is then stored for successors and for the sink
            // checks. Entries in barrierBlockedTypes are never removed.
            result.addAll(updatedTaints);

            // Store blocked types for this block and downstream blocks
            barrierBlockedTypes.put(block, currentBlockedTypes);
        }

        // Process each statement in the block
        for (Tree stmt : block.getStatements()) {
            // Find taint sources (variables and method calls that introduce taint)
            Set<TaintedValue> newTaints = findTaintSources(stmt, result);
            // Sources are added before propagateTaint runs, so its already-tainted check sees
            // them. Sanitizers run before checkForFlows, so cleaned values are not reported.
            result.addAll(newTaints);

            // Find tainted field reads in this statement
            Set<TaintedValue> fieldTaints = findTaintedFieldReads(stmt);
            result.addAll(fieldTaints);

            // Propagate taint through assignments
            propagateTaint(stmt, result);

            // Propagate taint through field mutations (e.g., set methods)
            propagateFieldMutations(stmt, result);

            // Apply sanitizers to remove taint from variables BEFORE checking for flows
            applySanitizers(stmt, result);

            // Check for taint flows to sinks at this statement
            checkForFlows(stmt, result, block);
        }

        // These are the block's exit facts. Taints changed by barriers appear here only in their
        // filtered form.
        return result;
    }

    /**
     * Find tainted field reads within a statement.
     * Looks for identifiers and field accesses that refer to tainted fields using DorleRio's type system.
     */
    private Set<TaintedValue> findTaintedFieldReads(Tree stmt) {
        Set<TaintedValue> taints = new HashSet<>();
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Integer unused) {
                // Check if this identifier refers to a field
                if (id.getFieldType() != null) {
                    // Check if this field is tainted in our initial taint set using type matching
                    for (TaintedValue initial : initialTaintedValues) {
                        // Only fields from initialTaintedValues, which come from earlier files,
                        // are checked here. Taints gained in this method are not. The first
                        // matching entry wins.
                        if (initial.isField() && initial.getVariable() != null &&
                            initial.matches(id.getFieldType())) {
                            // Create a field taint for this read
                            // Use the cursor for THIS identifier as the location
                            taints.add(new TaintedValue(id.getFieldType(), getCursor(),
                                initial.getLocationCursor(), initial.getTaintTypes()));
                            break;
                        }
                    }
                }
                return super.visitIdentifier(id, unused);
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                // Extract the variable type from the field access
                JavaType.Variable fieldVar = extractVariableType(fieldAccess);
                if (fieldVar != null) {
                    // Check if this field is tainted using type matching
                    for (TaintedValue initial : initialTaintedValues) {
                        if (initial.isField() && initial.getVariable() != null &&
                            initial.matches(fieldVar)) {
                            // Create a field taint for this read
                            // Use the cursor for THIS field access as the location
                            taints.add(new TaintedValue(fieldVar, getCursor(),
                                initial.getLocationCursor(), initial.getTaintTypes()));
                            break;
                        }
                    }
                }
                return super.visitFieldAccess(fieldAccess, unused);
            }
        }.visitNonNull(stmt, 0, stmtCursor);

        return taints;
    }

    private Set<TaintedValue> findTaintSources(Tree stmt, Set<TaintedValue> currentTaint) {
        Set<TaintedValue> taints = new HashSet<>();

        // Get the cursor for this statement
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        // Look for:
        // 1. Variables assigned from tainted sources
        // 2. Method calls that return tainted data
        // 3. String literals that match source patterns
        // 4. new Object() expressions that match source patterns
        // 5. new String[] arrays that match source patterns
        // 6. Any identifier that matches a source pattern
        new JavaIsoVisitor<Integer>() {

            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, Integer unused) {
                if (variable.getInitializer() != null) {
                    // Look for any subtree in the initializer that is a source
                    // Also check for data flow from tainted sources
                    AtomicBoolean hasSource = new AtomicBoolean(false);
                    Tree[] sourceExpr = {null};

                    new JavaIsoVisitor<Integer>() {
                        @Override
                        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                            Cursor methodCursor = getCursor();
                            if (isSource(methodCursor)) {
                                // For conditional sources, only mark as source if receiver is tainted
                                if (method.getMethodType() != null &&
                                    flowSpec.isConditionalSource(method.getMethodType())) {
                                    if (method.getSelect() != null) {
                                        Set<TaintedValue> receiverTaints = findTaintsInExpression(method.getSelect(), currentTaint);
                                        if (!receiverTaints.isEmpty()) {
                                            hasSource.set(true);
                                            // The last matching expression wins in sourceExpr[0].
                                            sourceExpr[0] = method;
                                        }
                                    }
                                } else {
                                    hasSource.set(true);
                                    sourceExpr[0] = method;
                                }
                            }
                            // Does not descend. Only the outermost calls of the initializer are
                            // tested, so a source nested in the arguments of a non-source call is
                            // not picked up here.
                            return method;
                        }

                        @Override
                        public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                            Cursor literalCursor = getCursor();
                            if (isSource(literalCursor)) {
                                hasSource.set(true);
                                sourceExpr[0] = literal;
                            }
                            return literal;
                        }

                        @Override
                        public J.NewArray visitNewArray(J.NewArray newArray, Integer unused) {
                            Cursor newArrayCursor = getCursor();
                            if (isSource(newArrayCursor)) {
                                hasSource.set(true);
                                sourceExpr[0] = newArray;
                            }
                            return newArray;
                        }

                        @Override
                        public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                            // Check if any arguments use tainted data
                            // new StringBuilder(taintedData) propagates taint
                            for (Expression arg : newClass.getArguments()) {
                                if (usesTaintedData(arg, taints)) {
                                    hasSource.set(true);
                                    sourceExpr[0] = newClass;
                                    break;
                                }
                            }
                            // Note: we don't call super.visitNewClass() here to avoid
                            // visiting child nodes again. Arguments are already checked above.
                            return newClass;
                        }
                    }.visitNonNull(variable.getInitializer(), 0, new Cursor(getCursor(), variable.getInitializer()));

                    if (hasSource.get() && sourceExpr[0] != null) {
                        // Get the taint types from the source
                        // For new StringBuilder(taintedData), merge taint types from arguments
                        Set<TaintType> taintTypes;
                        if (sourceExpr[0] instanceof J.NewClass) {
                            // For constructor calls, merge taint types from tainted arguments
                            taintTypes = new HashSet<>();
                            J.NewClass newClass = (J.NewClass) sourceExpr[0];
                            for (Expression arg : newClass.getArguments()) {
                                Set<TaintedValue> argTaints = findTaintsInExpression(arg, taints);
                                for (TaintedValue tv : argTaints) {
                                    taintTypes.addAll(tv.getTaintTypes());
                                }
                            }
                            // If no taints found from arguments, apply UNTRUSTED as default
                            if (taintTypes.isEmpty()) {
                                // A constructor with no tainted argument still yields UNTRUSTED.
                                taintTypes.add(StandardTaintType.UNTRUSTED);
                            }
                        } else {
                            Cursor sourceCursor = new Cursor(getCursor(), sourceExpr[0]);
                            Set<? extends TaintType> sourceTaintTypes = getSourceTypes(sourceCursor);
                            // If no specific taint types are returned, apply UNTRUSTED as a default
                            taintTypes = sourceTaintTypes.isEmpty() ?
                                    Collections.singleton(StandardTaintType.UNTRUSTED) :
                                    new HashSet<>(sourceTaintTypes);
                        }

                        // Try to extract the variable type if it's a field or method parameter
                        JavaType.Variable varType = extractVariableType(variable.getName());

                        // Create taint on the variable being assigned, not the source expression
                        // This ensures flow chains work correctly: source -> variable -> variable -> sink
                        Cursor variableCursor = new Cursor(getCursor(), variable.getName());
                        Cursor sourceCursor = new Cursor(getCursor(), sourceExpr[0]);

                        if (varType != null) {
                            // Use type-aware taint (no intermediate parameter)
                            taints.add(new TaintedValue(varType, variableCursor, sourceCursor, taintTypes));
                        } else {
                            // Fall back to name-based taint for local variables
                            taints.add(new TaintedValue(variable.getSimpleName(), variableCursor, sourceCursor, taintTypes));
                        }
                    }
                }
                // super also visits the initializer with the visit methods below. They can add
                // synthetic taints for the same source under other names.
                return super.visitVariable(variable, unused);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Integer unused) {
                // Handle assignment statements: varName = expression
                Expression targetVar = assignment.getVariable();
                // Create a temporary visitor to detect if this assignment contains sources
                AtomicBoolean hasSource = new AtomicBoolean(false);
                Tree[] sourceCall = {null};

                new JavaIsoVisitor<Integer>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                        Cursor methodCursor = getCursor();
                        if (isSource(methodCursor)) {
                            // For conditional sources, only mark as source if receiver is tainted
                            if (method.getMethodType() != null &&
                                flowSpec.isConditionalSource(method.getMethodType())) {
                                if (method.getSelect() != null) {
                                    Set<TaintedValue> receiverTaints = findTaintsInExpression(method.getSelect(), currentTaint);
                                    if (!receiverTaints.isEmpty()) {
                                        hasSource.set(true);
                                        sourceCall[0] = method;
                                    }
                                }
                            } else {
                                hasSource.set(true);
                                sourceCall[0] = method;
                            }
                        }
                        return method;
                    }

                    @Override
                    public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                        Cursor literalCursor = getCursor();
                        if (isSource(literalCursor)) {
                            hasSource.set(true);
                            sourceCall[0] = literal;
                        }
                        return literal;
                    }
                }.visitNonNull(assignment.getAssignment(), 0, new Cursor(getCursor(), assignment.getAssignment()));

                if (hasSource.get() && sourceCall[0] != null) {
                    // This is a direct source assignment
                    Cursor sourceCursor = new Cursor(getCursor(), sourceCall[0]);
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(sourceCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Try to extract the variable type if it's a field or method parameter
                    JavaType.Variable varType = extractVariableType(targetVar);

                    // Create taint on the variable target, not the source expression
                    Cursor targetCursor = new Cursor(getCursor(), targetVar);
                    Cursor sourceCallCursor = new Cursor(getCursor(), sourceCall[0]);

                    if (varType != null) {
                        // Use type-aware taint (no intermediate parameter)
                        taints.add(new TaintedValue(varType, targetCursor, sourceCallCursor, taintTypes));
                    } else if (targetVar instanceof J.Identifier) {
                        J.Identifier id = (J.Identifier) targetVar;
                        // Fall back to name-based taint
                        taints.add(new TaintedValue(id.getSimpleName(), targetCursor, sourceCallCursor, taintTypes));
                    } else if (targetVar instanceof J.FieldAccess) {
                        J.FieldAccess fieldAccess = (J.FieldAccess) targetVar;
                        // Fall back to name-based taint
                        taints.add(new TaintedValue(fieldAccess.getSimpleName(), targetCursor, sourceCallCursor, taintTypes));
                    } else if (targetVar instanceof J.ArrayAccess) {
                        // Handle array element assignment: args[0] = userInput
                        J.ArrayAccess arrayAccess = (J.ArrayAccess) targetVar;
                        // Extract the array variable type
                        JavaType.Variable arrayVarType = extractVariableType(arrayAccess.getIndexed());
                        Cursor arrayCursor = new Cursor(getCursor(), arrayAccess);
                        if (arrayVarType != null) {
                            taints.add(new TaintedValue(arrayVarType, arrayCursor, sourceCallCursor, taintTypes));
                        } else if (arrayAccess.getIndexed() instanceof J.Identifier) {
                            J.Identifier arrayId = (J.Identifier) arrayAccess.getIndexed();
                            // Fall back to name-based taint for the array
                            taints.add(new TaintedValue(arrayId.getSimpleName(), arrayCursor, sourceCallCursor, taintTypes));
                        }
                    }
                }

                return super.visitAssignment(assignment, unused);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer unused) {
                Cursor identifierCursor = getCursor();
                if (isSource(identifierCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(identifierCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Try to extract the variable type if it's a field or method parameter
                    JavaType.Variable varType = identifier.getFieldType();
                    if (varType != null) {
                        // Use type-aware taint (no intermediate parameter)
                        taints.add(new TaintedValue(varType, identifierCursor, identifierCursor, taintTypes));
                    } else {
                        // Fall back to name-based taint for local variables
                        taints.add(new TaintedValue(identifier.getSimpleName(), identifierCursor, identifierCursor, taintTypes));
                    }
                }
                return super.visitIdentifier(identifier, unused);
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                Cursor fieldCursor = getCursor();
                if (isSource(fieldCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(fieldCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Try to extract the variable type if it's a field or method parameter
                    JavaType.Variable varType = fieldAccess.getName().getFieldType();
                    if (varType != null) {
                        // Use type-aware taint (no intermediate parameter)
                        taints.add(new TaintedValue(varType, fieldCursor, fieldCursor, taintTypes));
                    } else {
                        // Fall back to name-based taint for local variables
                        taints.add(new TaintedValue(fieldAccess.getSimpleName(), fieldCursor, fieldCursor, taintTypes));
                    }
                }
                return super.visitFieldAccess(fieldAccess, unused);
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                // Use cursor-based isSource to handle shared literal instances
                Cursor literalCursor = getCursor();
                // The synthetic name is "literal:" plus the value, e.g. "literal:abc".
                // findTaintsInExpression and argumentUsesTaint look it up by that name.
                if (isSource(literalCursor)) {
                    // Use the literal value as the identifier for synthetic sources
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(literalCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Create a synthetic source for the literal
                    String syntheticName = "literal:" + literal.getValue();
                    // Both subject and location are the same cursor for literals
                    taints.add(new TaintedValue(syntheticName, literalCursor, literalCursor, taintTypes));
                }
                return super.visitLiteral(literal, unused);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                // Check if this new expression matches any source patterns
                Cursor newClassCursor = getCursor();
                if (isSource(newClassCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newClassCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Create a synthetic source for the new expression
                    String syntheticName = "new:" + (newClass.getType() != null ? newClass.getType().toString() : "Unknown");
                    // Both subject and location are the same cursor for new expressions
                    taints.add(new TaintedValue(syntheticName, newClassCursor, newClassCursor, taintTypes));
                }
                return super.visitNewClass(newClass, unused);
            }

            @Override
            public J.NewArray visitNewArray(J.NewArray newArray, Integer unused) {
                // Check if this new array expression matches any source patterns
                Cursor newArrayCursor = getCursor();
                if (isSource(newArrayCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newArrayCursor);
                    // If no specific taint types are returned, apply UNTRUSTED as a default
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);

                    // Create a synthetic source for the new array expression
                    String syntheticName = "newarray:" + (newArray.getType() != null ? newArray.getType().toString() : "Unknown[]");
                    // Both subject and location are the same cursor for new array expressions
                    taints.add(new TaintedValue(syntheticName, newArrayCursor, newArrayCursor, taintTypes));
                }
                return super.visitNewArray(newArray, unused);
            }
        }.visitNonNull(stmt, 0, stmtCursor);

        return taints;
    }

    /**
     * Apply sanitizers that remove specific taint types.
     * If all taint type families are sanitized, the variable is removed from taint tracking.
     * If only some taint types are sanitized, the variable's taint is updated with remaining types.
     * This method handles patterns like:
     * - String safe = sanitize(tainted);
     * - safe = encode(tainted);
     */
    private void applySanitizers(Tree stmt, Set<TaintedValue> currentTaint) {
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        // Look for assignments that might be sanitizing operations
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, Integer unused) {
                // Handle initialized variable declarations
                for (J.VariableDeclarations.NamedVariable variable : multiVariable.getVariables()) {
                    if (variable.getInitializer() != null) {
                        Cursor initCursor = new Cursor(getCursor(), variable.getInitializer());

                        // Check if there are taints flowing into this initializer
                        Set<TaintedValue> initTaints = findTaintsInExpression(variable.getInitializer(), currentTaint);
                        if (!initTaints.isEmpty()) {
                            // Get the types of taints flowing in
                            Set<TaintType> flowingTypes = new HashSet<>();
                            for (TaintedValue t : initTaints) {
                                flowingTypes.addAll(t.getTaintTypes());
                            }

                            // Check if the sanitizer would remove all of them
                            Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(initCursor);

                            // Remove the blocked types from what's flowing to get what remains
                            Set<TaintType> remainingTypes = new HashSet<>(flowingTypes);
                            // Example: flowing {XSS, SQL_INJECTION} with {XSS} blocked leaves
                            // {SQL_INJECTION}, which triggers the partial update below.
                            remainingTypes.removeAll(blockedTypes);

                            if (remainingTypes.isEmpty()) {
                                // All taint types are sanitized - remove from the assigned variable
                                // Use type-aware removal if available
                                JavaType.Variable varType = extractVariableType(variable.getName());
                                if (varType != null) {
                                    currentTaint.removeIf(t -> t.matches(varType));
                                } else {
                                    currentTaint.removeIf(t -> t.getVariableName().equals(variable.getSimpleName()) && !t.isField());
                                }
                            } else if (remainingTypes.size() < flowingTypes.size()) {
                                // Some taint types are sanitized - update the variable's taint
                                JavaType.Variable varType = extractVariableType(variable.getName());
                                // A partial update needs a variable type. A name-only local keeps
                                // its full taint.
                                if (varType != null) {
                                    // Create new taint with remaining types
                                    currentTaint.removeIf(t -> t.matches(varType));
                                    // Get location from one of the original taints
                                    TaintedValue sourceTaint = initTaints.iterator().next();
                                    currentTaint.add(new TaintedValue(varType,
                                        new Cursor(getCursor(), variable.getInitializer()),
                                        sourceTaint.getLocationCursor(), new HashSet<>(remainingTypes)));
                                }
                            }
                        }
                    }
                }
                // Returns without descending. Receiver sanitizer calls inside an initializer are
                // therefore not seen by visitMethodInvocation below.
                return multiVariable;
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Integer unused) {
                // Handle direct assignment sanitization
                Cursor assignmentCursor = new Cursor(getCursor(), assignment.getAssignment());

                // Check if there are taints flowing into this assignment
                Set<TaintedValue> assignmentTaints = findTaintsInExpression(assignment.getAssignment(), currentTaint);

                // Special handling for constructor assignments like: builder = new StringBuilder(tainted)
                // If the assignment is a new expression with tainted arguments, propagate the taint
                if (assignment.getAssignment() instanceof J.NewClass && assignmentTaints.isEmpty()) {
                    // Applies only when nothing was found in the whole expression. The first
                    // tainted argument decides, and its types become the variable's types.
                    J.NewClass newClass = (J.NewClass) assignment.getAssignment();
                    // Check if any constructor arguments contain tainted data
                    for (Expression arg : newClass.getArguments()) {
                        Set<TaintedValue> argTaints = findTaintsInExpression(arg, currentTaint);
                        if (!argTaints.isEmpty()) {
                            // Extract the variable type being assigned
                            Expression targetVar = assignment.getVariable();
                            JavaType.Variable varType = extractVariableType(targetVar);
                            if (varType != null) {
                                // Merge taint types from all tainted arguments
                                Set<TaintType> taintTypes = new HashSet<>();
                                for (TaintedValue tv : argTaints) {
                                    taintTypes.addAll(tv.getTaintTypes());
                                }
                                // Create new taint on the assigned variable
                                currentTaint.add(new TaintedValue(varType,
                                        new Cursor(assignmentCursor, arg),
                                        assignmentCursor, taintTypes));
                            } else if (targetVar instanceof J.Identifier) {
                                J.Identifier id = (J.Identifier) targetVar;
                                Set<TaintType> taintTypes = new HashSet<>();
                                for (TaintedValue tv : argTaints) {
                                    taintTypes.addAll(tv.getTaintTypes());
                                }
                                currentTaint.add(new TaintedValue(id.getSimpleName(),
                                        new Cursor(assignmentCursor, id),
                                        assignmentCursor, taintTypes));
                            }
                            break;
                        }
                    }
                }

                if (!assignmentTaints.isEmpty()) {
                    // Get the types of taints flowing in
                    Set<TaintType> flowingTypes = new HashSet<>();
                    for (TaintedValue t : assignmentTaints) {
                        flowingTypes.addAll(t.getTaintTypes());
                    }

                    // Check if the sanitizer would remove all of them
                    Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(assignmentCursor);

                    // Remove the blocked types from what's flowing to get what remains
                    Set<TaintType> remainingTypes = new HashSet<>(flowingTypes);
                    remainingTypes.removeAll(blockedTypes);

                    // Extract the variable type being assigned to
                    Expression targetVar = assignment.getVariable();
                    JavaType.Variable varType = extractVariableType(targetVar);

                    if (remainingTypes.isEmpty()) {
                        // All taint types are sanitized - remove from the assigned variable
                        if (varType != null) {
                            currentTaint.removeIf(t -> t.matches(varType));
                        } else if (targetVar instanceof J.Identifier) {
                            J.Identifier id = (J.Identifier) targetVar;
                            currentTaint.removeIf(t -> t.getVariableName().equals(id.getSimpleName()) && !t.isField());
                        } else if (targetVar instanceof J.FieldAccess) {
                            J.FieldAccess fieldAccess = (J.FieldAccess) targetVar;
                            currentTaint.removeIf(t -> t.isField() &&
                                t.getVariableName().equals(fieldAccess.getSimpleName()));
                        }
                    } else if (remainingTypes.size() < flowingTypes.size()) {
                        // Some taint types are sanitized - update the variable's taint
                        if (varType != null) {
                            // Create new taint with remaining types
                            currentTaint.removeIf(t -> t.matches(varType));
                            // Get location from one of the original taints
                            TaintedValue sourceTaint = assignmentTaints.iterator().next();
                            currentTaint.add(new TaintedValue(varType,
                                new Cursor(assignmentCursor, targetVar),
                                sourceTaint.getLocationCursor(), new HashSet<>(remainingTypes)));
                        }
                    }
                }
                return super.visitAssignment(assignment, unused);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // Check for sanitizer methods like StringBuilder.setLength(0)
                Cursor methodCursor = getCursor();
                Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(methodCursor);

                // Only calls with an explicit receiver are handled. The receiver loses just the
                // blocked types.
                if (!blockedTypes.isEmpty() && method.getSelect() != null) {
                    // This method is a sanitizer and has a receiver object
                    // Remove the specified taint types from that object
                    JavaType.Variable receiverVar = extractVariableType(method.getSelect());
                    if (receiverVar != null) {
                        // Use type-aware taint matching
                        Set<TaintedValue> receiverTaints = new HashSet<>();
                        // Matches are collected first, so currentTaint is not changed while it is
                        // being iterated.
                        for (TaintedValue t : currentTaint) {
                            if (t.matches(receiverVar)) {
                                receiverTaints.add(t);
                            }
                        }

                        for (TaintedValue taintedValue : receiverTaints) {
                            // Remove only the blocked taint types, keep others
                            Set<TaintType> remainingTypes = new HashSet<>(taintedValue.getTaintTypes());
                            remainingTypes.removeAll(blockedTypes);

                            if (remainingTypes.isEmpty()) {
                                // All taint types blocked, remove completely
                                currentTaint.remove(taintedValue);
                            } else if (remainingTypes.size() < taintedValue.getTaintTypes().size()) {
                                // Some taint types blocked, replace with filtered version
                                currentTaint.remove(taintedValue);
                                currentTaint.add(new TaintedValue(receiverVar,
                                        new Cursor(methodCursor, method.getSelect()),
                                        taintedValue.getLocationCursor(), new HashSet<>(remainingTypes)));
                            }
                        }
                    } else if (method.getSelect() instanceof J.Identifier) {
                        // Fallback to name-based matching for local variables
                        J.Identifier id = (J.Identifier) method.getSelect();
                        String varName = id.getSimpleName();
                        // Removals and additions are applied after the loop for the same reason.
                        Set<TaintedValue> toRemove = new HashSet<>();
                        Set<TaintedValue> toAdd = new HashSet<>();
                        for (TaintedValue t : currentTaint) {
                            if (t.getVariableName().equals(varName) && !t.isField()) {
                                // Check if this taint type should be removed
                                Set<TaintType> remainingTypes = new HashSet<>(t.getTaintTypes());
                                remainingTypes.removeAll(blockedTypes);

                                if (remainingTypes.isEmpty()) {
                                    // All taint types blocked, remove completely
                                    toRemove.add(t);
                                } else if (remainingTypes.size() < t.getTaintTypes().size()) {
                                    // Some taint types blocked, replace with filtered version
                                    toRemove.add(t);
                                    toAdd.add(new TaintedValue(varName, new Cursor(methodCursor, id), t.getLocationCursor(), new HashSet<>(remainingTypes)));
                                }
                            }
                        }
                        currentTaint.removeAll(toRemove);
                        currentTaint.addAll(toAdd);
                    }
                }

                return super.visitMethodInvocation(method, unused);
            }
        }.visitNonNull(stmt, 0, stmtCursor);
    }

    /**
     * Check if a condition is negated.
     * For example, !PolicyFactory.isValid(input) returns true.
     */
    private boolean isNegatedCondition(Tree condition) {
        if (condition instanceof J.Unary) {
            J.Unary unary = (J.Unary) condition;
            return unary.getOperator() == J.Unary.Type.Not;
        }
        return false;
    }

    /**
     * Find variables guarded by barrier method calls or numeric comparisons in a condition.
     * Returns a map of variables to the specific taint types they guard against.
     * For example, if(request.getQueryString().length() < 8) should guard against dataLineage.
     */
    private Map<JavaType.Variable, Set<TaintType>> findBarrierGuardedVariables(Tree condition) {
        Map<JavaType.Variable, Set<TaintType>> guardedVarsWithTypes = new HashMap<>();

        // Runs from a root cursor on the condition, so remover matching sees no enclosing
        // statements.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                Cursor methodCursor = getCursor();
                Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(methodCursor);

                if (!blockedTypes.isEmpty()) {
                    // This method call removes taint types (e.g., guards against dataLineage)
                    Set<JavaType.Variable> allConditionVars = new HashSet<>();
                    // Every variable anywhere in the condition is guarded, not just the remover
                    // call's arguments. For `isValid(a) && b > 0`, both a and b get the remover's
                    // types.
                    findVariablesInExpression(condition, allConditionVars);
                    // Associate these variables with the blocked types
                    for (JavaType.Variable var : allConditionVars) {
                        guardedVarsWithTypes.computeIfAbsent(var, k -> new HashSet<>()).addAll(blockedTypes);
                    }
                }
                // Does not descend into the call, so a remover nested inside another call's
                // arguments is not examined.
                return method;
            }

            @Override
            public J.Binary visitBinary(J.Binary binary, Integer unused) {
                // Check for numeric comparison operators that should guard against dataLineage
                Set<? extends TaintType> comparisonTypes = flowSpec.comparisonGuardedTypes();
                // An empty set from the spec turns comparison guards off. Only <, <=, > and >=
                // count, not == or !=.
                if (!comparisonTypes.isEmpty()) {
                    J.Binary.Type op = binary.getOperator();
                    if (op == J.Binary.Type.LessThan ||
                        op == J.Binary.Type.LessThanOrEqual ||
                        op == J.Binary.Type.GreaterThan ||
                        op == J.Binary.Type.GreaterThanOrEqual) {
                        // These comparison operations guard against the configured taint families
                        // For example, value.length() < 10 guards against dataLineage
                        Set<JavaType.Variable> comparisonVars = new HashSet<>();
                        findVariablesInExpression(binary, comparisonVars);
                        // Associate these variables with the configured comparison-guarded taint types
                        for (JavaType.Variable var : comparisonVars) {
                            guardedVarsWithTypes.computeIfAbsent(var, k -> new HashSet<>()).addAll(comparisonTypes);
                        }
                    }
                }
                return super.visitBinary(binary, unused);
            }
        }.visitNonNull(condition, 0, new Cursor(null, condition));

        return guardedVarsWithTypes;
    }

    /**
     * Find all variables referenced in an expression.
     */
    private void findVariablesInExpression(Tree expr, Set<JavaType.Variable> vars) {
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Integer unused) {
                // Identifiers without variable type info are skipped, so name-only locals are
                // never guarded.
                if (id.getType() instanceof JavaType.Variable) {
                    vars.add((JavaType.Variable) id.getType());
                }
                // Also check for field access
                else if (id.getFieldType() != null) {
                    vars.add(id.getFieldType());
                }
                return id;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                // Extract the field variable type
                JavaType.Variable fieldVar = extractVariableType(fieldAccess);
                if (fieldVar != null) {
                    vars.add(fieldVar);
                }
                return super.visitFieldAccess(fieldAccess, unused);
            }
        }.visitNonNull(expr, 0, new Cursor(null, expr));
    }

    private void propagateTaint(Tree stmt, Set<TaintedValue> currentTaint) {
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        // Check for taint propagation through assignments
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                                                                    Integer unused) {
                // Handle taint propagation from initializer expressions to variables
                for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                    Cursor varCursor = new Cursor(getCursor(), var);
                    if (var.getInitializer() != null) {
                        // Try to extract the variable type for type-aware tracking
                        JavaType.Variable varType = extractVariableType(var.getName());

                        // Check if the initializer is a method reference
                        if (var.getInitializer() instanceof J.MemberReference) {
                            J.MemberReference memberRef = (J.MemberReference) var.getInitializer();
                            // Replaces any earlier taint on the variable with a method-reference
                            // entry that has no taint types.
                            if (varType != null && memberRef.getMethodType() != null) {
                                // Track the variable as holding a method reference
                                currentTaint.removeIf(t -> t.matches(varType));
                                currentTaint.add(new TaintedValue(varType, memberRef.getMethodType(),
                                    new Cursor(varCursor, var.getInitializer()), varCursor, Collections.emptySet()));
                                continue; // Skip regular propagation for method references
                            }
                        }

                        // Check if this variable is not already tainted from findTaintSources
                        boolean alreadyTainted = currentTaint.stream()
                            .anyMatch(t -> t.getVariableName().equals(var.getSimpleName()));
                        // Checked by name alone against any kind of taint. A field or synthetic
                        // entry with the same name also stops propagation.
                        if (!alreadyTainted) {
                            Cursor varNameCursor = new Cursor(getCursor(), var.getName());
                            if (varType != null) {
                                propagateToVariableWithType(varType, varNameCursor,
                                    var.getInitializer(), currentTaint);
                            } else {
                                // Fall back to name-based propagation
                                propagateToVariable(var.getSimpleName(), varNameCursor,
                                    var.getInitializer(), currentTaint);
                            }
                        }
                    }
                }
                return multiVariable;
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Integer unused) {
                // Check if the assignment itself contains a source method call - if so, don't propagate
                // (it's already handled by findTaintSources)
                AtomicBoolean hasSource = new AtomicBoolean(false);
                new JavaIsoVisitor<Integer>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                        if (isSource(getCursor())) {
                            hasSource.set(true);
                        }
                        return method;
                    }
                }.visitNonNull(assignment.getAssignment(), 0, new Cursor(getCursor(), assignment.getAssignment()));

                // Only a source method call stops propagation here. Literal sources still
                // propagate below.
                if (hasSource.get()) {
                    // Skip propagation - already handled by findTaintSources
                    return assignment;
                }

                // Propagate taint through assignment: varName = tainted
                Expression targetVar = assignment.getVariable();

                // Try to extract the variable type for type-aware tracking
                JavaType.Variable varType = extractVariableType(targetVar);

                // Check if the assignment value is a method reference
                if (assignment.getAssignment() instanceof J.MemberReference) {
                    J.MemberReference memberRef = (J.MemberReference) assignment.getAssignment();
                    if (varType != null && memberRef.getMethodType() != null) {
                        // Track the variable as holding a method reference
                        currentTaint.removeIf(t -> t.matches(varType));
                        currentTaint.add(new TaintedValue(varType, memberRef.getMethodType(),
                            new Cursor(getCursor(), memberRef), new Cursor(getCursor(), targetVar), Collections.emptySet()));
                    }
                    // Returns even when no entry was added, so a method reference never propagates
                    // ordinary taint.
                    return assignment; // Skip regular propagation for method references
                }

                // Regular variable propagation
                if (varType != null) {
                    Cursor targetCursor = new Cursor(getCursor(), targetVar);
                    propagateToVariableWithType(varType, targetCursor,
                        assignment.getAssignment(), currentTaint);
                } else if (targetVar instanceof J.Identifier) {
                    J.Identifier id = (J.Identifier) targetVar;
                    Cursor idCursor = new Cursor(getCursor(), id);
                    // Fall back to name-based tracking
                    propagateToVariable(id.getSimpleName(), idCursor,
                        assignment.getAssignment(), currentTaint);
                } else if (targetVar instanceof J.FieldAccess) {
                    J.FieldAccess fieldAccess = (J.FieldAccess) targetVar;
                    Cursor fieldCursor = new Cursor(getCursor(), fieldAccess);
                    // Fall back to name-based tracking
                    propagateToVariable(fieldAccess.getSimpleName(), fieldCursor,
                        assignment.getAssignment(), currentTaint);
                } else if (targetVar instanceof J.ArrayAccess) {
                    // Handle array element assignment: args[0] = userInput
                    J.ArrayAccess arrayAccess = (J.ArrayAccess) targetVar;
                    Cursor arrayCursor = new Cursor(getCursor(), arrayAccess);
                    // Extract the array variable type
                    JavaType.Variable arrayVarType = extractVariableType(arrayAccess.getIndexed());
                    if (arrayVarType != null) {
                        // Propagate taint to the entire array
                        propagateToVariableWithType(arrayVarType, arrayCursor,
                            assignment.getAssignment(), currentTaint);
                    } else if (arrayAccess.getIndexed() instanceof J.Identifier) {
                        J.Identifier arrayId = (J.Identifier) arrayAccess.getIndexed();
                        // Fall back to name-based tracking
                        propagateToVariable(arrayId.getSimpleName(), arrayCursor,
                            assignment.getAssignment(), currentTaint);
                    }
                }

                // Returns without super, so nested assignments inside the value are not handled by
                // this visitor.
                return assignment;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // Handle taint propagation through object mutations and argument sinks
                if (method.getSelect() != null) {
                    // Check if any arguments are tainted
                    boolean hasTaintedArgs = false;
                    Set<TaintType> argTaintTypes = new HashSet<>();

                    for (int i = 0; i < method.getArguments().size(); i++) {
                        Expression arg = method.getArguments().get(i);
                        Set<TaintedValue> argTaints = findTaintsInExpression(arg, currentTaint);
                        if (!argTaints.isEmpty()) {
                            hasTaintedArgs = true;
                            // Collect all taint types from arguments
                            for (TaintedValue tv : argTaints) {
                                argTaintTypes.addAll(tv.getTaintTypes());
                            }
                        }
                    }

                    if (hasTaintedArgs) {
                        // Check if this method taints its receiver
                        Cursor methodCursor = getCursor();
                        // Receiver tainting is modelled as a Receiver sink. Only the entry keyed
                        // by this exact select tree applies.
                        Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(
                            methodCursor, SinkContext.Receiver.INSTANCE, argTaintTypes);

                        for (Map.Entry<Tree, Set<? extends TaintType>> entry : sinks.entrySet()) {
                            if (entry.getKey() == method.getSelect() && !entry.getValue().isEmpty()) {
                                // This method taints its receiver object
                                JavaType.Variable receiverType = extractVariableType(method.getSelect());
                                // Only receivers with a variable type are tainted. The receiver
                                // gets the types the spec returned, not argTaintTypes.
                                if (receiverType != null) {
                                    // Use type-aware taint
                                    currentTaint.removeIf(t -> t.matches(receiverType));
                                    // Create a subject cursor for the receiver
                                    currentTaint.add(new TaintedValue(receiverType,
                                            new Cursor(methodCursor, method.getSelect()),
                                            methodCursor, new HashSet<>(entry.getValue())));
                                }
                            }
                        }
                    }
                }
                // Always visit sub-elements to ensure we process nested assignments
                if (method.getSelect() != null) {
                    // Visited by hand so that assignments and declarations nested in the arguments
                    // are handled.
                    visit(method.getSelect(), unused);
                }
                for (Expression arg : method.getArguments()) {
                    visit(arg, unused);
                }
                return method;
            }
        }.visitNonNull(stmt, 0, stmtCursor);
    }

    private void propagateToVariable(String varName, Cursor varDeclCursor,
                                   Tree initializer, Set<TaintedValue> currentTaint) {
        // Find any tainted variables in the initializer expression
        Set<TaintedValue> taintsFromInit = findTaintsInExpression(initializer, currentTaint);

        // Remove any existing taint for this variable first (to handle overwriting sanitization)
        currentTaint.removeIf(t -> t.getVariableName().equals(varName) && !t.isField());

        // Removal happens first, so assigning an untainted value clears earlier taint.
        if (!taintsFromInit.isEmpty()) {
            // The variable should inherit the taint - preserve the original tracked location
            TaintedValue sourceTaint = taintsFromInit.iterator().next();
            // iterator().next() on a HashSet picks an arbitrary taint when several feed the
            // initializer.
            currentTaint.add(new TaintedValue(varName, varDeclCursor, sourceTaint.getLocationCursor()));
        }
        // If there are no taints in the initializer, then don't add any new taint (it was already removed)
    }

    private void propagateToVariableWithType(JavaType.Variable varType, Cursor varDeclCursor,
                                           Tree initializer, Set<TaintedValue> currentTaint) {
        // Find any tainted variables in the initializer expression
        Set<TaintedValue> taintsFromInit = findTaintsInExpression(initializer, currentTaint);

        // Remove any existing taint for this variable first (to handle overwriting sanitization)
        currentTaint.removeIf(t -> t.matches(varType));

        // Only the types of that one taint are carried over.
        if (!taintsFromInit.isEmpty()) {
            // The variable should inherit the taint - preserve both original location and source types
            TaintedValue sourceTaint = taintsFromInit.iterator().next();
            // Preserve the source taint types by passing them explicitly
            currentTaint.add(new TaintedValue(varType, varDeclCursor, sourceTaint.getLocationCursor(),
                sourceTaint.getTaintTypes()));
        }
        // If there are no taints in the initializer, then don't add any new taint (it was already removed)
    }


    /**
     * Propagate taint through field mutations in method calls.
     * Handles patterns like: setData(new Data(taintedValue))
     */
    private void propagateFieldMutations(Tree stmt, Set<TaintedValue> currentTaint) {
        if (isComputingSummary) {
            return; // Skip during summary computation to avoid recursion
        }

        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // Check if this method call mutates fields with tainted arguments
                if (method.getMethodType() != null) {
                    MethodSummary summary = getOrComputeMethodSummary(method.getMethodType());
                    List<Expression> args = method.getArguments();

                    // Check each parameter that taints fields
                    for (Map.Entry<Integer, Set<JavaType.Variable>> entry : summary.getFieldsTaintedByParams().entrySet()) {
                        int paramIdx = entry.getKey();

                        // Skips summary indices beyond the arguments actually passed.
                        if (paramIdx < args.size()) {
                            Expression arg = args.get(paramIdx);

                            // Check if the argument is tainted
                            Set<TaintedValue> argTaints = findTaintsInExpression(arg, currentTaint);
                            if (!argTaints.isEmpty()) {
                                // Propagate taint to the fields that get tainted
                                TaintedValue sourceTaint = argTaints.iterator().next();
                                for (JavaType.Variable field : entry.getValue()) {
                                    // RECEIVER_PLACEHOLDER is compared by identity and is replaced
                                    // with the select's variable.
                                    if (field != null) {
                                        // Check if this is a placeholder for the receiver
                                        if (field == FlowModelToMethodSummary.RECEIVER_PLACEHOLDER) {
                                            // Resolve placeholder to the actual receiver argument
                                            if (method.getSelect() != null) {
                                                JavaType.Variable receiverVar = extractVariableType(method.getSelect());
                                                if (receiverVar != null) {
                                                    currentTaint.add(new TaintedValue(receiverVar, getCursor(),
                                                            sourceTaint.getLocationCursor(), sourceTaint.getTaintTypes()));
                                                }
                                            }
                                        } else {
                                            // Regular field - propagate as usual
                                            currentTaint.add(new TaintedValue(field, getCursor(),
                                                    sourceTaint.getLocationCursor(), sourceTaint.getTaintTypes()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Visit sub-elements
                if (method.getSelect() != null) {
                    visit(method.getSelect(), unused);
                }
                for (Expression arg : method.getArguments()) {
                    visit(arg, unused);
                }
                return method;
            }
        }.visitNonNull(stmt, 0, stmtCursor);
    }

    /**
     * Handle method references that consume taint (e.g., taintCollection.forEach(Runtime::exec)).
     * When a tainted collection calls a higher-order function with a method reference argument,
     * we need to treat the collection elements as tainted parameters to that method reference.
     */
    private void handleMethodReferenceArguments(J.MethodInvocation method,
                                               Set<TaintedValue> taintedValues,
                                               List<Flow> flows) {
        // Check if this is a higher-order function call on a tainted object
        if (method.getMethodType() != null &&
            FunctionalProgrammingAssertions.isHigherOrderFunction(method.getMethodType())) {

            // Get the taints from the receiver object (e.g., the collection)
            if (method.getSelect() != null) {
                Set<TaintedValue> selectTaints = findTaintsInExpression(method.getSelect(), taintedValues);

                if (!selectTaints.isEmpty()) {
                    // Check each argument for method references
                    for (int i = 0; i < method.getArguments().size(); i++) {
                        Expression arg = method.getArguments().get(i);

                        if (arg instanceof J.MemberReference) {
                            J.MemberReference memberRef = (J.MemberReference) arg;

                            // Check if this method reference has sinks that match the receiver taints
                            Cursor methodCursor = new Cursor(null, method);
                            Cursor memberRefCursor = new Cursor(methodCursor, memberRef);

                            Set<TaintType> selectTaintTypes = new HashSet<>();
                            for (TaintedValue tv : selectTaints) {
                                selectTaintTypes.addAll(tv.getTaintTypes());
                            }

                            // First try to match method reference sinks with parameter context
                            Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(memberRefCursor,
                                new SinkContext.Parameter(0), selectTaintTypes);

                            if (!sinks.isEmpty()) {
                                // This method reference has a sink for tainted data
                                TaintedValue sourceTaint = selectTaints.iterator().next();
                                for (Map.Entry<Tree, Set<? extends TaintType>> entry : sinks.entrySet()) {
                                    if (!entry.getValue().isEmpty()) {
                                        Cursor sinkCursor = findCursorForTree(memberRefCursor, entry.getKey());
                                        createFlowIfMatching(entry.getKey(), sinkCursor, sourceTaint, entry.getValue())
                                            .ifPresent(flows::add);
                                    }
                                }
                            } else if (memberRef.getMethodType() != null) {
                                // Try matching the method reference directly as a sink
                                Set<? extends TaintType> methodRefSinkTypes =
                                    flowSpec.matchMethodReferenceSink(memberRef.getMethodType(), selectTaintTypes);

                                if (!methodRefSinkTypes.isEmpty()) {
                                    TaintedValue sourceTaint = selectTaints.iterator().next();
                                    createFlowIfMatching(memberRef, memberRefCursor, sourceTaint, methodRefSinkTypes)
                                        .ifPresent(flows::add);
                                } else {
                                    // Fall back to analyzing the method reference as a custom method
                                    MethodSummary refMethodSummary = getOrComputeMethodSummary(memberRef.getMethodType());

                                    // If the method reference has a sink for its first parameter
                                    if (!refMethodSummary.getParameterSinks().isEmpty()) {
                                        List<SinkInfo> paramSinks = refMethodSummary.getParameterSinks().get(0);
                                        if (paramSinks != null && !paramSinks.isEmpty()) {
                                            TaintedValue sourceTaint = selectTaints.iterator().next();
                                            for (SinkInfo sinkInfo : paramSinks) {
                                                flows.add(new Flow(sinkInfo.sink, sinkInfo.sinkCursor, sourceTaint, sinkInfo.matchedTypes));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (arg instanceof J.Lambda) {

                            // For lambdas, we would need deeper analysis to track parameter usage
                            // This is more complex as lambdas can reference any variables in scope
                        }
                    }
                }
            }
        }
    }

    /**
     * Find taints in an expression.
     * Looks for tainted variables, field accesses, and expressions derived from sources.
     */
    private Set<TaintedValue> findTaintsInExpression(Tree expr, Set<TaintedValue> currentTaint) {
        Set<TaintedValue> foundTaints = new HashSet<>();

        // The expression is visited from a root cursor with no ancestors. Spec matchers called
        // from here see only the expression and what lies below it.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Integer unused) {
                JavaType.Variable idVar = extractVariableType(id);

                for (TaintedValue taint : currentTaint) {
                    // The name must match first. When both sides carry a type, the types must
                    // match as well. A name-only match never applies to fields.
                    if (taint.getVariableName().equals(id.getSimpleName())) {
                        // If we have type info for both, use it for matching
                        if (idVar != null && taint.getVariable() != null) {
                            if (taint.matches(idVar)) {
                                foundTaints.add(taint);
                            }
                        } else if (!taint.isField()) {
                            // Fall back to name matching for non-field variables
                            foundTaints.add(taint);
                        }
                    }
                }
                // Returns without descending into the identifier.
                return id;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                JavaType.Variable fieldVar = extractVariableType(fieldAccess);

                // Check if this field access expression itself is tainted
                for (TaintedValue taint : currentTaint) {
                    // Match field accesses: taint should be isField() and match the variable
                    if (taint.isField() && taint.getVariableName().equals(fieldAccess.getSimpleName()) &&
                        fieldVar != null && taint.getVariable() != null && taint.matches(fieldVar)) {
                        foundTaints.add(taint);
                    }
                }
                // Descends, so the target of `obj.f` is also checked as an identifier.
                return super.visitFieldAccess(fieldAccess, unused);
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                // Check if this literal is a source using cursor
                Cursor literalCursor = getCursor();
                // A literal that is itself a source yields a fresh synthetic taint. Otherwise an
                // existing entry named "literal:" plus the value is looked up, e.g. "literal:abc".
                // A null literal gives "literal:null".
                if (isSource(literalCursor)) {
                    // Create a tainted value for this literal source
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(literalCursor);
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);
                    TaintedValue tv = new TaintedValue("literal:" + literal.getValue(), literalCursor, literalCursor, taintTypes);
                    foundTaints.add(tv);
                } else {
                    // Create a synthetic source name based on the literal value for identification
                    String syntheticName = "literal:" + literal.getValue();
                    for (TaintedValue taint : currentTaint) {
                        if (taint.getVariableName().equals(syntheticName)) {
                            foundTaints.add(taint);
                        }
                    }
                }
                return literal;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                // Check if this new expression is a source using cursor
                Cursor newClassCursor = getCursor();
                if (isSource(newClassCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newClassCursor);
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);
                    String syntheticName = "new:" + (newClass.getType() != null ? newClass.getType().toString() : "Unknown");
                    foundTaints.add(new TaintedValue(syntheticName, newClassCursor, newClassCursor, taintTypes));
                }
                return super.visitNewClass(newClass, unused);
            }

            @Override
            public J.NewArray visitNewArray(J.NewArray newArray, Integer unused) {
                // Check if this new array expression is a source using cursor
                Cursor newArrayCursor = getCursor();
                if (isSource(newArrayCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newArrayCursor);
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);
                    String syntheticName = "newarray:" + (newArray.getType() != null ? newArray.getType().toString() : "Unknown[]");
                    foundTaints.add(new TaintedValue(syntheticName, newArrayCursor, newArrayCursor, taintTypes));
                }
                return super.visitNewArray(newArray, unused);
            }

            @Override
            public J.Binary visitBinary(J.Binary binary, Integer unused) {
                // Check if either operand has taint
                // String concatenation: "SELECT * FROM users " + tainted
                Set<TaintedValue> leftTaints = findTaintsInExpression(binary.getLeft(), currentTaint);
                // The operands are searched separately but not added themselves. Only one merged
                // synthetic taint is returned, e.g. named "binary:Addition" for `"a" + x`.
                Set<TaintedValue> rightTaints = findTaintsInExpression(binary.getRight(), currentTaint);

                if (!leftTaints.isEmpty() || !rightTaints.isEmpty()) {
                    // Merge taint types from both operands
                    Set<TaintType> mergedTypes = new HashSet<>();
                    for (TaintedValue tv : leftTaints) {
                        mergedTypes.addAll(tv.getTaintTypes());
                    }
                    for (TaintedValue tv : rightTaints) {
                        mergedTypes.addAll(tv.getTaintTypes());
                    }

                    // Create a synthetic taint for this binary operation
                    String syntheticName = "binary:" + binary.getOperator();
                    Cursor binaryCursor = getCursor();
                    TaintedValue binaryTaint = new TaintedValue(syntheticName, binaryCursor, binaryCursor, mergedTypes);
                    foundTaints.add(binaryTaint);
                }

                // Returns without descending, so the operands' own taints stay out of foundTaints.
                return binary;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // First check if the method invocation itself is a source
                Cursor methodCursor = getCursor();
                // This method never calls super, so children are reached only through the explicit
                // calls below.
                if (isSource(methodCursor)) {
                    // Check if this is a conditional source that requires receiver validation
                    boolean shouldAddTaint = true;

                    if (method.getMethodType() != null &&
                        flowSpec.isConditionalSource(method.getMethodType())) {

                        // For conditional sources, only taint if receiver uses tainted data
                        if (method.getSelect() != null) {
                            Set<TaintedValue> receiverTaints = findTaintsInExpression(method.getSelect(), currentTaint);
                            // A conditional source needs a tainted receiver, so a call without a
                            // receiver never qualifies.
                            shouldAddTaint = !receiverTaints.isEmpty();
                        } else {
                            // For static method calls without receiver, don't taint
                            shouldAddTaint = false;
                        }
                    }

                    if (shouldAddTaint) {
                        // Create synthetic taint for the return value of the source method
                        Set<? extends TaintType> sourceTaintTypes = getSourceTypes(methodCursor);
                        // There is no UNTRUSTED default here. An empty type set from the spec is
                        // kept as it is.
                        foundTaints.add(new TaintedValue(
                            "return:" + method.getSimpleName(),
                            methodCursor,
                            methodCursor,
                            new HashSet<>(sourceTaintTypes)
                        ));
                    }
                }

                // Skip expensive interprocedural analysis when computing method summaries
                // to prevent infinite recursion
                if (!isComputingSummary && method.getMethodType() != null) {
                    if ("of".equals(method.getSimpleName()) || "map".equals(method.getSimpleName()) ||
                        "forEach".equals(method.getSimpleName())) {
                        if (method.getSelect() != null) {
                            findTaintsInExpression(method.getSelect(), currentTaint);
                        }
                    }

                    MethodSummary summary = getOrComputeMethodSummary(method.getMethodType());

                    // The flag comes from computeMethodSummary or an external summary. Types
                    // default to UNTRUSTED when none were recorded.
                    if (summary.isReturnsTaintIndependently()) {
                        // This method returns internal source data (like EncryptionKey.getRoot())
                        // Create a taint source for the return value
                        Set<TaintType> taintTypes = summary.getInternalReturnTaintTypes().isEmpty() ?
                                Collections.singleton(StandardTaintType.UNTRUSTED) :
                                summary.getInternalReturnTaintTypes();
                        // Use the method invocation cursor for both subject and location
                        foundTaints.add(new TaintedValue(
                            "return:" + method.getSimpleName(),
                            methodCursor,
                            methodCursor,
                            taintTypes
                        ));
                    }

                    List<Expression> args = method.getArguments();

                    // Check if any arguments taint the return value; the first tainted one is used
                    for (Integer paramIdx : summary.getReturnTaintedByParams()) {
                        // Indices past the actual argument list are skipped.
                        if (paramIdx >= args.size()) {
                            continue;
                        }
                        Set<TaintedValue> argTaints = findTaintsInExpression(args.get(paramIdx), currentTaint);
                        if (argTaints.isEmpty()) {
                            continue;
                        }
                        // Get the taint from the argument
                        TaintedValue argTaint = argTaints.iterator().next();

                        // Check if the method being called removes any of the taint types
                        Set<TaintType> remainingTypes = new HashSet<>(argTaint.getTaintTypes());
                        Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(methodCursor);
                        remainingTypes.removeAll(blockedTypes);

                        if (!remainingTypes.isEmpty()) {
                            // Only create taint for remaining types
                            foundTaints.add(new TaintedValue(
                                "return:" + method.getSimpleName(),
                                method,
                                argTaint.getLocation(),
                                remainingTypes
                            ));
                        }
                        // Stops at the first tainted candidate argument, even when all of its
                        // types were removed.
                        break; // Only need to add once
                    }

                    // Check if any argument is directly tainted (for pass-through methods)
                    for (Expression arg : args) {
                        // Every argument taint passes through whatever the summary says. Any call
                        // with a tainted argument therefore counts as tainted.
                        Set<TaintedValue> argTaints = findTaintsInExpression(arg, currentTaint);
                        foundTaints.addAll(argTaints);
                    }

                    // Also check if receiver is tainted
                    if (method.getSelect() != null) {
                        Set<TaintedValue> selectTaints = findTaintsInExpression(method.getSelect(), currentTaint);
                        if (!selectTaints.isEmpty()) {
                            // If the summary says return is tainted by receiver, create a return taint
                            if (summary.isReturnTaintedByReceiver()) {
                                TaintedValue selectTaint = selectTaints.iterator().next();
                                foundTaints.add(new TaintedValue(
                                    "return:" + method.getSimpleName(),
                                    method,
                                    selectTaint.getLocation(),
                                    selectTaint.getTaintTypes()
                                ));
                            }
                            // A tainted field that flows to the return value also taints it
                            for (JavaType.Variable field : summary.getReturnTaintedByFields()) {
                                // Needs both a tainted receiver and one tainted field that the
                                // summary links to the return.
                                Optional<TaintedValue> fieldTaint = currentTaint.stream().filter(
                                    t -> t.isField() && t.matches(field)
                                ).findFirst();
                                if (fieldTaint.isPresent()) {
                                    // The return carries the field's taint types
                                    foundTaints.add(new TaintedValue(
                                        "return:" + method.getSimpleName(),
                                        method,
                                        selectTaints.iterator().next().getLocation(),
                                        fieldTaint.get().getTaintTypes()
                                    ));
                                    break; // Just need to find one tainted field
                                }
                            }
                            // Don't add the receiver taint as a general found taint -
                            // that would cause false positives like str.length() being tainted
                        }
                    }
                } // Close the if (!isComputingSummary) block

                return method;
            }

            @Override
            public <P extends J> J.Parentheses<P> visitParentheses(J.Parentheses<P> parens, Integer unused) {
                // Handle parenthesized expressions
                // This allows (expr + tainted + expr) to propagate taint
                Set<TaintedValue> innerTaints = findTaintsInExpression(parens.getTree(), currentTaint);
                foundTaints.addAll(innerTaints);
                // super also visits the inner tree. Duplicate taints collapse in the set.
                return super.visitParentheses(parens, unused);
            }

        }.visitNonNull(expr, 0, new Cursor(null, expr));

        return foundTaints;
    }

    @Override
    protected Set<TaintedValue> merge(Set<TaintedValue> facts1, Set<TaintedValue> facts2) {
        // Union of taint facts - use name-based keys for merging to ensure we don't miss taint
        // Type-based matching will be handled during analysis
        Map<String, TaintedValue> merged = new HashMap<>();
        for (TaintedValue t : facts1) {
            // Entries are keyed by variable name only. A typed and a name-based taint, or two
            // fields with the same simple name, collapse into one entry. Within facts1, a later
            // entry with the same name replaces an earlier one without any union.
            merged.put(t.getVariableName(), t);
        }
        for (TaintedValue t : facts2) {
            TaintedValue existing = merged.get(t.getVariableName());
            if (existing == null) {
                merged.put(t.getVariableName(), t);
            } else {
                // Merge both the method references and taint types from both facts
                Set<TaintType> mergedTypes = new HashSet<>(existing.getTaintTypes());
                // Example: facts1 has x with {XSS} and facts2 has x with {SQL_INJECTION}. The
                // result is one x with {XSS, SQL_INJECTION}, carrying facts2's cursors.
                mergedTypes.addAll(t.getTaintTypes());

                // Preserve method reference from either source
                JavaType.Method methodRef = existing.getMethodReference() != null ?
                    existing.getMethodReference() : t.getMethodReference();

                // Preserve variable info from either source
                JavaType.Variable var = existing.getVariable() != null ?
                    existing.getVariable() : t.getVariable();

                if (methodRef != null && var != null) {
                    merged.put(t.getVariableName(), new TaintedValue(var, methodRef,
                        t.getSubjectCursor(), t.getLocationCursor(), mergedTypes));
                } else if (var != null) {
                    merged.put(t.getVariableName(), new TaintedValue(var, t.getSubjectCursor(),
                        t.getLocationCursor(), mergedTypes));
                } else {
                    merged.put(t.getVariableName(), new TaintedValue(t.getVariableName(),
                        t.getSubjectCursor(), t.getLocationCursor(), mergedTypes));
                }
            }
        }
        // Returns a fresh set that callers may change.
        return new HashSet<>(merged.values());
    }

    @Override
    protected Set<TaintedValue> getInitialFacts() {
        // Initialize with tainted fields from previous files
        return new HashSet<>(initialTaintedValues);
    }

    // ===== Helper Methods for Sink Consolidation =====

    /**
     * Create a Flow if types match.
     */
    private Optional<Flow> createFlowIfMatching(Tree sink, @Nullable Cursor sinkCursor, TaintedValue taint,
                                               Set<? extends TaintType> matchedTypes) {
        Set<TaintType> flowTypes = new HashSet<>(taint.getTaintTypes());
        // Example: a taint with {XSS, SQL_INJECTION} meeting a sink that accepts {SQL_INJECTION}
        // yields a flow with {SQL_INJECTION}. An empty intersection yields no flow.
        flowTypes.retainAll(matchedTypes);
        if (!flowTypes.isEmpty()) {
            // Create flow with intersection of types
            Flow flow = new Flow(sink, sinkCursor, taint, flowTypes);
            return Optional.of(flow);
        }
        return Optional.empty();
    }


    /**
     * Add a flow only if it hasn't been added already (deduplication check).
     */
    private void addFlowIfNew(Tree sink, @Nullable Cursor sinkCursor, TaintedValue taint,
                              Set<? extends TaintType> matchedTypes) {
        // Duplicates are judged by sink identity and taint name only; types are ignored. The first
        // recorded flow wins.
        boolean alreadyFound = flows.stream()
                .anyMatch(f -> f.sink == sink && f.taintedValue.getVariableName().equals(taint.getVariableName()));
        if (!alreadyFound) {
            createFlowIfMatching(sink, sinkCursor, taint, matchedTypes).ifPresent(flows::add);
        }
    }

    /**
     * Process sinks for a single taint value with given sink context.
     * Consolidates the common pattern of getting sinks, processing them with matching types, and adding flows for matches.
     */
    private void processSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes, TaintedValue taintedValue) {
        Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(cursor, context, flowingTypes);
        for (Map.Entry<Tree, Set<? extends TaintType>> entry : sinks.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Cursor sinkCursor;
                // The cursor is null when the sink tree is not found below the cursor.
                if (entry.getKey() == cursor.getValue()) {
                    // The sink tree is the cursor's value itself
                    sinkCursor = cursor;
                } else {
                    // Try to find the cursor for the sink tree within the current cursor
                    sinkCursor = findCursorForTree(cursor, entry.getKey());
                }
                addFlowIfNew(entry.getKey(), sinkCursor, taintedValue, entry.getValue());
            }
        }
    }

    private @Nullable Cursor findCursorForTree(Cursor parent, Tree target) {
        // Helper to find a cursor for a specific tree within the parent cursor scope
        class CursorFinder extends JavaIsoVisitor<Integer> {
            @Nullable Cursor result = null;

            @Override
            public @Nullable J visit(@Nullable Tree tree, Integer p) {
                // The target is matched by identity. The result stays null when the target is not
                // found.
                if (tree == target) {
                    result = getCursor();
                    return (J) tree;
                }
                return super.visit(tree, p);
            }
        }
        CursorFinder finder = new CursorFinder();
        finder.visit(parent.getValue(), 0, parent);
        return finder.result;
    }

    /**
     * Represents a critical security flow from tainted data to a sink.
     */
    public static class Flow {
        public final @Nullable Tree sink;
        public final @Nullable Cursor sinkCursor;  // Cursor path to the sink for type attribution
        public final TaintedValue taintedValue;  // The tainted value that flows into the sink
        public final Set<TaintType> matchedTypes;

        public Flow(Tree sink, TaintedValue taintedValue, Set<? extends TaintType> matchedTypes) {
            this(sink, null, taintedValue, matchedTypes);
        }

        public Flow(Tree sink, @Nullable Cursor sinkCursor, TaintedValue taintedValue, Set<? extends TaintType> matchedTypes) {
            this.sink = sink;
            this.sinkCursor = sinkCursor;
            this.taintedValue = taintedValue;
            // The matched types are copied into a new set.
            this.matchedTypes = new HashSet<>(matchedTypes);
        }
    }

    /**
     * Check for taint flows to sinks at a given statement.
     * Uses nested visitors to properly track all method invocations in the statement.
     */
    private void checkForFlows(Tree stmt, Set<TaintedValue> taintedValues, BasicBlock currentBlock) {
        // This is a local copy. Taints added below feed only the sink search for this statement
        // and never reach the block facts.
        Set<TaintedValue> allTaints = new HashSet<>(taintedValues);

        // Get the cursor for this statement
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        // First, check if any source methods are being called in this statement
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // If this is a source, check if we're invoking it on a validated object
                Cursor methodCursor = getCursor();
                if (isSource(methodCursor)) {
                    boolean isOnValidatedObject = false;

                    // Check if we're calling the source on an object that has been validated by barriers
                    if (method.getSelect() != null) {
                        JavaType.Variable selectVar = extractVariableType(method.getSelect());
                        if (selectVar != null) {
                            // Check if this variable is guarded by a barrier in any block
                            for (Map.Entry<BasicBlock, Map<JavaType.Variable, Set<TaintType>>> entry : barrierBlockedTypes.entrySet()) {
                                // Checks every block's entry, not only blocks on the path to here,
                                // and only DATA_LINEAGE counts.
                                if (entry.getValue().containsKey(selectVar)) {
                                    Set<TaintType> blockedTypes = entry.getValue().get(selectVar);
                                    if (blockedTypes.contains(StandardTaintType.DATA_LINEAGE)) {
                                        isOnValidatedObject = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Also check if we're currently in a block that blocks DATA_LINEAGE for this object
                        if (!isOnValidatedObject && barrierBlockedTypes.containsKey(currentBlock)) {
                            Map<JavaType.Variable, Set<TaintType>> currentBlocked = barrierBlockedTypes.get(currentBlock);
                            if (selectVar != null && currentBlocked.containsKey(selectVar)) {
                                Set<TaintType> blockedTypes = currentBlocked.get(selectVar);
                                if (blockedTypes.contains(StandardTaintType.DATA_LINEAGE)) {
                                    isOnValidatedObject = true;
                                }
                            }
                        }
                    }

                    // Only add the taint if we're not invoking on a validated object
                    if (!isOnValidatedObject) {
                        Set<? extends TaintType> sourceTaintTypes = getSourceTypes(methodCursor);
                        // Tree-based TaintedValue with no UNTRUSTED default. A source with no
                        // types adds a taint with an empty set.
                        allTaints.add(new TaintedValue(
                            "return:" + method.getSimpleName(),
                            method,
                            method,
                            new HashSet<>(sourceTaintTypes)
                        ));
                    }
                }

                // Skip expensive interprocedural analysis when computing method summaries
                // to prevent infinite recursion
                if (!isComputingSummary && method.getMethodType() != null) {
                    MethodSummary summary = getOrComputeMethodSummary(method.getMethodType());

                // Check each argument to see if it taints the return value
                for (int i = 0; i < method.getArguments().size(); i++) {
                    // Every index the summary links to the return may add a taint here.
                    // findTaintsInExpression stops after the first.
                    if (summary.getReturnTaintedByParams().contains(i)) {
                        Expression arg = method.getArguments().get(i);
                        Set<TaintedValue> argTaints = findTaintsInExpression(arg, allTaints);
                        if (!argTaints.isEmpty()) {
                            // Get the taint from the argument
                            TaintedValue argTaint = argTaints.iterator().next();

                            // Check if the method being called removes any of the taint types
                            Set<TaintType> remainingTypes = new HashSet<>(argTaint.getTaintTypes());
                            Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(methodCursor);
                            remainingTypes.removeAll(blockedTypes);

                            if (!remainingTypes.isEmpty()) {
                                // Only create taint for remaining types
                                allTaints.add(new TaintedValue(
                                    "return:" + method.getSimpleName(),
                                    method,
                                    argTaint.getLocation(),
                                    remainingTypes
                                ));
                            }
                        }
                    }
                }
                } // Close the if (!isComputingSummary) block

                // Also check if the method might return tainted data using existing analysis
                if (method.getMethodType() != null && analyzeReturnExpression(method, allTaints)) {
                    // Find which taint type is involved in the return expression
                    TaintedValue firstTaintedArg = null;
                    // Merges types from every taint that any argument uses. The first one found
                    // supplies the location.
                    Set<TaintType> combinedTaintTypes = new HashSet<>();

                    for (Expression arg : method.getArguments()) {
                        // Check each taint to see if the return expression uses it
                        for (TaintedValue tv : allTaints) {
                            if (argumentUsesTaint(arg, tv)) {
                                if (firstTaintedArg == null) {
                                    firstTaintedArg = tv;
                                }
                                // Merge the resolved taint types
                                combinedTaintTypes.addAll(tv.getTaintTypes());
                            }
                        }
                    }

                    if (firstTaintedArg != null && !combinedTaintTypes.isEmpty()) {
                        // Check if the method being called removes any of the taint types
                        Set<TaintType> remainingTypes = new HashSet<>(combinedTaintTypes);
                        Set<? extends TaintType> blockedTypes = flowSpec.matchTaintRemovers(methodCursor);
                        remainingTypes.removeAll(blockedTypes);

                        if (!remainingTypes.isEmpty()) {
                            allTaints.add(new TaintedValue(
                                "return:" + method.getSimpleName(),
                                method,
                                firstTaintedArg.getLocation(),
                                remainingTypes
                            ));
                        }
                    }
                }

                // Always visit nested method invocations and expressions
                if (method.getSelect() != null) {
                    // Children are visited by hand because super is not called.
                    visit(method.getSelect(), unused);
                }
                for (Expression arg : method.getArguments()) {
                    visit(arg, unused);
                }

                return method;
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                Cursor literalCursor = getCursor();
                if (isSource(literalCursor)) {
                    // Create a synthetic taint for this literal
                    TaintedValue tv = new TaintedValue("literal:" + literal.getValue(), literal, literal);
                    allTaints.add(tv);
                }
                return super.visitLiteral(literal, unused);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                // Check if this new expression is a source using cursor
                Cursor newClassCursor = getCursor();
                if (isSource(newClassCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newClassCursor);
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);
                    String syntheticName = "new:" + (newClass.getType() != null ? newClass.getType().toString() : "Unknown");
                    TaintedValue tv = new TaintedValue(syntheticName, newClassCursor, newClassCursor, taintTypes);
                    allTaints.add(tv);
                }
                return super.visitNewClass(newClass, unused);
            }

            @Override
            public J.NewArray visitNewArray(J.NewArray newArray, Integer unused) {
                // Check if this new array expression is a source using cursor
                Cursor newArrayCursor = getCursor();
                if (isSource(newArrayCursor)) {
                    Set<? extends TaintType> sourceTaintTypes = getSourceTypes(newArrayCursor);
                    Set<TaintType> taintTypes = sourceTaintTypes.isEmpty() ?
                            Collections.singleton(StandardTaintType.UNTRUSTED) :
                            new HashSet<>(sourceTaintTypes);
                    String syntheticName = "newarray:" + (newArray.getType() != null ? newArray.getType().toString() : "Unknown[]");
                    TaintedValue tv = new TaintedValue(syntheticName, newArray, newArray, taintTypes);
                    allTaints.add(tv);
                }
                return super.visitNewArray(newArray, unused);
            }
        }.visitNonNull(stmt, 0, stmtCursor);

        // Now scan for all sinks in this statement with our complete taint set
        findSinksInStatement(stmt, allTaints, flows);
    }

    /**
     * Find all sinks in a statement using nested visitors.
     * This ensures we see all method invocations and can properly consolidate duplicate code paths.
     */
    private void findSinksInStatement(Tree stmt, Set<TaintedValue> taintedValues, List<Flow> flows) {
        // Get the cursor for this statement
        Cursor stmtCursor = ((JControlFlowGraph) cfg).getCursor(stmt);

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // Create the cursor for this method invocation
                Cursor methodCursor = getCursor();

                // First check if the receiver object is a tainted sink
                if (method.getSelect() != null) {
                    // Receiver sinks consider only taints that reach the select. Each taint is
                    // reported with its own types.
                    Set<TaintedValue> selectTaints = findTaintsInExpression(method.getSelect(), taintedValues);

                    // Only process sinks with taints that directly reach the method select
                    if (!selectTaints.isEmpty()) {
                        // Collect all taint types from the select expression
                        Set<TaintType> selectTaintTypes = new HashSet<>();
                        for (TaintedValue tv : selectTaints) {
                            selectTaintTypes.addAll(tv.getTaintTypes());
                        }

                        // Check for sinks on the receiver object
                        Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(methodCursor, SinkContext.Receiver.INSTANCE, selectTaintTypes);
                        if (!sinks.isEmpty()) {
                            // Process each tainted value that directly reaches the select
                            for (TaintedValue taint : selectTaints) {
                                processSinks(methodCursor, SinkContext.Receiver.INSTANCE, taint.getTaintTypes(), taint);
                            }
                        }
                    }
                }

                // Then check arguments
                for (int i = 0; i < method.getArguments().size(); i++) {
                    // Collect all taint types being tracked
                    Set<TaintType> allTaintTypes = new HashSet<>();
                    // Types from the whole live set are used only to find candidate sinks.
                    // SanitizerSupport then decides which taints in this argument get reported.
                    for (TaintedValue tv : taintedValues) {
                        allTaintTypes.addAll(tv.getTaintTypes());
                    }

                    // Check if any taint-flowing sink matches
                    Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(methodCursor,
                        new SinkContext.Parameter(i), allTaintTypes);
                    if (!sinks.isEmpty()) {
                        Expression arg = method.getArguments().get(i);

                        // Analyze if all paths to the sink are properly sanitized
                        // The unsanitized taints are those with values not yet removed by sanitizers
                        SanitizerSupport.SanitizerAnalysisResult result = SanitizerSupport.analyzeExpression(
                            arg, taintedValues, Collections.singletonList(flowSpec), methodCursor);

                        if (!result.allPathsSanitized && !result.unsanitizedTaints.isEmpty()) {
                            for (TaintedValue unsanitizedTaint : result.unsanitizedTaints) {
                                // Check if this taint's variable has been validated in any block
                                boolean isValidated = false;
                                // Validation is looked up in every block's barrier entry. A taint
                                // counts as validated only when all of its types are blocked.
                                for (Map.Entry<BasicBlock, Map<JavaType.Variable, Set<TaintType>>> entry : barrierBlockedTypes.entrySet()) {
                                    for (Map.Entry<JavaType.Variable, Set<TaintType>> varEntry : entry.getValue().entrySet()) {
                                        if (unsanitizedTaint.matches(varEntry.getKey())) {
                                            // Check if the validation blocks the types this taint has
                                            Set<TaintType> remainingTypes = new HashSet<>(unsanitizedTaint.getTaintTypes());
                                            remainingTypes.removeAll(varEntry.getValue());
                                            if (remainingTypes.isEmpty()) {
                                                // This taint has been fully validated for all its types
                                                isValidated = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (isValidated) break;
                                }

                                // Report only the first taint that hasn't been fully validated
                                if (!isValidated) {
                                    processSinks(methodCursor, new SinkContext.Parameter(i), unsanitizedTaint.getTaintTypes(), unsanitizedTaint);
                                    // At most one taint is reported for each sink argument.
                                    break;
                                }
                            }
                        }
                    }
                }

                // Check if the method call itself is a sink (e.g., custom methods that become sinks)
                if (!isComputingSummary && method.getMethodType() != null) {
                    MethodSummary summary = getOrComputeMethodSummary(method.getMethodType());
                    for (Map.Entry<Integer, List<SinkInfo>> entry : summary.getParameterSinks().entrySet()) {
                        int paramIdx = entry.getKey();
                        if (paramIdx < method.getArguments().size()) {
                            Tree arg = method.getArguments().get(paramIdx);
                            // Sinks taken from a summary keep the cursor the summary recorded.
                            // Each parameter contributes one taint: the first one the argument
                            // uses.
                            if (usesTaintedData(arg, taintedValues)) {
                                // Found a call to a method that has sinks
                                for (TaintedValue taint : taintedValues) {
                                    if (argumentUsesTaint(arg, taint)) {
                                        for (SinkInfo sinkInfo : entry.getValue()) {
                                            // Same sink-identity and variable-name test as
                                            // addFlowIfNew.
                                            boolean alreadyFound = flows.stream()
                                                    .anyMatch(f -> f.sink == sinkInfo.getSink() &&
                                                             f.taintedValue.getVariableName().equals(taint.getVariableName()));

                                            if (!alreadyFound) {
                                                // Create flow with all resolved types from sinkInfo
                                                createFlowIfMatching(sinkInfo.getSink(), sinkInfo.getSinkCursor(),
                                                    taint, sinkInfo.getMatchedTypes())
                                                    .ifPresent(flows::add);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Check for method references being used with higher-order functions like forEach
                // Handle receivers that contain tainted data
                // This detects patterns like: taintCollection.forEach(Runtime::exec)
                if (FunctionalProgrammingAssertions.isFunctionalInterface(method.getMethodType()) &&
                    method.getSelect() != null) {

                    // Check if the receiver holds tainted data
                    JavaType.Variable receiverVar = extractVariableType(method.getSelect());
                    if (receiverVar != null) {
                        for (TaintedValue taintedValue : taintedValues) {
                            // The receiver variable holds a method reference recorded by
                            // propagateTaint. The flow is reported on this invocation, not on the
                            // reference.
                            if (taintedValue.matches(receiverVar) && taintedValue.isMethodReference()) {
                                // This is a method reference being passed to a functional interface
                                JavaType.Method methodRef = taintedValue.getMethodReference();

                                // Check for argument-based sinks that match any of the tainted values
                                for (int i = 0; i < method.getArguments().size(); i++) {
                                    Expression arg = method.getArguments().get(i);
                                    Set<TaintedValue> argTaints = findTaintsInExpression(arg, taintedValues);

                                    if (!argTaints.isEmpty()) {
                                        Set<TaintType> argTaintTypes = new HashSet<>();
                                        for (TaintedValue tv : argTaints) {
                                            argTaintTypes.addAll(tv.getTaintTypes());
                                        }
                                        TaintedValue sourceTaint = argTaints.iterator().next();

                                        // Check whether the referenced method is a sink
                                        if (methodRef != null) {
                                            Set<? extends TaintType> matchedTypes =
                                                flowSpec.matchMethodReferenceSink(methodRef, argTaintTypes);
                                            if (!matchedTypes.isEmpty()) {
                                                // Create a flow for this method reference
                                                Flow flow = new Flow(method, methodCursor, sourceTaint, matchedTypes);
                                                flows.add(flow);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Check for method references being passed as arguments that can consume taint
                // This detects patterns like: tainted.someHigherOrderMethod(Runtime::exec)
                handleMethodReferenceArguments(method, taintedValues, flows);

                // Always visit nested method invocations and expressions
                if (method.getSelect() != null) {
                    visit(method.getSelect(), unused);
                }
                for (Expression arg : method.getArguments()) {
                    visit(arg, unused);
                }

                return method;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                // Create the cursor for this new class
                Cursor newClassCursor = getCursor();

                // Check for constructor arguments that are sinks
                for (int i = 0; i < newClass.getArguments().size(); i++) {
                    // Collect all taint types being tracked
                    Set<TaintType> allTaintTypes = new HashSet<>();
                    for (TaintedValue tv : taintedValues) {
                        allTaintTypes.addAll(tv.getTaintTypes());
                    }

                    // Check if any taint-flowing sink matches
                    Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(newClassCursor,
                        new SinkContext.ConstructorArgument(i), allTaintTypes);

                    if (!sinks.isEmpty()) {
                        Expression arg = newClass.getArguments().get(i);

                        // Analyze if all paths to the sink are properly sanitized
                        SanitizerSupport.SanitizerAnalysisResult result = SanitizerSupport.analyzeExpression(
                            arg, taintedValues, Collections.singletonList(flowSpec), newClassCursor);

                        // If not all paths are sanitized, report violations for unsanitized taints only
                        if (!result.allPathsSanitized && !result.unsanitizedTaints.isEmpty()) {
                            // Report only the unsanitized taints
                            for (TaintedValue unsanitizedTaint : result.unsanitizedTaints) {
                                processSinks(newClassCursor, new SinkContext.ConstructorArgument(i),
                                    unsanitizedTaint.getTaintTypes(), unsanitizedTaint);
                            }
                        }
                    }
                }

                return super.visitNewClass(newClass, unused);
            }

            @Override
            public J.ArrayAccess visitArrayAccess(J.ArrayAccess arrayAccess, Integer unused) {
                Cursor arrayAccessCursor = getCursor();

                // Check if the array index is tainted by an untrusted value
                Expression indexExpr = arrayAccess.getDimension().getIndex();
                Set<TaintedValue> indexTaints = findTaintsInExpression(indexExpr, taintedValues);
                // The index expression is checked for taint; the indexed array itself is not.
                if (!indexTaints.isEmpty()) {
                    // Collect all taint types being tracked
                    Set<TaintType> allTaintTypes = new HashSet<>();
                    for (TaintedValue tv : indexTaints) {
                        allTaintTypes.addAll(tv.getTaintTypes());
                    }

                    // Check if any taint-flowing sink matches for array index
                    Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(arrayAccessCursor,
                        SinkContext.ArrayIndex.INSTANCE, allTaintTypes);

                    if (!sinks.isEmpty()) {
                        // Analyze if all paths to the sink are properly sanitized
                        SanitizerSupport.SanitizerAnalysisResult result = SanitizerSupport.analyzeExpression(
                            indexExpr, taintedValues, Collections.singletonList(flowSpec), arrayAccessCursor);

                        // If not all paths are sanitized, report violations for unsanitized taints only
                        if (!result.allPathsSanitized && !result.unsanitizedTaints.isEmpty()) {
                            // Report only the unsanitized taints
                            for (TaintedValue unsanitizedTaint : result.unsanitizedTaints) {
                                processSinks(arrayAccessCursor, SinkContext.ArrayIndex.INSTANCE, unsanitizedTaint.getTaintTypes(), unsanitizedTaint);
                            }
                        }
                    }
                }

                return super.visitArrayAccess(arrayAccess, unused);
            }

            @Override
            public J.MemberReference visitMemberReference(J.MemberReference memberRef, Integer unused) {
                return super.visitMemberReference(memberRef, unused);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Integer unused) {
                // Handle assignments of member references (like method array access)
                if (assignment.getAssignment() instanceof J.MemberReference) {
                    J.MemberReference memberRef = (J.MemberReference) assignment.getAssignment();
                    Cursor memberRefCursor = new Cursor(getCursor(), memberRef);

                    // Extract variable being assigned to
                    JavaType.Variable targetVar = extractVariableType(assignment.getVariable());
                    if (targetVar != null) {
                        // Check whether the referenced method is a sink for untrusted data
                        Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(memberRefCursor,
                            new SinkContext.Parameter(0), Collections.singleton(StandardTaintType.UNTRUSTED));
                        if (!sinks.isEmpty() && !taintedValues.isEmpty()) {
                            // Create flows for any taint that could potentially flow through
                            TaintedValue someTaint = taintedValues.iterator().next();
                            for (Map.Entry<Tree, Set<? extends TaintType>> entry : sinks.entrySet()) {
                                if (!entry.getValue().isEmpty()) {
                                    Cursor sinkCursor = findCursorForTree(memberRefCursor, entry.getKey());
                                    createFlowIfMatching(entry.getKey(), sinkCursor, someTaint, entry.getValue())
                                        .ifPresent(flows::add);
                                }
                            }
                        }
                    }
                }

                return super.visitAssignment(assignment, unused);
            }
        }.visitNonNull(stmt, 0, stmtCursor);
    }

    /**
     * Check if an argument uses any tainted data.
     */
    private boolean usesTaintedData(Tree arg, Set<TaintedValue> taintedValues) {
        Set<TaintedValue> foundTaints = findTaintsInExpression(arg, taintedValues);
        return !foundTaints.isEmpty();
    }

    /**
     * Check if an argument uses a specific taint.
     * For local variables, matching is done by name.
     * For fields, both name and type must match to avoid conflicts.
     */
    private boolean argumentUsesTaint(Tree arg, TaintedValue taint) {
        AtomicBoolean usesTaint = new AtomicBoolean(false);

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier id, Integer unused) {
                if (taint.getVariableName().equals(id.getSimpleName())) {
                    // If taint has variable info, verify it matches
                    if (taint.getVariable() != null) {
                        JavaType.Variable idVar = extractVariableType(id);
                        if (idVar != null && taint.matches(idVar)) {
                            usesTaint.set(true);
                        } else if (!taint.isField() && idVar == null) {
                            // For non-fields without type info, fall back to name match
                            usesTaint.set(true);
                        }
                        // For fields, both name and type must match
                    } else {
                        // No variable info, just match by name (for synthetic taints)
                        usesTaint.set(true);
                    }
                }
                return id;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, Integer unused) {
                // For field accesses, be more strict to avoid conflicts
                if (taint.isField() && taint.getVariableName().equals(fieldAccess.getSimpleName())) {
                    JavaType.Variable fieldVar = extractVariableType(fieldAccess);
                    if (fieldVar != null && taint.matches(fieldVar)) {
                        usesTaint.set(true);
                    }
                }
                return super.visitFieldAccess(fieldAccess, unused);
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                // Check for synthetic literal taint
                String syntheticName = "literal:" + literal.getValue();
                if (taint.getVariableName().equals(syntheticName)) {
                    usesTaint.set(true);
                }
                return literal;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer unused) {
                // Check if this is a direct method invocation that is being tracked
                // This handles cases like executeQuery(getParameter(...)) where we want to track return:getParameter
                if (taint.getSubject() == method) {
                    // The invocation tree must be the taint's subject itself.
                    usesTaint.set(true);
                } else if (taint.getVariableName().startsWith("return:")) {
                    // Check if the subject is this method invocation and matches the expected return pattern
                    String expectedName = "return:" + method.getSimpleName();
                    if (taint.getVariableName().equals(expectedName) && taint.getSubject() == method) {
                        usesTaint.set(true);
                    }
                }
                // Continue visiting arguments and nested expressions
                if (method.getSelect() != null) {
                    // Children are visited by hand because super is not called.
                    visit(method.getSelect(), unused);
                }
                for (Expression arg : method.getArguments()) {
                    visit(arg, unused);
                }
                return method;
            }
        }.visitNonNull(arg, 0, new Cursor(null, arg));

        return usesTaint.get();
    }

    /**
     * Extract the variable type from a J expression if it's a variable or field access.
     * Returns null for other types of expressions.
     */
    static JavaType.@Nullable Variable extractVariableType(Expression expr) {
        if (expr instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) expr;
            return id.getFieldType();
        } else if (expr instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) expr;
            J.Identifier nameId = fieldAccess.getName();
            return nameId.getFieldType();
        }
        // Returns null for anything other than an identifier or a field access.
        return null;
    }

    // ===== Interprocedural Analysis =====

    /**
     * Get the cached summary for a method, or compute it if not cached.
     */
    private MethodSummary getOrComputeMethodSummary(JavaType.Method method) {
        // Example key: "a.B.run(java.lang.String,int)@" followed by the context's string form. The
        // same method under a different context gets its own entry.
        String contextKey = getMethodSignature(method) + "@" + currentContext;

        MethodSummary cached = methodSummaryCache.get(contextKey);
        if (cached != null) {
            return cached;
        }

        // A key already being summarised on this thread gets an empty summary. That empty summary
        // is not cached, so only the outer computation's result is stored.
        if (currentlyAnalyzing.get().contains(contextKey)) {
            return MethodSummary.empty();
        }

        currentlyAnalyzing.get().add(contextKey);
        try {
            // Looked up again because another thread may have stored the summary since the first
            // lookup.
            cached = methodSummaryCache.get(contextKey);
            if (cached != null) {
                return cached;
            }

            MethodSummary builtInSummary = ExternalMethodSummaries.getExternalSummary(method);
            MethodSummary result;

            // An external summary takes precedence over a declaration in the file. Only methods
            // declared in this source file are analysed from source.
            if (builtInSummary != null) {
                result = builtInSummary;
            } else if (sourceFile != null) {
                J.MethodDeclaration methodDecl = findMethodDeclaration(sourceFile, method);
                if (methodDecl != null) {
                    CallContext newContext = currentContext.extend(method);
                    result = computeMethodSummary(methodDecl, newContext);
                } else {
                    result = MethodSummary.empty();
                }
            } else {
                result = MethodSummary.empty();
            }

            // Empty results are cached too. A lookup that found no declaration, or whose
            // computation failed, is not retried for the same key.
            methodSummaryCache.put(contextKey, result);
            return result;
        } finally {
            // Runs even when the computation throws, so a key never stays marked as in progress.
            currentlyAnalyzing.get().remove(contextKey);
        }
    }

    /**
     * Find the method declaration in the source file based on the method type.
     * This allows us to analyze custom methods defined in the source code.
     */
    private J.@Nullable MethodDeclaration findMethodDeclaration(JavaSourceFile sourceFile, JavaType.Method targetMethod) {
        final J.@Nullable MethodDeclaration[] result = new J.MethodDeclaration[1];

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, Integer p) {
                JavaType.Method methodType = method.getMethodType();
                // Matches on name, arity, declaring type and per-parameter names from
                // getTypeFullyQualifiedName. Type arguments are dropped, so `List<String>` and
                // `List<Integer>` parameters compare equal.
                if (methodType != null &&
                    methodType.getName().equals(targetMethod.getName()) &&
                    methodType.getParameterTypes().size() == targetMethod.getParameterTypes().size()) {

                    // Check if the declaring types match
                    String methodDeclType = methodType.getDeclaringType().getFullyQualifiedName();
                    String targetDeclType = targetMethod.getDeclaringType().getFullyQualifiedName();

                    if (methodDeclType.equals(targetDeclType)) {
                        // Check parameter types match
                        boolean paramsMatch = true;
                        for (int i = 0; i < methodType.getParameterTypes().size(); i++) {
                            JavaType paramType = methodType.getParameterTypes().get(i);
                            JavaType targetParamType = targetMethod.getParameterTypes().get(i);
                            // Compare fully qualified names if available
                            String paramTypeName = getTypeFullyQualifiedName(paramType);
                            String targetParamTypeName = getTypeFullyQualifiedName(targetParamType);
                            if (!paramTypeName.equals(targetParamTypeName)) {
                                paramsMatch = false;
                                break;
                            }
                        }

                        if (paramsMatch) {
                            // The visit continues after a match, so when several declarations
                            // match, the last one visited is returned.
                            result[0] = method;
                        }
                    }
                }
                return super.visitMethodDeclaration(method, p);
            }
        }.visit(sourceFile, 0);

        return result[0];
    }

    /**
     * Compute the summary for a method by analyzing how taint flows through it.
     */
    private MethodSummary computeMethodSummary(J.MethodDeclaration method, CallContext context) {
        // Per-parameter and receiver analyses are built with isComputingSummary true. They
        // therefore never start another summary computation.
        if (isComputingSummary) {
            // Prevent infinite recursion when analyzing parameter taint flows
            return MethodSummary.empty();
        }

        try {
            // Get CFG for the method
            ControlFlowGraphs cfgs = ControlFlowSupport.getOrBuildCfgs(Objects.requireNonNull(sourceFile));
            ControlFlowGraph methodCfg = cfgs.getCfg(method);

            if (methodCfg == null) {
                return MethodSummary.empty();
            }

            // Analyze how tainted parameters affect the return value and fields
            Set<Integer> returnTaintedByParams = new HashSet<>();
            Map<Integer, Set<JavaType.Variable>> fieldsTaintedByParams = new HashMap<>();

            // Check if this method contains any source method calls
            AtomicBoolean hasSourceCalls = new AtomicBoolean(false);
            Set<TaintType> internalSourceTypes = new HashSet<>();

            // Scans the whole declaration, nested lambdas included, for any source. No parent
            // cursor is given, so the method is the cursor root for these matches.
            new JavaIsoVisitor<Integer>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation methodInv, Integer unused) {
                    Cursor methodCursor = getCursor();
                    if (isSource(methodCursor)) {
                        hasSourceCalls.set(true);
                        // Collect the source taint types for reference
                        Set<? extends TaintType> types = getSourceTypes(methodCursor);
                        if (!types.isEmpty()) {
                            internalSourceTypes.addAll(types);
                        }
                    }
                    // Visit nested elements
                    if (methodInv.getSelect() != null) {
                        visit(methodInv.getSelect(), unused);
                    }
                    for (Expression arg : methodInv.getArguments()) {
                        visit(arg, unused);
                    }
                    return methodInv;
                }

                @Override
                public J.NewClass visitNewClass(J.NewClass newClass, Integer unused) {
                    Cursor newClassCursor = getCursor();
                    if (isSource(newClassCursor)) {
                        hasSourceCalls.set(true);
                        // Collect the source taint types for reference
                        Set<? extends TaintType> types = getSourceTypes(newClassCursor);
                        if (!types.isEmpty()) {
                            internalSourceTypes.addAll(types);
                        }
                    }
                    return super.visitNewClass(newClass, unused);
                }

                @Override
                public J.Literal visitLiteral(J.Literal literal, Integer unused) {
                    Cursor literalCursor = getCursor();
                    if (isSource(literalCursor)) {
                        hasSourceCalls.set(true);
                        // Collect the source taint types for reference
                        Set<? extends TaintType> types = getSourceTypes(literalCursor);
                        if (!types.isEmpty()) {
                            internalSourceTypes.addAll(types);
                        }
                    }
                    return super.visitLiteral(literal, unused);
                }

                @Override
                public J.NewArray visitNewArray(J.NewArray newArray, Integer unused) {
                    Cursor newArrayCursor = getCursor();
                    if (isSource(newArrayCursor)) {
                        hasSourceCalls.set(true);
                        // Collect the source taint types for reference
                        Set<? extends TaintType> types = getSourceTypes(newArrayCursor);
                        if (!types.isEmpty()) {
                            internalSourceTypes.addAll(types);
                        }
                    }
                    return super.visitNewArray(newArray, unused);
                }
            }.visit(method, 0);

            // Check if the method has any return statements
            boolean hasReturnStatements = false;
            // Any return with a value counts. Combined with any source found anywhere above, the
            // method is marked as returning taint on its own, with every source type found. This
            // holds whether or not the source value reaches that return.
            for (BasicBlock block : methodCfg.getAllBlocks()) {
                for (Tree stmt : block.getStatements()) {
                    if (stmt instanceof J.Return && ((J.Return) stmt).getExpression() != null) {
                        hasReturnStatements = true;
                        break;
                    }
                }
            }

            // If the method contains source method calls AND has return statements, it might return tainted data
            boolean hasInternalSourceToReturn = hasSourceCalls.get() && hasReturnStatements;

            // Also analyze if the method can return tainted fields
            Set<JavaType.Variable> returnTaintedByFields = analyzeFieldToReturnFlow(methodCfg);

            // Track which parameters reach sinks - can be multiple
            Set<Integer> paramsReachingSinks = new HashSet<>();
            Map<Integer, List<SinkInfo>> parameterSinks = new HashMap<>();

            // i counts parameter statements. A parameter statement that is not a
            // J.VariableDeclarations gets no analysis but still uses up an index.
            for (int i = 0; i < method.getParameters().size(); i++) {
                // Create a tainted parameter and run analysis
                Set<TaintedValue> paramTaint = new HashSet<>();

                // Create a tainted value for the parameter - get all possible taint types for summary
                Statement paramStmt = method.getParameters().get(i);

                // Handle the parameter directly as it must be VariableDeclarations
                if (paramStmt instanceof J.VariableDeclarations) {
                    J.VariableDeclarations param = (J.VariableDeclarations) paramStmt;
                    for (J.VariableDeclarations.NamedVariable var : param.getVariables()) {
                        // For method summary: assume parameter could have any taint type
                        // This ensures we capture flows that might be sinks for specific taint types
                        Set<TaintType> allTypes = new HashSet<>();
                        // Every standard type is assumed, so sinks that accept only one type are
                        // still captured in the summary.
                        allTypes.add(StandardTaintType.UNTRUSTED);
                        allTypes.add(StandardTaintType.COMMAND_INJECTION);
                        allTypes.add(StandardTaintType.SQL_INJECTION);
                        allTypes.add(StandardTaintType.XSS);
                        allTypes.add(StandardTaintType.PATH_TRAVERSAL);
                        allTypes.add(StandardTaintType.LDAP_INJECTION);
                        allTypes.add(StandardTaintType.DATA_LINEAGE);

                        // The declared name is the subject and the whole parameter declaration is
                        // the location.
                        paramTaint.add(new TaintedValue(
                            var.getSimpleName(),
                            var.getName(),
                            param,
                            allTypes
                        ));
                    }

                // Run analysis with this parameter tainted
                TaintAnalysis paramAnalysis = new TaintAnalysis(methodCfg, flowSpec, true, sourceFile, paramTaint, context);
                // Each parameter is analysed alone in a fresh TaintAnalysis, so each index is
                // summarised separately.
                TaintFlows analysisResult = paramAnalysis.analyze();
                Map<BasicBlock, Set<TaintedValue>> result = analysisResult.getRawBlockFacts();

                // Check if any flow reaches a return statement
                boolean reachesReturn = checkIfReachesReturn(result);
                if (reachesReturn) {
                    returnTaintedByParams.add(i);
                }

                // Check if this parameter reaches any sinks
                if (!paramAnalysis.flows.isEmpty()) {
                    // paramAnalysis.flows holds the sinks this parameter reached during analyze().
                    paramsReachingSinks.add(i);
                    // Store the sink info
                    List<SinkInfo> sinks = new ArrayList<>();
                    for (Flow flow : paramAnalysis.flows) {
                        // Find which parameter of the sink method this taint reaches
                        int sinkParamIdx = findSinkParameterIndex(flow.sink, flowSpec, flow.matchedTypes);
                        sinks.add(new SinkInfo(flow.sink, flow.sinkCursor, sinkParamIdx, flow.matchedTypes));
                    }
                    parameterSinks.put(i, sinks);
                }

                // Track which fields get tainted when this parameter is tainted
                for (Set<TaintedValue> blockTaints : result.values()) {
                    // Any field tainted in any block is attributed to this parameter. This
                    // includes fields the method taints from its own sources.
                    for (TaintedValue taint : blockTaints) {
                        if (taint.isField() && taint.getVariable() != null) {
                            fieldsTaintedByParams.computeIfAbsent(i, k -> new HashSet<>())
                                .add(taint.getVariable());
                        }
                    }
                }
                }
            }

            // Analyze if the receiver (this object) taints return values
            // This captures patterns like StringBuilder.append() that directly taint the receiver
            boolean returnTaintedByReceiver = false;
            // Only instance methods with a body are analysed, and "this" is tainted with UNTRUSTED
            // alone.
            if (!method.hasModifier(J.Modifier.Type.Static) && method.getBody() != null && !method.hasModifier(J.Modifier.Type.Native)) {
                // Create a taint for "this" and analyze the method body
                Set<TaintedValue> receiverTaint = new HashSet<>();
                Set<TaintType> allTypes = new HashSet<>();
                allTypes.add(StandardTaintType.UNTRUSTED);
                receiverTaint.add(new TaintedValue(
                    "this",
                    method,
                    method,
                    allTypes
                ));

                // Run the analysis with this tainted
                TaintAnalysis receiverAnalysis = new TaintAnalysis(methodCfg, flowSpec, true, sourceFile,
                    receiverTaint, context);
                TaintFlows receiverResult = receiverAnalysis.analyze();
                Map<BasicBlock, Set<TaintedValue>> receiverBlockFacts = receiverResult.getRawBlockFacts();

                // Check if any return statement sees this tainted
                returnTaintedByReceiver = checkIfReachesReturn(receiverBlockFacts);
            }

            // The constructor arguments are positional. isSource and isSanitizer are always false
            // here, and internal types are kept only when hasInternalSourceToReturn holds.
            return new MethodSummary(returnTaintedByParams, fieldsTaintedByParams, returnTaintedByFields,
                                   paramsReachingSinks, parameterSinks, false, false,
                                   hasInternalSourceToReturn, returnTaintedByReceiver,
                                   hasInternalSourceToReturn ? internalSourceTypes : new HashSet<>());
        } catch (Exception e) {
            // If analysis fails, return empty summary
            return MethodSummary.empty();
        }
    }

    /**
     * Get a string signature for a method to use as cache key.
     */
    private String getMethodSignature(JavaType.Method method) {
        // Example: "a.B.run(java.lang.String,int)". Parameter names come from
        // getTypeFullyQualifiedName.
        return method.getDeclaringType().getFullyQualifiedName() + "." +
               method.getName() + "(" +
               method.getParameterTypes().stream()
                   .map(this::getTypeFullyQualifiedName)
                   .collect(Collectors.joining(",")) +
               ")";
    }

    /**
     * Get the fully qualified name from a JavaType, handling different type variants.
     */
    private String getTypeFullyQualifiedName(JavaType type) {
        // Examples: `List<String>` gives "java.util.List", `int` gives "int", and `T` gives "T".
        if (type instanceof JavaType.Parameterized) {
            // For parameterized types like Consumer<String>, get the underlying type
            return ((JavaType.Parameterized) type).getType().getFullyQualifiedName();
        } else if (type instanceof JavaType.Class) {
            // For class types like String, use the FQN
            return ((JavaType.Class) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.Primitive) {
            // For primitive types, use the keyword
            return ((JavaType.Primitive) type).getKeyword();
        } else if (type instanceof JavaType.Array) {
            // For array types like String[], format as Type[]
            JavaType.Array arrayType = (JavaType.Array) type;
            // Example: `String[][]` gives "java.lang.String[][]".
            return getTypeFullyQualifiedName(arrayType.getElemType()) + "[]";
        } else if (type instanceof JavaType.GenericTypeVariable) {
            // For generic type variables like T, use the name
            return ((JavaType.GenericTypeVariable) type).getName();
        } else if (type instanceof JavaType.Intersection) {
            // For intersection types, use the first bound
            JavaType.Intersection intersection = (JavaType.Intersection) type;
            // Only the first bound is used. An empty bound list gives "java.lang.Object".
            if (!intersection.getBounds().isEmpty()) {
                return getTypeFullyQualifiedName(intersection.getBounds().get(0));
            }
            return "java.lang.Object";
        } else if (type instanceof JavaType.Unknown) {
            // For unknown types, use a generic name
            return "Unknown";
        } else {
            // Fallback - try toString or default
            return type.toString();
        }
    }

    private boolean checkIfReachesReturn(Map<BasicBlock, Set<TaintedValue>> result) {
        // Check if any return statement receives tainted values
        for (Map.Entry<BasicBlock, Set<TaintedValue>> entry : result.entrySet()) {
            BasicBlock block = entry.getKey();
            Set<TaintedValue> taints = entry.getValue();
            // Blocks with no taint are skipped.
            if (taints.isEmpty()) {
                continue;
            }

            // Check if this block contains a return statement
            for (Tree tree : block.getStatements()) {
                if (tree instanceof J.Return) {
                    J.Return returnStmt = (J.Return) tree;
                    if (returnStmt.getExpression() != null) {
                        // Check if the return expression uses any tainted values
                        if (analyzeReturnExpression(returnStmt.getExpression(), taints)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Check if a return expression uses any tainted values.
     */
    private boolean analyzeReturnExpression(Expression expr, Set<TaintedValue> taints) {
        // Check direct variable references
        if (expr instanceof J.Identifier) {
            J.Identifier ident = (J.Identifier) expr;
            // Matches by name only, against any kind of taint, synthetic names included.
            return taints.stream().anyMatch(t -> t.getVariableName().equals(ident.getSimpleName()));
        }

        // Check field accesses
        if (expr instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) expr;
            // Try to get the field's variable type and match as a field
            JavaType.Variable fieldVar = fieldAccess.getName().getFieldType();
            // A field access needs exact variable equality. Without a field type the code falls
            // through and ends up returning false.
            if (fieldVar != null) {
                return taints.stream().anyMatch(t ->
                    t.isField() && t.getVariable() != null && t.getVariable().equals(fieldVar));
            }
            // Don't match by simple name as it could be a different field with the same name
        }

        // Check method invocations on tainted objects
        if (expr instanceof J.MethodInvocation) {
            J.MethodInvocation methodCall = (J.MethodInvocation) expr;
            JavaType.Method methodType = methodCall.getMethodType();

            // First check if the receiver itself is tainted (e.g., encryptedKey.getKey())
            if (methodCall.getSelect() != null &&
                usesTaintedData(methodCall.getSelect(), taints) &&
                methodType != null) {
                // Check if it's a method that might return tainted data from its receiver
                String declaringType = methodType.getDeclaringType().getFullyQualifiedName();
                String methodName = methodType.getName();

                // Methods where receiver taint flows to return value
                if ("java.util.stream.Stream".equals(declaringType)) {
                    // Only these exact declaring-type names and method names pass receiver taint
                    // to the result.
                    if ("map".equals(methodName) || "filter".equals(methodName) ||
                        "flatMap".equals(methodName) || "sorted".equals(methodName) ||
                        "distinct".equals(methodName) || "limit".equals(methodName) ||
                        "skip".equals(methodName) || "peek".equals(methodName)) {
                        return true;
                    }
                }
                // StringBuilder/StringBuffer mutation methods
                if ("java.lang.StringBuilder".equals(declaringType) ||
                    "java.lang.StringBuffer".equals(declaringType)) {
                    if ("append".equals(methodName) || "insert".equals(methodName) ||
                        "delete".equals(methodName) || "deleteCharAt".equals(methodName) ||
                        "replace".equals(methodName) || "reverse".equals(methodName)) {
                        return true;
                    }
                }
            }

            // Check if method invocation returns a value computed with tainted arguments
            for (Expression arg : methodCall.getArguments()) {
                // Any tainted argument makes this return true. The name list and summary lookup
                // below only return earlier; they never change the result.
                if (usesTaintedData(arg, taints)) {
                    // Common methods that preserve taint
                    if (methodType != null) {
                        String methodName = methodType.getName();
                        // Common string/collection methods that propagate taint
                        if ("concat".equals(methodName) || "toString".equals(methodName) ||
                            "valueOf".equals(methodName) || "format".equals(methodName) ||
                            "append".equals(methodName) || "substring".equals(methodName) ||
                            "replace".equals(methodName) || "replaceAll".equals(methodName) ||
                            "trim".equals(methodName) || "toUpperCase".equals(methodName) ||
                            "toLowerCase".equals(methodName) || "get".equals(methodName) ||
                            "of".equals(methodName) || "resolve".equals(methodName)) {
                            return true;
                        }

                        // Recursively analyze the method being called
                        MethodSummary summary = getOrComputeMethodSummary(methodType);
                        if (!summary.getReturnTaintedByParams().isEmpty()) {
                            // Check if the arguments that can taint the return value are tainted
                            for (int i = 0; i < methodCall.getArguments().size(); i++) {
                                if (summary.getReturnTaintedByParams().contains(i)) {
                                    Expression argToCheck = methodCall.getArguments().get(i);
                                    if (usesTaintedData(argToCheck, taints)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // Check binary operations
        if (expr instanceof J.Binary) {
            J.Binary binary = (J.Binary) expr;
            // Either side is enough. The condition of a ternary is not checked.
            return analyzeReturnExpression(binary.getLeft(), taints) ||
                   analyzeReturnExpression(binary.getRight(), taints);
        }

        // Check ternary operations
        if (expr instanceof J.Ternary) {
            J.Ternary ternary = (J.Ternary) expr;
            return analyzeReturnExpression(ternary.getTruePart(), taints) ||
                   analyzeReturnExpression(ternary.getFalsePart(), taints);
        }

        // Check new object creation
        if (expr instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) expr;
            // Check if any arguments use tainted data
            for (Expression arg : newClass.getArguments()) {
                if (usesTaintedData(arg, taints)) {
                    return true;
                }
            }
        }

        // Check assignments (which have a value)
        if (expr instanceof J.Assignment) {
            J.Assignment assignment = (J.Assignment) expr;
            return analyzeReturnExpression(assignment.getAssignment(), taints);
        }

        // Check array access
        if (expr instanceof J.ArrayAccess) {
            J.ArrayAccess arrayAccess = (J.ArrayAccess) expr;
            return usesTaintedData(arrayAccess.getIndexed(), taints) ||
                   usesTaintedData(arrayAccess.getDimension().getIndex(), taints);
        }

        // Check member reference (method reference)
        if (expr instanceof J.MemberReference) {
            J.MemberReference memberRef = (J.MemberReference) expr;
            return usesTaintedData(memberRef.getContaining(), taints);
        }

        // Parentheses, casts, lambdas and any other form not handled above return false.
        return false;
    }

    /**
     * Collect the fields referenced in the method's return expressions.
     */
    private Set<JavaType.Variable> analyzeFieldToReturnFlow(ControlFlowGraph cfg) {
        Set<JavaType.Variable> fieldsInReturns = new HashSet<>();

        for (BasicBlock block : cfg.getAllBlocks()) {
            for (Tree stmt : block.getStatements()) {
                if (stmt instanceof J.Return) {
                    J.Return returnStmt = (J.Return) stmt;
                    if (returnStmt.getExpression() != null) {
                        collectFieldsInExpression(returnStmt.getExpression(), fieldsInReturns);
                    }
                }
            }
        }

        return fieldsInReturns;
    }

    /**
     * Find which argument index of a sink method invocation or constructor call matches a sink
     * for the given taint types. Returns -1 for other trees or when no argument matches.
     */
    private int findSinkParameterIndex(Tree sink, TaintFlowSpec flowSpec, Set<? extends TaintType> flowingTypes) {
        if (sink instanceof J.MethodInvocation) {
            J.MethodInvocation method = (J.MethodInvocation) sink;
            // Uses a root cursor. The first matching argument index wins, and -1 means none
            // matched.
            Cursor methodCursor = new Cursor(null, method);

            // Check arguments for sinks
            for (int i = 0; i < method.getArguments().size(); i++) {
                Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(methodCursor,
                    new SinkContext.Parameter(i), flowingTypes);
                if (!sinks.isEmpty()) {
                    return i;
                }
            }
        } else if (sink instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) sink;
            Cursor newClassCursor = new Cursor(null, newClass);

            // Check arguments for sinks
            for (int i = 0; i < newClass.getArguments().size(); i++) {
                Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(newClassCursor,
                    new SinkContext.ConstructorArgument(i), flowingTypes);
                if (!sinks.isEmpty()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void collectFieldsInExpression(Expression expr, Set<JavaType.Variable> fields) {
        if (expr instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) expr;
            // Extract field variable type directly from the FieldAccess
            JavaType.Variable fieldVar = fieldAccess.getName().getFieldType();
            if (fieldVar != null) {
                fields.add(fieldVar);
            }
        } else if (expr instanceof J.Identifier) {
            J.Identifier ident = (J.Identifier) expr;
            // Check if this identifier refers to a field
            if (ident.getFieldType() != null) {
                JavaType.Variable var = ident.getFieldType();
                // Only variables owned by a class are fields; locals and parameters are owned by a
                // method
                if (var.getOwner() instanceof JavaType.FullyQualified) {
                    fields.add(var);
                }
            }
        } else if (expr instanceof J.MethodInvocation) {
            J.MethodInvocation methodCall = (J.MethodInvocation) expr;
            // Check arguments for field accesses
            for (Expression arg : methodCall.getArguments()) {
                collectFieldsInExpression(arg, fields);
            }
            // Check receiver expression
            if (methodCall.getSelect() != null) {
                collectFieldsInExpression(methodCall.getSelect(), fields);
            }
        } else if (expr instanceof J.Binary) {
            J.Binary binary = (J.Binary) expr;
            collectFieldsInExpression(binary.getLeft(), fields);
            collectFieldsInExpression(binary.getRight(), fields);
        } else if (expr instanceof J.Ternary) {
            J.Ternary ternary = (J.Ternary) expr;
            collectFieldsInExpression(ternary.getCondition(), fields);
            collectFieldsInExpression(ternary.getTruePart(), fields);
            collectFieldsInExpression(ternary.getFalsePart(), fields);
        } else if (expr instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) expr;
            for (Expression arg : newClass.getArguments()) {
                collectFieldsInExpression(arg, fields);
            }
        } else if (expr instanceof J.ArrayAccess) {
            J.ArrayAccess arrayAccess = (J.ArrayAccess) expr;
            collectFieldsInExpression(arrayAccess.getIndexed(), fields);
            collectFieldsInExpression(arrayAccess.getDimension().getIndex(), fields);
        } else if (expr instanceof J.Assignment) {
            J.Assignment assignment = (J.Assignment) expr;
            collectFieldsInExpression(assignment.getAssignment(), fields);
        } else if (expr instanceof J.MemberReference) {
            J.MemberReference memberRef = (J.MemberReference) expr;
            // A member reference like taintedList::add refers to methods on the containing object
            // We need to check if the containing expression contains fields
            collectFieldsInExpression(memberRef.getContaining(), fields);
        }
        // Other expression types don't contain field accesses we care about
    }

    @Override
    public TaintFlows analyze() {
        // computeBlockFacts runs transfer over every block, and transfer fills flows as a side
        // effect. The member reference scan below reads flows, so it must come after this call.
        Map<BasicBlock, Set<TaintedValue>> blockFacts = computeBlockFacts();

        // Collect method references that received taint but are not sinks themselves
        Map<JavaType.Method, Set<Integer>> taintedMethodReferences = new HashMap<>();

        for (Flow flow : flows) {
            if (flow.sink instanceof J.MemberReference) {
                J.MemberReference memberRef = (J.MemberReference) flow.sink;
                JavaType.Method methodType = memberRef.getMethodType();

                if (methodType != null && !methodType.isConstructor()) {
                    // For member references, check if there's a sink that matches the passed argument
                    // This is different from checking if the receiver is tainted
                    // Example: list.forEach(Runtime::exec) - we need to create a taint parameter for exec
                    Cursor memberRefCursor = new Cursor(null, memberRef);
                    Map<Tree, Set<? extends TaintType>> sinks = flowSpec.matchSinks(memberRefCursor,
                        new SinkContext.Parameter(0), flow.taintedValue.getTaintTypes());
                    // References are followed into their declarations only when they are not sinks
                    // at argument 0 themselves. Parameter 0 is always the one tainted.
                    if (sinks.isEmpty()) {
                        taintedMethodReferences.computeIfAbsent(methodType, k -> new HashSet<>()).add(0);
                    }
                }
            }
        }

        // Analyze methods with tainted parameters for interprocedural detection
        // But only if we're not already in a recursive analysis context
        if (!isInterproceduralAnalysis && !taintedMethodReferences.isEmpty() && sourceFile != null) {
            // Flows found here are added to flows before analyzeBasicBlockFacts builds the result.
            analyzeMethodsWithTaintedParameters(taintedMethodReferences);
        }

        return analyzeBasicBlockFacts(blockFacts);
    }

    @Override
    protected TaintFlows analyzeBasicBlockFacts(Map<BasicBlock, Set<TaintedValue>> blockFacts) {
        // Convert our internal Flow objects to final TaintFlow objects
        Map<String, TaintFlow> uniqueFlows = new HashMap<>();

        // uniqueFlows is a HashMap, so result order is unspecified. The key scheme is the same as
        // createFlowKey's.
        for (Flow flow : this.flows) {
            // Get source taint types
            Set<TaintType> sourceTaintTypes = flow.taintedValue.getTaintTypes();

            // Get resolved taint types (what the sink accepts)
            Set<TaintType> resolvedTypes = flow.matchedTypes;

            // Get cursors
            Cursor sourceCursor = flow.taintedValue.getLocationCursor();
            // Falls back to the CFG cursor of the location tree, also when the cursor does not
            // reach the file, as for a source found by findTaintsInExpression from its root cursor.
            if ((sourceCursor == null || sourceCursor.firstEnclosing(SourceFile.class) == null)
                    && flow.taintedValue.getLocation() != null) {
                // Try to get cursor from CFG
                if (cfg instanceof JControlFlowGraph) {
                    Cursor cfgCursor = ((JControlFlowGraph) cfg).getCursor(flow.taintedValue.getLocation());
                    sourceCursor = cfgCursor != null ? cfgCursor : sourceCursor;
                }
            }

            Cursor sinkCursor = flow.sinkCursor;
            int sinkParameterIndex = -1;
            if (flow.sink != null) {
                // Find which parameter of the sink receives the taint
                sinkParameterIndex = findSinkParameterIndex(flow.sink, flowSpec, resolvedTypes);
                if (sinkCursor == null && cfg instanceof JControlFlowGraph) {
                    sinkCursor = ((JControlFlowGraph) cfg).getCursor(flow.sink);
                }
            }

            // The path holds just the source and then the sink, each only when found.
            List<Cursor> flowPath = new ArrayList<>();
            if (sourceCursor != null) {
                flowPath.add(sourceCursor);
            }
            if (sinkCursor != null) {
                flowPath.add(sinkCursor);
            }

            // Create taint flow with all details, including sink parameter index
            TaintFlow taintFlow = TaintFlow.builder()
                    .sourceCursor(sourceCursor)
                    .sourceTaintTypes(sourceTaintTypes)
                    .sinkCursor(sinkCursor)
                    .resolvedTaintTypes(resolvedTypes)
                    .flowPath(flowPath)
                    .detectedBy(flowSpec)
                    .sinkParameterIndex(sinkParameterIndex)
                    .build();

            // Use identity-based key for uniqueness
            String key = System.identityHashCode(taintFlow.getSource()) + "-" +
                        System.identityHashCode(taintFlow.getSink()) + "-" +
                        taintFlow.getResolvedTaintTypes();
            // The first flow for a key wins.
            uniqueFlows.putIfAbsent(key, taintFlow);
        }

        List<TaintFlow> taintFlows = new ArrayList<>(uniqueFlows.values());
        return new TaintFlows(blockFacts, cfg, taintFlows);
    }

    /**
     * Analyze methods that have tainted parameters to detect interprocedural taint flows.
     * This handles cases where tainted data is passed as a parameter to a method that has sinks.
     */
    private void analyzeMethodsWithTaintedParameters(Map<JavaType.Method, Set<Integer>> taintedMethodReferences) {
        new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                JavaType.Method methodType = method.getMethodType();
                // Matches by JavaType.Method equality. Returns without descending, so methods of
                // classes declared inside method bodies are never reached.
                if (methodType != null && taintedMethodReferences.containsKey(methodType)) {
                    Set<Integer> taintedParams = taintedMethodReferences.get(methodType);

                    // Get CFG for the method
                    ControlFlowGraphs cfgs = ControlFlowSupport.getOrBuildCfgs(sourceFile);
                    ControlFlowGraph cfg = cfgs.getCfg(method);
                    if (cfg != null) {
                        // Create a special TaintFlowSpec that makes the method's parameters tainted
                        TaintFlowSpec customSpec = new MethodParameterTaintSpec(flowSpec, method, taintedParams);

                        // Run analysis with the custom spec
                        TaintAnalysis analysis = new TaintAnalysis(cfg, customSpec, false, sourceFile, Collections.emptySet(), CallContext.root(MAX_CONTEXT_DEPTH), true);
                        TaintFlows methodFlows = analysis.analyze();

                        // Add any flows found in the method
                        for (TaintFlow flow : methodFlows.getFlows()) {
                            // Convert back to our internal Flow format
                            Cursor sourceParamCursor = flow.getSourceCursor() != null ?
                                    flow.getSourceCursor() :
                                    new Cursor(null, flow.getSource());
                            // All these flows share the name "methodParam", so removing duplicates
                            // relies on the identity key in analyzeBasicBlockFacts.
                            TaintAnalysis.this.flows.add(new Flow(
                                flow.getSink(),
                                flow.getSinkCursor(),
                                new TaintedValue("methodParam", sourceParamCursor, sourceParamCursor, flow.getSourceTaintTypes()),
                                flow.getResolvedTaintTypes()
                            ));
                        }
                    }
                }
                return method;
            }
        }.visit(sourceFile, new InMemoryExecutionContext());
    }

    /**
     * A custom TaintFlowSpec that makes specific method parameters act as taint sources.
     * This is used for interprocedural analysis when a method reference consumes tainted collections.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    private static class MethodParameterTaintSpec implements TaintFlowSpec {
        private final TaintFlowSpec delegate;
        private final J.MethodDeclaration method;
        private final Set<Integer> taintedParameterIndices;

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // First check if the delegate has a source
            Set<? extends TaintType> delegateResult = delegate.matchSource(cursor);
            // A source from the delegate takes precedence over a parameter match.
            if (!delegateResult.isEmpty()) {
                return delegateResult;
            }

            // Check if this is a parameter identifier that should be tainted
            if (cursor.getValue() instanceof J.Identifier) {
                J.Identifier id = cursor.getValue();
                // Check if this identifier corresponds to a tainted parameter
                if (!method.getParameters().isEmpty()) {
                    int paramIndex = 0;
                    for (Statement param : method.getParameters()) {
                        if (param instanceof J.VariableDeclarations) {
                            J.VariableDeclarations decl = (J.VariableDeclarations) param;
                            for (J.VariableDeclarations.NamedVariable var : decl.getVariables()) {
                                // Any identifier with a tainted parameter's simple name counts,
                                // including a local that shadows it.
                                if (var.getSimpleName().equals(id.getSimpleName()) &&
                                    taintedParameterIndices.contains(paramIndex)) {
                                    // This parameter should be tainted
                                    return Collections.singleton(StandardTaintType.UNTRUSTED);
                                }
                            }
                        }
                        // Counts every parameter statement, so the index follows the declaration
                        // position.
                        paramIndex++;
                    }
                }
            }

            return Collections.emptySet();
        }

        @Override
        public Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Delegate sink detection to the original spec
            return delegate.matchSinks(cursor, context, flowingTypes);
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // Delegate taint remover detection to the original spec
            return delegate.matchTaintRemovers(cursor);
        }
    }

    /**
     * A TaintFlowSpec that wraps another spec but additionally treats identifiers with the given
     * parameter names as sources of the mapped taint types.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    static class AnnotationParameterTaintSpec implements TaintFlowSpec {
        private final TaintFlowSpec delegate;
        private final J.MethodDeclaration method;
        private final Map<String, Set<? extends TaintType>> taintedParameterNames;

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // First check if the delegate has a source
            Set<? extends TaintType> delegateResult = delegate.matchSource(cursor);
            // The names map is consulted only when the delegate finds no source.
            if (!delegateResult.isEmpty()) {
                return delegateResult;
            }

            // Check if this is a parameter identifier with an annotation
            if (cursor.getValue() instanceof J.Identifier) {
                J.Identifier id = cursor.getValue();
                // Matches any identifier with that simple name, wherever it appears.
                Set<? extends TaintType> types = taintedParameterNames.get(id.getSimpleName());
                if (types != null) {
                    return types;
                }
            }

            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchParameterSource(J.VariableDeclarations parameter) {
            return delegate.matchParameterSource(parameter);
        }

        @Override
        public Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Delegate to the underlying spec
            return delegate.matchSinks(cursor, context, flowingTypes);
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            return delegate.matchTaintRemovers(cursor);
        }

        @Override
        public Set<? extends TaintType> comparisonGuardedTypes() {
            return delegate.comparisonGuardedTypes();
        }

        @Override
        public @Nullable String getSinkMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
            return delegate.getSinkMessage(cursor, taintTypes);
        }
    }

    /**
     * Summary of how a method affects taint.
     * Used for interprocedural analysis to avoid re-analyzing methods.
     */
    @Data
    public static final class MethodSummary {
        // Which parameters can taint the return value
        private final Set<Integer> returnTaintedByParams;

        // Map of parameter index to fields that get tainted when that parameter is tainted
        private final Map<Integer, Set<JavaType.Variable>> fieldsTaintedByParams;

        // Which fields can taint the return value
        private final Set<JavaType.Variable> returnTaintedByFields;

        // Which parameters reach security sinks within the method
        private final Set<Integer> paramsReachingSinks;

        // Detailed information about sinks for each parameter
        private final Map<Integer, List<SinkInfo>> parameterSinks;

        // Other metadata
        private final boolean isSource;
        private final boolean isSanitizer;

        // If the method returns internal source data (not from parameters)
        private final boolean returnsTaintIndependently;

        // If the method's return value is tainted when its receiver (this) is tainted
        private final boolean returnTaintedByReceiver;

        // The taint types that internally generated return taint has
        private final Set<TaintType> internalReturnTaintTypes;

        /**
         * Each call builds new mutable collections, so no two empty summaries share state.
         */
        public static MethodSummary empty() {
            return new MethodSummary(
                new HashSet<>(), new HashMap<>(), new HashSet<>(),
                new HashSet<>(), new HashMap<>(),
                false, false, false, false, new HashSet<>()
            );
        }
    }

    /**
     * Information about a sink within a method.
     */
    @Getter
    @AllArgsConstructor
    public static class SinkInfo {
        final Tree sink;
        final @Nullable Cursor sinkCursor;
        final int sinkParameterIndex; // Which parameter of the sink method receives the taint
        final Set<TaintType> matchedTypes; // What taint types match this sink
    }
}
