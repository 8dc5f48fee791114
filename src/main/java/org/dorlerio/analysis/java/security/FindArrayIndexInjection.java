/*
 * Flags CWE-129 flows, where values from servlet requests, environment or system properties,
 * console or reader input, or Spring-bound parameters reach an array subscript or an index
 * argument of a List method, System.arraycopy or Arrays.copyOfRange. getTaintFlowSpec supplies an
 * ArrayIndexInjectionSpec whose match methods sort calls and parameters into sources, sinks and
 * removers. Every one of them uses the single ARRAY_INDEX taint type, and matchSink ignores flows
 * that do not carry it. Clamping through Math.min, max or clamp and the Objects.checkIndex family
 * are registered as taint removers.
 */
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
import org.dorlerio.java.AnnotationMatcher;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;

/**
 * Detects improper validation of array indices (CWE-129).
 * <p>
 * Finds places where user input flows into array or collection indices without proper validation,
 * which could lead to out-of-bounds exceptions or other vulnerabilities.
 */
@Value
public class FindArrayIndexInjection extends SimpleTaintTrackingRecipe {
    String displayName = "Find improper validation of array index";

    String description = "Detects when user-controlled input flows into array or collection index expressions without proper " +
            "bounds validation, which could allow out-of-bounds access or denial of service (CWE-129).";

    /**
     * The single tag carries the CWE number; Collections.singleton returns an immutable set.
     */
    Set<String> tags = Collections.singleton("CWE-129");

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        // A new spec is built on each call; it holds only static matcher arrays, so instances
        // carry no state of their own.
        return new ArrayIndexInjectionSpec();
    }

    /**
     * Taint flow specification for improper array index validation (CWE-129).
     * <p>
     * Tracks data flows from untrusted input sources to array access expressions
     * without proper bounds checking.
     */
    static class ArrayIndexInjectionSpec implements TaintFlowSpec {
        /**
         * Method calls whose results count as ARRAY_INDEX taint. The values need not be ints:
         * results of getParameterMap, getCookies and getHeaders are sources too, and the pattern
         * next*(..) covers each Scanner method whose name begins with next, such as nextInt and
         * nextLine.
         */
        private static final MethodMatcher[] SOURCE_METHODS = {
                // Servlet API sources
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

                // Jakarta Servlet sources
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

                // Input sources
                new MethodMatcher("java.lang.System getenv(String)"),
                new MethodMatcher("java.lang.System getProperty(String)"),
                new MethodMatcher("java.util.Properties getProperty(String)"),
                new MethodMatcher("java.io.Console readLine(..)"),
                new MethodMatcher("java.util.Scanner next*(..)"),
                new MethodMatcher("java.io.BufferedReader readLine()")
        };

        /**
         * Spring binding annotations; a method parameter that carries any of them becomes a source
         * through matchParameterSource.
         */
        private static final AnnotationMatcher[] SOURCE_ANNOTATIONS = {
                // Spring annotations
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestParam"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.PathVariable"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestHeader"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestBody"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestPart"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.MatrixVariable"),
                new AnnotationMatcher("@org.springframework.web.bind.annotation.CookieValue")
        };

        /**
         * Calls handed to matchTaintRemovers. The (..) patterns accept any argument list, so int
         * and long overloads of Math.min and Math.max both match.
         */
        private static final MethodMatcher[] BLOCKING_METHODS = {
                // Bounds-clamping operations.
                new MethodMatcher("java.lang.Math min(..)"),
                new MethodMatcher("java.lang.Math max(..)"),
                new MethodMatcher("java.lang.Math clamp(..)"),

                // Standard library bounds-check helpers.
                new MethodMatcher("java.util.Objects checkIndex(..)"),
                new MethodMatcher("java.util.Objects checkFromToIndex(..)"),
                new MethodMatcher("java.util.Objects checkFromIndexSize(..)")
        };

        @Override
        public Set<? extends TaintType> comparisonGuardedTypes() {
            // ARRAY_INDEX is the only type this spec declares comparison-guarded.
            return Collections.singleton(StandardTaintType.ARRAY_INDEX);
        }

        @Override
        public Set<? extends TaintType> matchParameterSource(J.VariableDeclarations parameter) {
            // A parameter declaration annotated with any SOURCE_ANNOTATIONS entry is passed to the
            // shared helper together with ARRAY_INDEX.
            return TaintFlowSpec.anyMatchedAnnotation(parameter, SOURCE_ANNOTATIONS, StandardTaintType.ARRAY_INDEX);
        }

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Method-call sources are passed to the shared helper in the same way, with
            // SOURCE_METHODS and ARRAY_INDEX.
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCE_METHODS, StandardTaintType.ARRAY_INDEX);
        }

        /**
         * Collection methods whose first argument is an index (subList's second is one too).
         */
        private static final MethodMatcher[] COLLECTION_INDEX_SINKS = {
                new MethodMatcher("java.util.List get(int)"),
                new MethodMatcher("java.util.List set(int, ..)"),
                new MethodMatcher("java.util.List remove(int)"),
                new MethodMatcher("java.util.List add(int, ..)"),
                new MethodMatcher("java.util.List subList(int, int)")
        };

        /**
         * The parameter list pins the five-argument form; positions 1, 3 and 4 are the ones
         * matchSink treats as indices, while 0 and 2 hold the arrays.
         */
        private static final MethodMatcher SYSTEM_ARRAYCOPY =
                new MethodMatcher("java.lang.System arraycopy(Object, int, Object, int, int)");

        /**
         * The leading .. accepts whatever comes before the two trailing ints, which are the from
         * and to bounds.
         */
        private static final MethodMatcher ARRAYS_COPY_OF_RANGE =
                new MethodMatcher("java.util.Arrays copyOfRange(.., int, int)");

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // A flow without ARRAY_INDEX is never a sink here, whatever it reaches, so other taint
            // types cannot produce CWE-129 findings.
            if (!flowingTypes.contains(StandardTaintType.ARRAY_INDEX)) {
                return Collections.emptySet();
            }
            // Direct array index access. Fire regardless of which dimension is tainted.
            if (context instanceof SinkContext.ArrayIndex) {
                // An ArrayIndex context needs no method lookup, which is why this test comes
                // before the MethodInvocation check below.
                return Collections.singleton(StandardTaintType.ARRAY_INDEX);
            }
            // Method-call sinks. Only check the index arguments of these methods, not every argument.
            if (!(cursor.getValue() instanceof J.MethodInvocation)) {
                // Any other tree that is not a subscript cannot be a sink for this spec.
                return Collections.emptySet();
            }
            // The generic getValue() needs no cast; the instanceof test above ensures the value is
            // a J.MethodInvocation.
            J.MethodInvocation method = cursor.getValue();
            if (method.getMethodType() == null) {
                // With no attributed method type, none of the matchers below can be checked, so an
                // untyped call is reported as no sink.
                return Collections.emptySet();
            }
            // Collection.get/set/remove/add/subList — first argument is the index; subList's
            // second argument, the end index, is one too.
            if (context.isArgumentIndex(0) || context.isArgumentIndex(1) && "subList".equals(method.getSimpleName())) {
                // Example: for list.subList(0, n) with n tainted, n is argument 1, the name test
                // passes, and this loop reaches subList(int, int) and reports. For list.add(i, x)
                // with only x tainted, argument 1 fails the name test, so the element is not
                // treated as an index.
                for (MethodMatcher matcher : COLLECTION_INDEX_SINKS) {
                    // The loop still checks the declaring type, so a tainted first argument to a
                    // call such as Map.get matches no pattern and falls through to the arraycopy
                    // and copyOfRange checks.
                    if (matcher.matches(method.getMethodType())) {
                        return Collections.singleton(StandardTaintType.ARRAY_INDEX);
                    }
                }
            }
            // System.arraycopy(src, srcPos, dest, destPos, length) — arg 1 (srcPos), arg 3 (destPos) or arg 4 (length).
            if (SYSTEM_ARRAYCOPY.matches(method.getMethodType()) &&
                (context.isArgumentIndex(1) || context.isArgumentIndex(3) || context.isArgumentIndex(4))) {
                // Example: System.arraycopy(src, 0, dst, 0, n) with n tainted is argument 4 and
                // reports, while a tainted src array at argument 0 does not.
                return Collections.singleton(StandardTaintType.ARRAY_INDEX);
            }
            // Arrays.copyOfRange(original, from, to)
            if (ARRAYS_COPY_OF_RANGE.matches(method.getMethodType()) &&
                (context.isArgumentIndex(1) || context.isArgumentIndex(2))) {
                // Argument 0, the source array, is excluded, so only a tainted from or to bound is
                // reported.
                return Collections.singleton(StandardTaintType.ARRAY_INDEX);
            }
            // Reached by calls that match no sink pattern and by tainted arguments outside the
            // index positions.
            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // No argument position is involved: any call to a BLOCKING_METHODS entry is handed to
            // the shared helper with ARRAY_INDEX.
            return TaintFlowSpec.anyMatchedCall(cursor, BLOCKING_METHODS, StandardTaintType.ARRAY_INDEX);
        }
    }
}
