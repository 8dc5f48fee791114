package org.dorlerio.analysis.java.controlflow;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;

/**
 * Every control flow graph of one source file, looked up by the identity of the method
 * declaration, lambda or initializer block it was built for.
 */
public class ControlFlowGraphs extends ControlFlowGraphBuilder.Result {

    ControlFlowGraphs(Map<J.MethodDeclaration, ControlFlowGraph> methodGraphs,
                      Map<J.Lambda, ControlFlowGraph> lambdaGraphs,
                      Map<J.Block, ControlFlowGraph> initializerGraphs) {
        super(methodGraphs, lambdaGraphs, initializerGraphs);
    }

    /**
     * Builds the graphs anew.
     */
    public static ControlFlowGraphs build(JavaSourceFile cu) {
        return new ControlFlowGraphBuilder().build(cu);
    }

    public @Nullable ControlFlowGraph getCfg(J.MethodDeclaration method) {
        return getMethodGraphs().get(method);
    }

    public @Nullable ControlFlowGraph getCfg(J.Lambda lambda) {
        return getLambdaGraphs().get(lambda);
    }

    public @Nullable ControlFlowGraph getCfg(J.Block initializer) {
        return getInitializerGraphs().get(initializer);
    }
}
