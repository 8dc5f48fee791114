package org.dorlerio.analysis.java.security;

import java.util.Collections;
import java.util.Set;

import lombok.Value;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.MethodMatcher;

/**
 * Detects non-constant-time comparison of cryptographic digests (CWE-208).
 * <p>
 * Flags the output of {@code MessageDigest.digest(..)} or {@code Mac.doFinal(..)}
 * flowing into {@code Arrays.equals(byte[], byte[])}, which is not constant-time and
 * leaks timing information an attacker can use to forge tags. Use
 * {@code MessageDigest.isEqual(byte[], byte[])} for security-sensitive byte-array
 * comparisons.
 */
@Value
public class FindInsecureCryptoComparison extends SimpleTaintTrackingRecipe {
    String displayName = "Find non-constant-time comparison of cryptographic digests";

    String description = "Detects when the output of `MessageDigest.digest(..)` or `Mac.doFinal(..)` flows " +
            "into `Arrays.equals(byte[], byte[])`, a non-constant-time comparison that is vulnerable to " +
            "timing attacks (CWE-208). Use `MessageDigest.isEqual(byte[], byte[])` for " +
            "security-sensitive byte-array comparisons.";

    Set<String> tags = Collections.singleton("CWE-208");

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new InsecureCryptoComparisonSpec();
    }

    /**
     * Taint flow specification for non-constant-time comparison of cryptographic
     * digests (CWE-208).
     * <p>
     * Tracks data flows from cryptographic digest outputs to
     * {@code Arrays.equals(byte[], byte[])}.
     */
    static class InsecureCryptoComparisonSpec implements TaintFlowSpec {
        /**
         * digest(byte[], int, int) returns a byte count and Mac.doFinal(byte[], int) returns void.
         * Only the overloads that return the digest bytes are therefore sources.
         */
        private static final MethodMatcher[] SOURCE_METHODS = {
                // MessageDigest sources
                new MethodMatcher("java.security.MessageDigest digest()"),
                new MethodMatcher("java.security.MessageDigest digest(byte[])"),

                // Mac sources
                new MethodMatcher("javax.crypto.Mac doFinal()"),
                new MethodMatcher("javax.crypto.Mac doFinal(byte[])")
        };

        /**
         * Only the byte[] overload is listed, so Arrays.equals on other element types is never a
         * sink.
         */
        private static final MethodMatcher[] SINK_METHODS = {
                // Array comparison sink
                new MethodMatcher("java.util.Arrays equals(byte[], byte[])")
        };

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCE_METHODS, StandardTaintType.CRYPTOGRAPHIC_DIGEST);
        }

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Flows of other taint types never fire here.
            if (!flowingTypes.contains(StandardTaintType.CRYPTOGRAPHIC_DIGEST)) {
                return Collections.emptySet();
            }
            // Both `a` and `b` of Arrays.equals(byte[], byte[]) need the same constant-time
            // treatment, so a digest reaching either argument is a finding.
            if (!context.isArgumentIndex(0) && !context.isArgumentIndex(1)) {
                return Collections.emptySet();
            }
            // The argument position is checked before this point. The call itself must still match
            // SINK_METHODS to be reported.
            return TaintFlowSpec.anyMatchedCall(cursor, SINK_METHODS, StandardTaintType.CRYPTOGRAPHIC_DIGEST);
        }
    }
}
