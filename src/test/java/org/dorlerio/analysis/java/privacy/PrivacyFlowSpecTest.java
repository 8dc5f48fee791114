/*
 * Runs PiiFlowSpec directly through TaintAnalysis on one method's control-flow graph, without the
 * recipe layer. It checks the single flow found and the marker that flow produces.
 */
package org.dorlerio.analysis.java.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.dataflow.PiiFlowSpec;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.analysis.java.taint.TaintFlow;
import org.dorlerio.analysis.java.taint.TaintFlows;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

/**
 * Job 21: PiiFlowSpec, the concrete PrivacyFlowSpec, run with TaintAnalysis.
 */
class PrivacyFlowSpecTest {
    @Test
    void piiNamedParameterReachingAnyCallIsExposed() {
        J.CompilationUnit cu = Sources.parse("U.java", """
                class U {
                    void f(String email) { System.out.println(email); }
                }
                """).get(0);
        PiiFlowSpec spec = new PiiFlowSpec();
        J.MethodDeclaration method = (J.MethodDeclaration) Sources.method(cu, "f").getValue();
        // TaintAnalysis takes the graph, the spec and the whole compilation unit.
        TaintFlows result = new TaintAnalysis(ControlFlowSupport.getOrBuildCfgs(cu).getCfg(method), spec, cu).analyze();
        // One flow is expected, from the email parameter to the println call, with exactly the PII
        // type resolved.
        assertEquals(1, result.getFlows().size());
        assertEquals(Set.of(StandardTaintType.PII), result.getFlows().get(0).getResolvedTaintTypes());
        // TaintFlow.mark puts the marker on the sink call, and printAll prints the marked unit so
        // the text can be searched.
        assertTrue(TaintFlow.mark(cu, result.getFlows(), spec).printAll()
                .contains("/*~~(PII exposure)~~>*/System.out.println(email)"));
    }
}
