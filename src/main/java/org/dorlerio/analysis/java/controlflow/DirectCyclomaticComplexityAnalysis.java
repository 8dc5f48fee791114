package org.dorlerio.analysis.java.controlflow;

import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.controlflow.ControlFlowAnalysis;
import org.dorlerio.analysis.controlflow.ControlFlowGraph;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;

/**
 * The cyclomatic complexity of the method at the cursor, counted directly on its code: 1, plus one
 * for each if, loop, case label, catch, conditional expression, {@code &&} and {@code ||}. The
 * methods of classes declared inside it count for themselves.
 */
public class DirectCyclomaticComplexityAnalysis implements ControlFlowAnalysis<Integer> {

    @Override
    public Integer analyze(Cursor cursor, ControlFlowGraph cfg) {
        J root = cursor.getValue();
        return new JavaIsoVisitor<AtomicInteger>() {
            @Override
            public @Nullable J visit(@Nullable Tree tree, AtomicInteger count) {
                if (tree instanceof J.MethodDeclaration && tree != root) {
                    return (J) tree;
                }
                if (tree instanceof J.If || tree instanceof J.WhileLoop || tree instanceof J.DoWhileLoop
                        || tree instanceof J.ForLoop || tree instanceof J.ForEachLoop || tree instanceof J.Try.Catch
                        || tree instanceof J.Ternary) {
                    count.incrementAndGet();
                } else if (tree instanceof J.Case) {
                    count.addAndGet(((J.Case) tree).getExpressions().size());
                } else if (tree instanceof J.Binary && (((J.Binary) tree).getOperator() == J.Binary.Type.And
                        || ((J.Binary) tree).getOperator() == J.Binary.Type.Or)) {
                    count.incrementAndGet();
                }
                return super.visit(tree, count);
            }
        }.reduce(root, new AtomicInteger(1)).get();
    }
}
