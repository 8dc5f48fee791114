/*
 * Checks PiiDetector.detectPii, which maps a variable's type information to an optional PiiField
 * of label, category and score. A visitor collects the result for every variable of the parsed
 * unit, keyed by simple name, and each assertion checks one rule.
 */
package org.dorlerio.analysis.java.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.dorlerio.analysis.Sources;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.junit.jupiter.api.Test;

class PiiDetectorTest {
    @Test
    void classifiesFieldsByExclusionAnnotationNameAndType() {
        J.CompilationUnit cu = Sources.parse("U.java", """
                @interface PII {}
                class Email {}
                class U { String email; String orderId; @PII String note; String className; @PII String userType; Email primary; }
                """).get(0);
        Map<String, Optional<PiiDetector.PiiField>> found = new LinkedHashMap<>();
        // The visitor returns each variable unchanged and only records results. The field names in
        // this source are distinct, so no entry is overwritten.
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable v, Integer p) {
                found.put(v.getSimpleName(), PiiDetector.detectPii(v.getVariableType()));
                return v;
            }
        }.visit(cu, 0);
        // A name like email scores 90 under CONTACT. The PII annotation yields the field's own
        // name under IDENTITY at 100. orderId and className match nothing.
        assertEquals(Optional.of(new PiiDetector.PiiField("Email Address", PiiDetector.PiiCategory.CONTACT, 90)), found.get("email"));
        assertEquals(Optional.of(new PiiDetector.PiiField("note", PiiDetector.PiiCategory.IDENTITY, 100)), found.get("note"));
        assertEquals(Optional.empty(), found.get("orderId"));
        assertEquals(Optional.empty(), found.get("className"));
        // Exclusions come before the annotation.
        assertEquals(Optional.empty(), found.get("userType"));
        // A type whose simple name matches scores 10 less.
        assertEquals(Optional.of(new PiiDetector.PiiField("Email Address", PiiDetector.PiiCategory.CONTACT, 80)), found.get("primary"));
    }
}
