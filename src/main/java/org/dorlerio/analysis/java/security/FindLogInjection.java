package org.dorlerio.analysis.java.security;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

/**
 * Finds log injection vulnerabilities where user-controlled input flows to a logging method without appropriate
 * sanitization to disallow newline characters.
 * 
 * <p>This recipe detects scenarios where untrusted data flows into logging methods, which could allow
 * an attacker to forge log entries by injecting newline characters or other control characters.
 * 
 * <p>Example vulnerable code:
 * <pre>{@code
 * String userInput = request.getParameter("username");
 * logger.info("User login: " + userInput);  // Vulnerable to log injection
 * }</pre>
 * 
 * <p>The recipe will detect when user input flows to logging sinks without passing through sanitizers like
 * {@code org.owasp.encoder.Encode.forLogMessage()}, {@code StringEscapeUtils.escapeJava()}, or similar
 * sanitization methods.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindLogInjection extends SimpleTaintTrackingRecipe {
    String displayName = "Find log injection vulnerabilities";

    String description = "Detects when user-controlled input flows into logging methods without sanitization, " +
               "which could allow attackers to forge log entries by injecting newline characters.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new LogInjectionSpec();
    }

    /**
     * Sources, sinks and removers all use the single type LOG_INJECTION. A flow is reported only
     * when it reaches a logging call without passing a remover first.
     */
    static class LogInjectionSpec implements TaintFlowSpec {
        // Common user-controlled input sources
        private final MethodMatcher[] sourceMethods = new MethodMatcher[]{
                // Servlet API inputs
                new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
                new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getRequestURI()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getCookies()"),
                
                // Environment and system inputs
                new MethodMatcher("java.lang.System getenv(String)"),
                new MethodMatcher("java.lang.System getProperty(String)"),
                
                // Input streams
                new MethodMatcher("java.io.BufferedReader readLine()"),
                new MethodMatcher("java.util.Scanner next*(..)")
        };

        // Common logging methods that should not receive unsanitized input
        private final MethodMatcher[] sinkMethods = new MethodMatcher[]{
                // SLF4J
                new MethodMatcher("org.slf4j.Logger trace(..)"),
                new MethodMatcher("org.slf4j.Logger debug(..)"),
                new MethodMatcher("org.slf4j.Logger info(..)"),
                new MethodMatcher("org.slf4j.Logger warn(..)"),
                new MethodMatcher("org.slf4j.Logger error(..)"),
                
                // Log4j
                new MethodMatcher("org.apache.logging.log4j.Logger trace(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger debug(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger info(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger warn(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger error(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger fatal(..)"),
                new MethodMatcher("org.apache.logging.log4j.Logger log(..)"),
                
                // Java Util Logging
                new MethodMatcher("java.util.logging.Logger log(..)"),
                new MethodMatcher("java.util.logging.Logger info(..)"),
                new MethodMatcher("java.util.logging.Logger warning(..)"),
                new MethodMatcher("java.util.logging.Logger severe(..)"),
                new MethodMatcher("java.util.logging.Logger fine(..)"),
                new MethodMatcher("java.util.logging.Logger finer(..)"),
                new MethodMatcher("java.util.logging.Logger finest(..)"),
                
                // Apache Commons Logging
                new MethodMatcher("org.apache.commons.logging.Log trace(..)"),
                new MethodMatcher("org.apache.commons.logging.Log debug(..)"),
                new MethodMatcher("org.apache.commons.logging.Log info(..)"),
                new MethodMatcher("org.apache.commons.logging.Log warn(..)"),
                new MethodMatcher("org.apache.commons.logging.Log error(..)"),
                new MethodMatcher("org.apache.commons.logging.Log fatal(..)")
        };

        // Methods that sanitize input and block taint
        private static final MethodMatcher[] BLOCKING_METHODS = new MethodMatcher[]{
                // OWASP Encoder
                new MethodMatcher("org.owasp.encoder.Encode forLogMessage(..)"),
                
                // Apache Commons Text
                new MethodMatcher("org.apache.commons.text.StringEscapeUtils escapeJava(..)"),
                
                // General sanitization patterns
                new MethodMatcher("* sanitize*(..)"),
                new MethodMatcher("* encode*(..)"),
                new MethodMatcher("* escape*(..)"),
                new MethodMatcher("* clean*(..)"),
                
                // String replacement methods
                new MethodMatcher("java.lang.String replaceAll(..)"),
                new MethodMatcher("java.lang.String replace(..)"),
                
                // Validation methods that reject invalid input
                new MethodMatcher("* isValid*(..)"),
                new MethodMatcher("* isSafe*(..)"),
                new MethodMatcher("* matches(..)")
        };

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Every source is tagged LOG_INJECTION, the exact type the flowingTypes checks below
            // require.
            return TaintFlowSpec.anyMatchedCall(cursor, sourceMethods, StandardTaintType.LOG_INJECTION);
        }

        /**
         * Returns LOG_INJECTION only when that type is flowing, the cursor holds a method call
         * with a resolved type, and the call matches a logging sink. If type attribution is
         * missing (methodType is null), nothing matches. Every other case yields the empty set.
         */
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext sinkContext, Set<? extends TaintType> flowingTypes) {
            // Only match if we're tracking log injection
            if (!flowingTypes.contains(StandardTaintType.LOG_INJECTION)) {
                return Collections.emptySet();
            }
            
            if (!(cursor.getValue() instanceof MethodCall)) {
                return Collections.emptySet();
            }
            
            // The instanceof check above guarantees this generic getValue() assignment holds a
            // MethodCall.
            MethodCall methodCall = cursor.getValue();
            JavaType.Method methodType = methodCall.getMethodType();
            if (methodType == null) {
                return Collections.emptySet();
            }
            
            // Check if this is a logging method
            for (MethodMatcher matcher : sinkMethods) {
                // The "(..)" matchers ignore parameter lists, so every overload of a listed name
                // is a sink. This includes format-string, varargs and JUL log(Level, ...) forms.
                if (matcher.matches(methodType)) {
                    // Any argument of a logging call counts as a sink
                    if (sinkContext.getArgumentIndex() >= 0) {
                        // Any argument position of a matching call counts, including the format
                        // string. A negative index is never reported.
                        return Collections.singleton(StandardTaintType.LOG_INJECTION);
                    }
                }
            }
            
            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // Removers match by name on any declaring type. Any method named sanitize*, encode*,
            // escape*, clean*, isValid*, isSafe* or matches clears LOG_INJECTION, as do
            // String.replace and String.replaceAll, whatever their arguments are. Adding a broad
            // pattern here stops findings wherever that name appears.
            return TaintFlowSpec.anyMatchedCall(cursor, BLOCKING_METHODS, StandardTaintType.LOG_INJECTION);
        }

        /**
         * Handles references such as logger::info, where taint reaches the logger through a
         * functional interface. There are no call-site arguments to inspect, so any matching
         * reference is a sink.
         */
        @Override
        public Set<? extends TaintType> matchMethodReferenceSink(JavaType.Method methodReference,
                                                               Set<? extends TaintType> flowingTypes) {
            // Only match if we're tracking log injection
            if (!flowingTypes.contains(StandardTaintType.LOG_INJECTION)) {
                return Collections.emptySet();
            }
            
            // Check if the method reference is one of our sink methods
            for (MethodMatcher matcher : sinkMethods) {
                if (matcher.matches(methodReference)) {
                    return Collections.singleton(StandardTaintType.LOG_INJECTION);
                }
            }
            
            return Collections.emptySet();
        }
    }
}
