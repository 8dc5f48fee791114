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
import org.dorlerio.java.AnnotationMatcher;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;

/**
 * Finds process control injection vulnerabilities (CWE-114) where user-controlled input flows into native library loading methods
 * without sufficient validation.
 * 
 * <p><b>Process Control Injection (CWE-114)</b> occurs when an application uses externally-influenced input
 * to construct a path to a library or to the name of a library to be loaded, without verifying that the file
 * name refers to the intended type of resource. This can allow an attacker to load arbitrary native code,
 * typically leading to arbitrary code execution with the privileges of the hosting application process.
 * 
 * <p>Example vulnerable code:
 * <pre>{@code
 * @PostMapping("/loadLibrary")
 * public String loadNativeLibrary(@RequestParam String libName) {
 *     System.loadLibrary(libName);  // Vulnerable to CWE-114
 *     return "Library loaded";
 * }
 * }</pre>
 * 
 * <p>The recipe detects when user-controlled input flows into native library loading sinks like
 * {@code System.loadLibrary()} or {@code System.load()} without appropriate validation.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindProcessControlInjection extends SimpleTaintTrackingRecipe {

    String displayName = "Find process control vulnerabilities";

    String description = "Detects when user-controlled input flows into native library loading methods without proper validation, " +
               "which could allow an attacker to load arbitrary native code (CWE-114).";

    /**
     * This tag is the CWE identifier the class documentation names for this finding.
     */
    Set<String> tags = Collections.singleton("CWE-114");

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new ProcessControlSpec();
    }

    /**
     * Specification for process control injection detection.
     */
    static class ProcessControlSpec implements TaintFlowSpec {

        /**
         * Besides request data, getParameterMap, Properties.getProperty, console and Scanner input
         * also count as sources. Any value they return can become a library name.
         */
        private static final MethodMatcher[] SOURCE_METHODS = new MethodMatcher[]{
                // Servlet request methods
                new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
                new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
                new MethodMatcher("javax.servlet.ServletRequest getParameterMap()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getHeaders(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getCookies()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getRequestURI()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getRequestURL()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getPathInfo()"),

                // Jakarta EE equivalents
                new MethodMatcher("jakarta.servlet.ServletRequest getParameter(String)"),
                new MethodMatcher("jakarta.servlet.ServletRequest getParameterValues(String)"),
                new MethodMatcher("jakarta.servlet.ServletRequest getParameterMap()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeader(String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeaders(String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getCookies()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getQueryString()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getRequestURI()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getRequestURL()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getPathInfo()"),

                // Environment and system properties that could be user-controlled
                new MethodMatcher("java.lang.System getenv(String)"),
                new MethodMatcher("java.lang.System getProperty(String)"),

                // Properties and configuration
                new MethodMatcher("java.util.Properties getProperty(String)"),

                // Input streams and readers
                new MethodMatcher("java.io.Console readLine(..)"),
                new MethodMatcher("java.util.Scanner next*(..)"),
                new MethodMatcher("java.io.BufferedReader readLine()")
        };

        // Spring Web annotation sources
        private static final AnnotationMatcher[] SOURCE_ANNOTATIONS = {
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestParam"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.PathVariable"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestHeader"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestBody"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestPart"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.MatrixVariable"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.CookieValue")
        };

        /**
         * Both the System and Runtime forms are listed, because each exposes load and loadLibrary
         * separately.
         */
        private static final MethodMatcher[] SINK_METHODS = new MethodMatcher[]{
                // Native library loading methods - these are the primary vulnerable sinks for CWE-114
                new MethodMatcher("java.lang.System loadLibrary(String)"),
                new MethodMatcher("java.lang.System load(String)"),
                new MethodMatcher("java.lang.Runtime load(String)"),
                new MethodMatcher("java.lang.Runtime loadLibrary(String)")
        };

        /**
         * Detect parameters annotated with Spring Web annotations as tainted sources.
         */
        @Override
        public Set<? extends TaintType> matchParameterSource(J.VariableDeclarations parameter) {
            // Handler parameters carrying a Spring Web binding annotation are tainted at their
            // declaration. This lets flows start from the parameter with no source call in the
            // method body.
            return TaintFlowSpec.anyMatchedAnnotation(parameter, SOURCE_ANNOTATIONS, StandardTaintType.PROCESS_CONTROL);
        }

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCE_METHODS, StandardTaintType.PROCESS_CONTROL);
        }

        /**
         * Reports PROCESS_CONTROL only when that type is flowing, the tainted value is argument 0,
         * and the call matches SINK_METHODS. Every other case yields the empty set.
         */
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Only match if we're tracking process control injection
            if (!flowingTypes.contains(StandardTaintType.PROCESS_CONTROL)) {
                return Collections.emptySet();
            }

            // Check for library loading sinks with tainted arguments
            if (context.isArgumentIndex(0)) {
                // Every sink takes a single String, so index 0 is the library name or path itself.
                return TaintFlowSpec.anyMatchedCall(cursor, SINK_METHODS, StandardTaintType.PROCESS_CONTROL);
            }

            return Collections.emptySet();
        }

    }
}
