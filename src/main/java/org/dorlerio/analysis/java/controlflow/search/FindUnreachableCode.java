/*
 * Marks statements that control flow analysis finds unreachable, only in files that pass the
 * JavaFileChecker precondition. For each statement directly inside a block, the visitor runs an
 * UnreachableAnalysis for that statement through ControlFlowSupport and wraps the statement in a
 * SearchResult when the answer is true. Branching, looping, switch and try statements are not
 * tested as a whole, but the visitor still descends into them so their inner statements are
 * checked.
 */
package org.dorlerio.analysis.java.controlflow.search;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.JavaFileChecker;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.controlflow.UnreachableAnalysis;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.marker.SearchResult;

@Getter
public class FindUnreachableCode extends Recipe {
    final String displayName = "Find unreachable code";
    final String description = "Uses control flow analysis to identify statements that can never be executed.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new JavaFileChecker<>(), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public Statement visitStatement(Statement statement, ExecutionContext ctx) {
                if (statement instanceof J.If ||
                        statement instanceof J.WhileLoop ||
                        statement instanceof J.DoWhileLoop ||
                        statement instanceof J.ForLoop ||
                        statement instanceof J.ForEachLoop ||
                        statement instanceof J.Switch ||
                        statement instanceof J.Try) {
                    return super.visitStatement(statement, ctx);
                }
                // Only statements whose nearest parent tree is a block are analyzed; a braceless
                // if body, for example, is never checked.
                Object parent = getCursor().getParentTreeCursor().getValue();
                if (parent instanceof J.Block) {
                    boolean unreachable = ControlFlowSupport.analyze(getCursor(), false, new UnreachableAnalysis(statement));
                    if (unreachable) {
                        // Returns without visiting the children, so statements nested inside an
                        // unreachable statement are not marked separately.
                        return SearchResult.found(statement);
                    }
                }
                return super.visitStatement(statement, ctx);
            }
        });
    }
}
