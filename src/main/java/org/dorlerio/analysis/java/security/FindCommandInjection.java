/*
 * Reports command injection flows, where values from servlet request getters, environment lookups,
 * system properties or console and reader input reach Runtime.exec or ProcessBuilder construction,
 * command() or start(). getTaintFlowSpec supplies a new CommandInjectionSpec, and its sources,
 * sinks and removers all use the single COMMAND_INJECTION taint type. Sink matching shares one
 * sinkMethods list between matchSink, which adds an argument-position rule for calls, and
 * matchMethodReferenceSink, which has no position rule. Calls named like shell escapers or
 * validators, or any matches(..), clear the taint.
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
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

/**
 * Detects command injection vulnerabilities.
 * This recipe identifies when user-controlled input flows into
 * system command execution methods without proper sanitization.
 */
@Value
public class FindCommandInjection extends SimpleTaintTrackingRecipe {
    String displayName = "Find command injection vulnerabilities";
    String description = "Detects when user-controlled input flows into system command execution methods " +
                         "like Runtime.exec() or ProcessBuilder, which could allow attackers to execute arbitrary commands.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        // Each call builds a spec with newly created matcher arrays, since sourceMethods and
        // sinkMethods are instance fields.
        return new CommandInjectionSpec();
    }

    /**
     * Taint flow specification for command injection vulnerabilities.
     * Identifies sources of user input and sinks where commands are executed.
     */
    static class CommandInjectionSpec implements TaintFlowSpec {

        /**
         * Only javax.servlet request getters are listed, so jakarta.servlet requests do not start
         * a flow for this spec.
         */
        private final MethodMatcher[] sourceMethods = {
            // Servlet API
            new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
            new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
            new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
            new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),

            // Environment variables
            new MethodMatcher("java.lang.System getenv(String)"),
            new MethodMatcher("java.lang.System getProperty(String)"),

            // Console input
            new MethodMatcher("java.io.Console readLine(..)"),
            new MethodMatcher("java.util.Scanner next*(..)"),
            new MethodMatcher("java.io.BufferedReader readLine()")
        };

        /**
         * Shared by matchSink and matchMethodReferenceSink; <constructor>(..) matches a
         * ProcessBuilder constructor whatever its arguments.
         */
        private final MethodMatcher[] sinkMethods = {
            // Runtime execution
            new MethodMatcher("java.lang.Runtime exec(..)"),

            // Process building
            new MethodMatcher("java.lang.ProcessBuilder <constructor>(..)"),
            new MethodMatcher("java.lang.ProcessBuilder command(..)"),
            new MethodMatcher("java.lang.ProcessBuilder start()"),
            new MethodMatcher("java.lang.Process exec(..)")
        };

        /**
         * The leading * accepts any declaring type, so for example input.matches(regex) on a
         * String, or a project's own isValidHost(..), clears COMMAND_INJECTION taint.
         */
        private static final MethodMatcher[] BLOCKING_METHODS = {
                // User-defined sanitizers — conventional names.
                new MethodMatcher("* escapeShell*(..)"),
                new MethodMatcher("* sanitizeCommand(..)"),
                new MethodMatcher("* validateCommand(..)"),
                // Well-known external sanitizers:
                //   commons-text
                new MethodMatcher("org.apache.commons.text.StringEscapeUtils escapeXSI(..)"),
                //   Guava
                new MethodMatcher("com.google.common.escape.Escaper escape(..)"),
                // Validation surfaces — any boolean check that the value is "safe" suffices.
                new MethodMatcher("* isValid*(..)"),
                new MethodMatcher("* isSafe*(..)"),
                new MethodMatcher("* matches(..)")
        };

        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Only call results are sources here; this spec declares no parameter-annotation
            // source.
            return TaintFlowSpec.anyMatchedCall(cursor, sourceMethods, StandardTaintType.COMMAND_INJECTION);
        }

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext sinkContext, Set<? extends TaintType> flowingTypes) {
            // Flows of other taint types never reach the sink checks below.
            if (!flowingTypes.contains(StandardTaintType.COMMAND_INJECTION)) {
                return Collections.emptySet();
            }
            // Constructor calls also take this MethodCall path, as the isConstructor test below
            // expects.
            if (cursor.getValue() instanceof MethodCall) {
                MethodCall methodCall = cursor.getValue();
                JavaType.Method methodType = methodCall.getMethodType();
                // Without an attributed type no matcher can run, so the call is not a sink.
                if (methodType != null) {
                    for (MethodMatcher matcher : sinkMethods) {
                        // Example: new ProcessBuilder("sh", "-c", cmd) with cmd tainted is
                        // argument 2 and passes the constructor clause. runtime.exec(cmdArray,
                        // envp) with only envp tainted is argument 1, which none of the three
                        // clauses accepts, so it is not reported.
                        if (matcher.matches(methodType)) {
                            // Check specifically for command arguments - most sinks parameter 0,
                            // but ProcessBuilder.command() can accept varargs
                            if (sinkContext.isArgumentIndex(0) ||
                                ("command".equals(methodType.getName()) && sinkContext.getArgumentIndex() >= 0) ||
                                (methodType.isConstructor() && methodType.getDeclaringType().toString().contains("ProcessBuilder") && sinkContext.getArgumentIndex() >= 0)) {
                                // The first matcher whose argument position is accepted settles
                                // the result; a matched sink with a rejected position lets the
                                // loop try the remaining patterns.
                                return Collections.singleton(StandardTaintType.COMMAND_INJECTION);
                            }
                        }
                    }
                }
            }
            // Also the result for trees that are not calls and for calls with no sink match.
            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // No argument position is involved: any call to a BLOCKING_METHODS entry is handed to
            // the shared helper with COMMAND_INJECTION.
            return TaintFlowSpec.anyMatchedCall(cursor, BLOCKING_METHODS, StandardTaintType.COMMAND_INJECTION);
        }

        /**
         * Handle method references like {@code this::exec} or {@code processBuilder::start}.
         * When a method reference matches a sink method, any tainted flow to it is a vulnerability.
         */
        @Override
        public Set<? extends TaintType> matchMethodReferenceSink(JavaType.Method methodReference, Set<? extends TaintType> flowingTypes) {
            // This is the same type gate that matchSink uses.
            if (!flowingTypes.contains(StandardTaintType.COMMAND_INJECTION)) {
                return Collections.emptySet();
            }
            // Unlike matchSink there is no argument check, so a reference such as
            // processBuilder::start counts as a sink as soon as tainted data flows to it.
            for (MethodMatcher matcher : sinkMethods) {
                if (matcher.matches(methodReference)) {
                    return Collections.singleton(StandardTaintType.COMMAND_INJECTION);
                }
            }
            return Collections.emptySet();
        }
    }
}
