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
 * Finds potential path traversal vulnerabilities where user-controlled input flows into file system operations.
 * 
 * <p>This recipe detects when user-controlled input (such as HTTP request parameters) flows into file system
 * operations without proper validation, which could allow attackers to access files outside of the intended directory.
 * 
 * <p>Example vulnerable code:
 * <pre>{@code
 * String filename = request.getParameter("file");
 * File file = new File("/uploads/" + filename);  // Vulnerable to path traversal
 * }</pre>
 * 
 * <p>The recipe will detect when user input flows to file operations like {@code new File()}, 
 * {@code FileInputStream}, {@code Files.readAllBytes()}, etc. without passing through validation methods.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindPathTraversal extends SimpleTaintTrackingRecipe {
    String displayName = "Find path traversal vulnerabilities";

    String description = "Detects potential path traversal vulnerabilities where user input flows to file system " +
               "operations without proper validation.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        // The spec holds only static matcher arrays, so a fresh instance per call behaves
        // identically.
        return new PathTraversalSpec();
    }

    /**
     * Specification for path traversal vulnerability detection
     */
    static class PathTraversalSpec implements TaintFlowSpec {
        // Common user-controlled input sources
        private static final MethodMatcher[] SOURCES = new MethodMatcher[]{
                // Servlet request methods
                new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
                new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getHeaders(String)"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getRequestURI()"),
                new MethodMatcher("javax.servlet.http.HttpServletRequest getPathInfo()"),
                
                // Jakarta EE equivalents
                new MethodMatcher("jakarta.servlet.ServletRequest getParameter(String)"),
                new MethodMatcher("jakarta.servlet.ServletRequest getParameterValues(String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeader(String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeaders(String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getQueryString()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getRequestURI()"),
                new MethodMatcher("jakarta.servlet.http.HttpServletRequest getPathInfo()")
        };

        // File system operation sinks
        private static final MethodMatcher[] SINKS = new MethodMatcher[]{
                // File object creation
                new MethodMatcher("java.io.File <constructor>(String)"),
                new MethodMatcher("java.io.FileInputStream <constructor>(String)"),
                new MethodMatcher("java.io.FileInputStream <constructor>(java.io.File)"),
                new MethodMatcher("java.io.FileOutputStream <constructor>(String)"),
                new MethodMatcher("java.io.FileOutputStream <constructor>(java.io.File)"),
                new MethodMatcher("java.io.FileReader <constructor>(String)"),
                new MethodMatcher("java.io.FileReader <constructor>(java.io.File)"),
                new MethodMatcher("java.io.FileWriter <constructor>(String)"),
                new MethodMatcher("java.io.FileWriter <constructor>(java.io.File)"),
                
                // NIO Files operations
                new MethodMatcher("java.nio.file.Paths get(String, ..)"),
                new MethodMatcher("java.nio.file.Path of(String, ..)"),
                new MethodMatcher("java.nio.file.Path resolve(String)"),
                
                // Stream-based file operations
                new MethodMatcher("java.nio.file.Files readAllBytes(java.nio.file.Path)"),
                new MethodMatcher("java.nio.file.Files readAllLines(java.nio.file.Path, ..)"),
                new MethodMatcher("java.nio.file.Files write(java.nio.file.Path, ..)"),
                new MethodMatcher("java.nio.file.Files delete(java.nio.file.Path)"),
                new MethodMatcher("java.nio.file.Files deleteIfExists(java.nio.file.Path)"),
                new MethodMatcher("java.nio.file.Files copy(java.nio.file.Path, ..)"),
                new MethodMatcher("java.nio.file.Files move(java.nio.file.Path, ..)")
        };

        // Methods that sanitize/validate paths and block taint
        private static final MethodMatcher[] TAINT_REMOVERS = new MethodMatcher[]{
                // Path normalization and validation
                new MethodMatcher("java.nio.file.Path normalize()"),
                new MethodMatcher("java.nio.file.Path toRealPath(..)"),
                new MethodMatcher("java.io.File getCanonical*()"),
                
                // Common validation patterns
                new MethodMatcher("* isValid(..)"),
                new MethodMatcher("* validatePath(..)"),
                new MethodMatcher("* checkPath(..)"),
                new MethodMatcher("* isAllowedPath(..)"),
                new MethodMatcher("* isSafePath(..)")
        };

        /**
         * Sources cover both the javax and jakarta servlet namespaces, so either API is tracked.
         */
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCES, StandardTaintType.PATH_TRAVERSAL);
        }

        /**
         * Returns PATH_TRAVERSAL only when that type is flowing, the cursor holds a method call
         * with a resolved type, the call matches SINKS, and the tainted value sits in the position
         * the name-based rule below allows. A null methodType yields the empty set.
         */
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Only match if we're tracking path traversal
            if (!flowingTypes.contains(StandardTaintType.PATH_TRAVERSAL)) {
                return Collections.emptySet();
            }
            
            if (!(cursor.getValue() instanceof MethodCall)) {
                return Collections.emptySet();
            }
            
            MethodCall methodCall = cursor.getValue();
            JavaType.Method methodType = methodCall.getMethodType();
            if (methodType == null) {
                return Collections.emptySet();
            }
            
            // Check if this is a sink method for the specific argument position
            for (MethodMatcher matcher : SINKS) {
                // The argument rule depends on the method name, not on which SINKS entry matched.
                // A new sink whose name fits neither branch below is matched but never reported.
                if (matcher.matches(methodType)) {
                    // For constructors and methods, we need to check specific arguments
                    String methodName = methodType.getName();
                    
                    // File constructors and NIO operations take path as first argument
                    if ("<constructor>".equals(methodName) || 
                        methodName.startsWith("read") || 
                        methodName.startsWith("write") || 
                        methodName.startsWith("delete") ||
                        "copy".equals(methodName) ||
                        "move".equals(methodName) ||
                        "resolve".equals(methodName)) {
                        
                        // Constructors and read*, write*, delete*, copy, move and resolve report
                        // only argument 0. For example, in Files.write(path, bytes) tainted bytes
                        // are not a finding, but a tainted path is. readAllBytes and readAllLines
                        // reach here through the "read" prefix.
                        if (context.isArgumentIndex(0)) {
                            return Collections.singleton(StandardTaintType.PATH_TRAVERSAL);
                        }
                    }
                    // Paths.get and Path.of take path as first (or subsequent) arguments
                    else if ("get".equals(methodName) || "of".equals(methodName)) {
                        // Paths.get and Path.of join every argument into the path, so any
                        // parameter position counts. For example, Paths.get("/uploads", name) is
                        // reported when name is tainted.
                        if (context.isParameter()) {
                            return Collections.singleton(StandardTaintType.PATH_TRAVERSAL);
                        }
                    }
                }
            }
            
            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // Normalizing or canonicalizing a path, or passing it through any method named
            // isValid, validatePath, checkPath, isAllowedPath or isSafePath on any type, clears
            // PATH_TRAVERSAL.
            return TaintFlowSpec.anyMatchedCall(cursor, TAINT_REMOVERS, StandardTaintType.PATH_TRAVERSAL);
        }

        /**
         * Method references skip the argument-position rule in matchSink. Any reference matching a
         * SINKS entry is reported when PATH_TRAVERSAL is flowing.
         */
        @Override
        public Set<? extends TaintType> matchMethodReferenceSink(JavaType.Method methodReference,
                                                               Set<? extends TaintType> flowingTypes) {
            // Only match if we're tracking path traversal
            if (!flowingTypes.contains(StandardTaintType.PATH_TRAVERSAL)) {
                return Collections.emptySet();
            }
            
            // Check if the method reference is one of our sink methods
            for (MethodMatcher matcher : SINKS) {
                if (matcher.matches(methodReference)) {
                    return Collections.singleton(StandardTaintType.PATH_TRAVERSAL);
                }
            }
            
            return Collections.emptySet();
        }
    }
}
