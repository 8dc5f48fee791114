package org.dorlerio.analysis.java.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.controlflow.BasicBlock;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;

/**
 * Analysis to detect unclosed AutoCloseable resources using control flow graph.
 * This handles early returns, break statements, and other control flow that
 * bypasses cleanup code.
 */
public class UnclosedResourceAnalysis implements ControlFlowAnalysis<Set<J>> {

    /**
     * Returns the declared variables of AutoCloseable locals that can reach a normal exit without
     * being closed or handed off. The set is empty when there are none.
     */
    @Override
    public Set<J> analyze(Cursor cursor, ControlFlowGraph cfg) {
        Set<J> unclosedResources = new HashSet<>();
        
        // Step 1: Collect all resource creations
        Map<J, ResourceInfo> resources = collectResourceCreations(cfg);
        
        // Step 2: For each resource, check if all paths lead to close()
        for (Map.Entry<J, ResourceInfo> entry : resources.entrySet()) {
            J node = entry.getKey();
            ResourceInfo info = entry.getValue();
            
            // Check if any path reaches exit without closing
            if (isUnclosed(info, cfg)) {
                unclosedResources.add(node);
            }
        }
        
        return unclosedResources;
    }

    /**
     * Lombok generates a package-access constructor that takes the final fields in declaration
     * order. statementIndex is the creation's position within block's statement list.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    private static class ResourceInfo {
        final String varName;
        final BasicBlock block;
        final int statementIndex;
    }

    private Map<J, ResourceInfo> collectResourceCreations(ControlFlowGraph cfg) {
        Map<J, ResourceInfo> resources = new HashMap<>();
        
        // Each declared variable becomes its own map entry, keyed by its NamedVariable. Several
        // variables in one declaration share the same block and index.
        for (BasicBlock block : cfg.getAllBlocks()) {
            List<org.dorlerio.Tree> statements = block.getStatements();
            
            for (int i = 0; i < statements.size(); i++) {
                org.dorlerio.Tree stmt = statements.get(i);
                
                // Skip variable declarations in try-with-resources
                if (stmt instanceof J.Try.Resource) {
                    // Try-with-resources closes its resources automatically, so they are never
                    // tracked.
                    continue;
                }
                
                // Check for variable declarations with AutoCloseable initialization
                if (stmt instanceof J.VariableDeclarations) {
                    J.VariableDeclarations decls = (J.VariableDeclarations) stmt;
                    for (J.VariableDeclarations.NamedVariable var : decls.getVariables()) {
                        if (var.getInitializer() != null) {
                            JavaType varType = var.getType();
                            // A variable whose type is unresolved (null) is ignored.
                            if (varType != null && TypeUtils.isAssignableTo("java.lang.AutoCloseable", varType)) {
                                // Check if it's a resource creation expression
                                org.dorlerio.java.tree.Expression init = var.getInitializer();
                                // Only a constructor call or a method call counts as creating a
                                // resource. Initializers such as a plain variable, a ternary or a
                                // cast are not tracked.
                                if (init instanceof J.NewClass || init instanceof J.MethodInvocation) {
                                    JavaType.Variable variableType = var.getVariableType();
                                    // Skip field declarations (owner is a class type)
                                    if (variableType != null && variableType.getOwner() instanceof JavaType.FullyQualified) {
                                        // Only this variable is skipped; the others in the
                                        // declaration are still checked.
                                        continue;
                                    }
                                    
                                    // Local variable or parameter
                                    resources.put(var, new ResourceInfo(
                                        var.getSimpleName(), block, i
                                    ));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return resources;
    }

    private boolean isUnclosed(ResourceInfo info, ControlFlowGraph cfg) {
        // First check if the resource is closed in the same block after creation
        List<org.dorlerio.Tree> statements = info.block.getStatements();
        // The scan starts after the creating statement, so a close inside the initializer itself
        // does not count.
        for (int i = info.statementIndex + 1; i < statements.size(); i++) {
            if (isClosedOrTransferred(statements.get(i), info)) {
                return false; // Resource is closed or transferred
            }
        }
        
        // Check if all paths from the creation block lead to a close
        Set<BasicBlock> successors = cfg.getSuccessors(info.block);
        
        // If this is the last block (no successors) and resource wasn't closed, it's unclosed
        if (successors.isEmpty()) {
            // The creation block ends the method, and nothing after the creation closed or handed
            // off the resource.
            return true;
        }
        
        for (BasicBlock successor : successors) {
            // Each successor gets a fresh visited set, so the branches leaving the creation block
            // are judged independently.
            PathResult result = checkPath(info, successor, cfg, new HashSet<>());
            if (result == PathResult.UNCLOSED_EXIT) {
                return true; // Found at least one path that reaches exit without closing
            }
            // If CLOSED or NEITHER, continue checking other paths
        }
        
        // Paths that only return NEITHER, such as loops or exceptional exits, are not reported.
        return false; // All paths either close the resource or don't reach exit
    }
    
    private enum PathResult {
        CLOSED,       // Resource was closed on this path
        UNCLOSED_EXIT, // Reached exit without closing on this path
        NEITHER       // Path didn't reach exit (e.g., only exceptional paths)
    }
    
    /**
     * Depth-first walk over the graph. visited is shared across sibling branches, so a block
     * reachable from two branches is judged on the first arrival only.
     */
    private PathResult checkPath(ResourceInfo info, BasicBlock block, 
                                ControlFlowGraph cfg, Set<BasicBlock> visited) {
        if (visited.contains(block)) {
            // Returning NEITHER here also stops cycles from recursing forever.
            return PathResult.NEITHER; // Already visited, assume this path doesn't lead to UNCLOSED_EXIT
        }
        visited.add(block);
        
        // Ignore exceptional exit blocks - we only care about normal control flow
        if (block.getType() == BasicBlock.BlockType.EXCEPTIONAL_EXIT) {
            // Paths that leave only by throwing are not counted as unclosed.
            return PathResult.NEITHER;
        }
        
        // Check if this block contains a close call
        for (org.dorlerio.Tree stmt : block.getStatements()) {
            if (isClosedOrTransferred(stmt, info)) {
                // The whole block is scanned, so a close anywhere in it ends this path.
                return PathResult.CLOSED; // Resource was closed on this path
            }
        }
        
        Set<BasicBlock> successors = cfg.getSuccessors(block);
        
        // If this is a regular exit and we haven't found a close, this path is unclosed
        if (successors.isEmpty()) {
            // A block with no successors is a normal exit reached without a close.
            return PathResult.UNCLOSED_EXIT;
        }
        
        // Check all successors - if ANY path is unclosed, return UNCLOSED_EXIT
        boolean anyClosed = false;
        boolean anyUnclosed = false;
        
        for (BasicBlock successor : successors) {
            PathResult result = checkPath(info, successor, cfg, visited);
            switch (result) {
                case UNCLOSED_EXIT:
                    anyUnclosed = true;
                    break;
                case CLOSED:
                    anyClosed = true;
                    break;
                case NEITHER:
                    break;
            }
        }
        
        // If ANY path is unclosed, the resource is not properly managed
        if (anyUnclosed) {
            // One unclosed branch outweighs any number of closing ones. For example, if one branch
            // closes and the other returns early, the result is UNCLOSED_EXIT.
            return PathResult.UNCLOSED_EXIT;
        }
        
        // If at least one path closes and no paths are unclosed, it's handled
        if (anyClosed) {
            // A mix of CLOSED and NEITHER counts as closed.
            return PathResult.CLOSED;
        }
        
        // No close found on any path
        return PathResult.NEITHER;
    }

    /**
     * A resource that is returned, passed on or stored in a field is treated the same as a closed
     * one.
     */
    private boolean isClosedOrTransferred(org.dorlerio.Tree stmt, ResourceInfo info) {
        // Check if this is a close call
        if (isCloseCall(stmt, info)) {
            return true;
        }
        
        // Check for ownership transfer
        if (isOwnershipTransfer(stmt, info)) {
            return true;
        }
        
        return false;
    }

    private boolean isCloseCall(org.dorlerio.Tree stmt, ResourceInfo info) {
        boolean[] found = {false};
        
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
                // The receiver must be the resource variable itself, so other.close() does not
                // count. A matching close nested anywhere in the statement, including inside
                // lambdas, does count.
                if (isAutoCloseableClose(method) && matchesVariable(method.getSelect(), info)) {
                    found[0] = true;
                }
                return super.visitMethodInvocation(method, p);
            }
        }.visit(stmt, 0);
        
        return found[0];
    }

    /**
     * Matches only a zero-argument close() whose declaring type is assignable to AutoCloseable.
     */
    private static boolean isAutoCloseableClose(J.MethodInvocation method) {
        JavaType.Method methodType = method.getMethodType();
        if (methodType == null) {
            return false;
        }
        if (!"close".equals(methodType.getName())) {
            return false;
        }
        if (!methodType.getParameterTypes().isEmpty()) {
            return false;
        }
        return TypeUtils.isAssignableTo(
                "java.lang.AutoCloseable",
                methodType.getDeclaringType()
        );
    }

    private boolean isOwnershipTransfer(org.dorlerio.Tree stmt, ResourceInfo info) {
        boolean[] found = {false};
        
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Return visitReturn(J.Return ret, Integer p) {
                // Returning the resource hands responsibility for it to the caller.
                if (ret.getExpression() != null && matchesVariable(ret.getExpression(), info)) {
                    found[0] = true;
                }
                return super.visitReturn(ret, p);
            }
            
            // Passing the resource as an argument to any method or constructor counts as a
            // hand-off, except for close() calls. The subtree of a close() call is still visited.
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
                // Check if the resource is being passed to another method
                // But exclude close() calls on the resource itself
                if (isAutoCloseableClose(method)) {
                    // This is a close() call, not an ownership transfer
                    return super.visitMethodInvocation(method, p);
                }
                
                for (org.dorlerio.java.tree.Expression arg : method.getArguments()) {
                    if (matchesVariable(arg, info)) {
                        found[0] = true;
                        // found is already set, so the rest of this subtree does not need to be
                        // visited.
                        return method;
                    }
                }
                return super.visitMethodInvocation(method, p);
            }
            
            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, Integer p) {
                // Check if the resource is being passed to a constructor
                for (org.dorlerio.java.tree.Expression arg : newClass.getArguments()) {
                    if (matchesVariable(arg, info)) {
                        found[0] = true;
                        return newClass;
                    }
                }
                return super.visitNewClass(newClass, p);
            }
            
            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Integer p) {
                // Check if the resource is being assigned to a field (ownership transfer)
                if ((assignment.getVariable() instanceof J.FieldAccess || 
                     isFieldIdentifier(assignment.getVariable())) &&
                    matchesVariable(assignment.getAssignment(), info)) {
                    // Assigning the resource to a local variable is not a hand-off. Only targets
                    // that are a field access, or a bare name bound to a field, count.
                    found[0] = true;
                }
                return super.visitAssignment(assignment, p);
            }
        }.visit(stmt, 0);
        
        return found[0];
    }

    /**
     * Comparison is by simple name only, not by symbol. Any depth of parentheses is removed, then
     * at most one cast; parentheses inside that cast are not removed again.
     */
    private static boolean matchesVariable(org.dorlerio.java.tree.Expression expr, ResourceInfo info) {
        // Unwrap parentheses
        org.dorlerio.java.tree.Expression unwrapped = expr;
        while (unwrapped instanceof J.Parentheses) {
            unwrapped = (org.dorlerio.java.tree.Expression) ((J.Parentheses<?>) unwrapped).getTree();
        }
        if (unwrapped instanceof J.TypeCast) {
            unwrapped = ((J.TypeCast) unwrapped).getExpression();
        }
        
        if (unwrapped instanceof J.Identifier) {
            return ((J.Identifier) unwrapped).getSimpleName().equals(info.varName);
        }
        
        return false;
    }
    
    private static boolean isFieldIdentifier(org.dorlerio.java.tree.Expression expr) {
        if (expr instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) expr;
            JavaType.Variable varType = id.getFieldType();
            // A bare identifier counts as a field when its owner is a class type rather than a
            // method.
            return varType != null && varType.getOwner() instanceof JavaType.FullyQualified;
        }
        return false;
    }
}
