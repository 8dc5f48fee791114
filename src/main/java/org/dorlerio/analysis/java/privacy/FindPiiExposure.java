/*
 * Defines a taint-tracking recipe that reports PII reaching logging calls or calls listed in an
 * external API table. The recipe hands the tracker a PiiExposureSpec, which takes its source
 * matching from the parent PrivacyFlowSpec and defines sink matching here. matchSink first
 * requires PII among the flowing taint types, then checks the call against two static matcher
 * tables. A logging call must also pass a declaring-type and method-name check and an
 * argument-position rule, while any match in the external API table counts. The two message
 * methods supply the labels shown for a finding.
 */
package org.dorlerio.analysis.java.privacy;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * Find PII exposure in logs and external APIs.
 * 
 * This recipe uses taint tracking to detect when Personally Identifiable Information (PII) 
 * is exposed through logging statements or sent to external APIs without proper sanitization.
 * 
 * This helps prevent data leaks and ensures compliance with privacy regulations like GDPR and CCPA.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindPiiExposure extends SimpleTaintTrackingRecipe {
    
    String displayName = "Find PII exposure in logs and external APIs";
    
    /**
     * The adjacent literals are joined into one string at compile time; keep the trailing spaces
     * so the sentences don't run together.
     */
    String description = "Detects when Personally Identifiable Information (PII) is exposed through " +
               "logging statements or sent to external APIs without proper sanitization. " +
               "This helps prevent data leaks and ensures compliance with privacy " +
               "regulations like GDPR and CCPA.";
    
    /**
     * Returns a new spec on each call; its two matcher tables are static, so every spec instance
     * shares them.
     */
    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new PiiExposureSpec();
    }
    
    /**
     * Privacy-specific taint flow specification for PII exposure detection.
     */
    static class PiiExposureSpec extends PrivacyFlowSpec {
        
        // Logging methods
        private static final MethodMatcher[] LOGGING_METHODS = {
            // SLF4J
            new MethodMatcher("org.slf4j.Logger trace(..)"),
            new MethodMatcher("org.slf4j.Logger debug(..)"),
            new MethodMatcher("org.slf4j.Logger info(..)"),
            new MethodMatcher("org.slf4j.Logger warn(..)"),
            new MethodMatcher("org.slf4j.Logger error(..)"),
            
            // java.util.logging and Log4j 2
            new MethodMatcher("java.util.logging.Logger log(..)"),
            new MethodMatcher("java.util.logging.Logger fine(..)"),
            new MethodMatcher("java.util.logging.Logger finer(..)"),
            new MethodMatcher("java.util.logging.Logger finest(..)"),
            new MethodMatcher("java.util.logging.Logger info(..)"),
            new MethodMatcher("java.util.logging.Logger warning(..)"),
            new MethodMatcher("java.util.logging.Logger severe(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger trace(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger debug(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger info(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger warn(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger error(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger fatal(..)"),
            new MethodMatcher("org.apache.logging.log4j.Logger log(..)"),
            
            new MethodMatcher("org.apache.commons.logging.Log trace(..)"),
            new MethodMatcher("org.apache.commons.logging.Log debug(..)"),
            new MethodMatcher("org.apache.commons.logging.Log info(..)"),
            new MethodMatcher("org.apache.commons.logging.Log warn(..)"),
            new MethodMatcher("org.apache.commons.logging.Log error(..)"),
            new MethodMatcher("org.apache.commons.logging.Log fatal(..)"),
            
            // Generic logging pattern
            new MethodMatcher("*..* trace(..)"),
            new MethodMatcher("*..* debug(..)"),
            new MethodMatcher("*..* info(..)"),
            new MethodMatcher("*..* warn(..)"),
            new MethodMatcher("*..* error(..)"),
            new MethodMatcher("*..* log(..)")
        };
        
        // External API methods  
        private static final MethodMatcher[] EXTERNAL_API_METHODS = {
            // HTTP client methods
            new MethodMatcher("*..HttpClient send(..)"),
            new MethodMatcher("*..HttpClient sendAsync(..)"),
            new MethodMatcher("*..HttpClient execute(..)"),
            new MethodMatcher("*..HttpClient post(..)"),
            new MethodMatcher("*..HttpClient put(..)"),
            
            // Spring RestTemplate
            new MethodMatcher("org.springframework.web.client.RestTemplate postFor*(..)"),
            new MethodMatcher("org.springframework.web.client.RestTemplate put(..)"),
            new MethodMatcher("org.springframework.web.client.RestTemplate exchange(..)"),
            new MethodMatcher("org.springframework.web.client.RestTemplate execute(..)"),
            
            // Spring WebClient
            new MethodMatcher("org.springframework.web.reactive.function.client.WebClient.RequestBodySpec body(..)"),
            new MethodMatcher("org.springframework.web.reactive.function.client.WebClient.RequestHeadersSpec retrieve()"),
            
            // Apache HTTP Client
            new MethodMatcher("org.apache.http.client.HttpClient execute(..)"),
            new MethodMatcher("org.apache.http.impl.client.CloseableHttpClient execute(..)"),
            
            // Java HTTP
            new MethodMatcher("java.net.HttpURLConnection getOutputStream()"),
            new MethodMatcher("java.net.URLConnection getOutputStream()"),
            
            // AWS SDK
            new MethodMatcher("com.amazonaws.* send*(..)"),
            new MethodMatcher("com.amazonaws.* put*(..)"),
            new MethodMatcher("com.amazonaws.* post*(..)"),
            new MethodMatcher("software.amazon.awssdk.* send*(..)"),
            new MethodMatcher("software.amazon.awssdk.* put*(..)")
        };
        
        /**
         * Sources come only from the parent spec; this override passes its result through
         * unchanged.
         */
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Inherit source matching from PrivacyFlowSpec
            return super.matchSource(cursor);
        }
        
        /**
         * Returns a set holding only PII to mark a sink, or an empty set for none; a logging call
         * needs the type, name and argument-position checks, while any external API table match is
         * enough.
         */
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, 
                                                   Set<? extends TaintType> flowingTypes) {
            // Only check sinks if we have PII data flowing
            if (!flowingTypes.contains(StandardTaintType.PII)) {
                // Flows that carry only other taint types never report here, even at a logging or
                // external API call.
                return Collections.emptySet();
            }
            
            // Only method invocations can be sinks, so a constructor call such as a J.NewClass
            // yields no sink.
            if (!(cursor.getValue() instanceof J.MethodInvocation)) {
                return Collections.emptySet();
            }
            
            // The instanceof check above makes the cast done by the generic getValue succeed.
            J.MethodInvocation method = cursor.getValue();
            
            // Check logging methods
            for (MethodMatcher matcher : LOGGING_METHODS) {
                // The trailing generic patterns match a method of that name on any type, so a
                // match alone does not show the call is on a logger.
                if (matcher.matches(method)) {
                    // Ensure the declaring type is actually a logger
                    JavaType.@Nullable Method methodType = method.getMethodType();
                    // An unresolved method type or a failed logger check skips only this matcher;
                    // the loop goes on, and the call may still match the external API table below.
                    if (methodType == null || !isActuallyLoggingMethod(methodType)) {
                        continue;
                    }
                    
                    // Only report if PII is being logged (not just message templates)
                    int paramIndex = context.getArgumentIndex();
                    // Index 0 with more than one argument is taken as a message template: for
                    // info("user {}", email), taint at index 1 reports and taint at index 0 does
                    // not, while info(email) reports at index 0 as the only argument; a negative
                    // index never reports.
                    if (paramIndex >= 0 && (paramIndex > 0 || 
                            (paramIndex == 0 && method.getArguments().size() == 1))) {
                        return Collections.singleton(StandardTaintType.PII);
                    }
                }
            }
            
            // Check external API methods
            for (MethodMatcher matcher : EXTERNAL_API_METHODS) {
                // The context's argument index and the declaring type are not consulted here, so
                // any tainted flow into a matched call reports.
                if (matcher.matches(method)) {
                    return Collections.singleton(StandardTaintType.PII);
                }
            }
            
            // Reached when no logging matcher passed its checks and no external API matcher
            // matched.
            return Collections.emptySet();
        }
        
        /**
         * The declaring type's fully qualified name only needs to contain "Log", "Logger" or
         * "Logging" as a word, case-sensitive: not followed by a lower-case letter, so a
         * LoginService is not a logger. The accepted names include the java.util.logging levels
         * fine, finer, finest, warning and severe.
         */
        private boolean isActuallyLoggingMethod(JavaType.Method methodType) {
            // String.matches needs the whole name to match, hence the leading and trailing .*; for
            // example com.example.AuditLogWriter passes, since Log is followed by an upper-case W.
            String declaringType = methodType.getDeclaringType().getFullyQualifiedName();
            // Compared exactly and case-sensitively against twelve level and log method names.
            String methodName = methodType.getName();
            
            // Check if it's actually a Logger/Log type
            return declaringType.matches(".*Log(ger|ging)?(?![a-z]).*") &&
                   ("trace".equals(methodName) || "debug".equals(methodName) || "info".equals(methodName) || 
                    "warn".equals(methodName) || "error".equals(methodName) || "fatal".equals(methodName) ||
                    "log".equals(methodName) || "fine".equals(methodName) || "finer".equals(methodName) ||
                    "finest".equals(methodName) || "warning".equals(methodName) || "severe".equals(methodName));
        }
        
        /**
         * Returns the same label for every source, whatever the cursor or taint types.
         */
        @Override
        public @Nullable String getSourceMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
            return "PII data";
        }
        
        /**
         * Chooses the label from the invoked method's simple name alone, without the
         * declaring-type check that matchSink applies.
         */
        @Override
        public @Nullable String getSinkMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
            if (cursor.getValue() instanceof J.MethodInvocation) {
                J.MethodInvocation method = cursor.getValue();
                String methodName = method.getSimpleName();
                
                // matches needs the whole name to be one of the listed words, so info gives PII
                // logged, while infoIfEnabled or any name from the external API table falls
                // through to PII exposure.
                if (methodName.matches("(trace|debug|info|warn|error|fatal|log|fine|finer|finest|warning|severe)")) {
                    return "PII logged";
                }
            }
            // Also the label when the cursor does not hold a method invocation.
            return "PII exposure";
        }
    }
}
