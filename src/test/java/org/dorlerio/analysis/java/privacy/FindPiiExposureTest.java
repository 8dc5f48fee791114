/*
 * Checks that the PII exposure recipe treats a parameter with a PII-like name as a source and a
 * java.util.logging call as a sink. Source and sink sit on the same line because the parameter is
 * reported where it is used.
 */
package org.dorlerio.analysis.java.privacy;

import static org.dorlerio.analysis.java.taint.RecipeFlows.assertFlow;

import org.junit.jupiter.api.Test;

class FindPiiExposureTest {
    @Test
    void piiNamedParameterLogged() {
        assertFlow(new FindPiiExposure(), """
                import java.util.logging.Logger;
                class A { static final Logger LOG = Logger.getLogger("A");
                    void f(String email) {
                        LOG.info("Email: " + email); } }
                """, "PII logged", 4, "email", 4, "LOG.info(\"Email: \" + email)", "PII");
    }

    @Test
    void piiLoggedAtJulLevels() {
        // Repeats the case for the level methods other than info, each substituted into the call.
        for (String level : new String[]{"severe", "warning", "fine", "finer", "finest"}) {
            assertFlow(new FindPiiExposure(), """
                    import java.util.logging.Logger;
                    class A { static final Logger LOG = Logger.getLogger("A");
                        void f(String email) {
                            LOG.%s("Email: " + email); } }
                    """.formatted(level), "PII logged", 4, "email", 4, "LOG." + level + "(\"Email: \" + email)", "PII");
        }
    }
}
