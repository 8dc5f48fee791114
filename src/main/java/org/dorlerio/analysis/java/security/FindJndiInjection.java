/*
 * Marks untrusted input as JNDI_INJECTION taint and reports when that taint reaches the first
 * argument of a JNDI naming call, a Spring JndiTemplate lookup or a JMX connect. Taint starts from
 * servlet request reads, environment and system property reads, console and reader input, and
 * Spring controller parameters carrying request-binding annotations. The base recipe obtains the
 * spec through getTaintFlowSpec and consults its hooks in three ways: matchParameterSource for
 * declared parameters, matchSource for call sites, and matchSink with the taint types already
 * flowing. The spec overrides no taint-remover hook.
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

@Value
public class FindJndiInjection extends SimpleTaintTrackingRecipe {
    String displayName = "Find JNDI injection vulnerabilities";
    String description = "Detects when user-controlled input flows into JNDI lookup operations without proper validation, " +
                        "which could allow an attacker to connect to malicious naming/directory services (CWE-99).";
    
    /**
     * Collections.singleton gives an immutable one-element set, so callers cannot add tags to it.
     */
    Set<String> tags = Collections.singleton("CWE-99");

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        // A new spec is created on each call, which is harmless because the spec keeps no instance
        // state: its matcher tables are static final arrays.
        return new JndiInjectionSpec();
    }
    
    /**
     * Declared static so the spec holds no reference to the enclosing recipe and can be built on
     * its own.
     */
    static class JndiInjectionSpec implements TaintFlowSpec {
        
        // Sources: Points where untrusted data enters the application
        private static final MethodMatcher[] SOURCE_METHODS = {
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
            
            // Jakarta Servlet (newer package name)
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
            
            // System/Environment input
            new MethodMatcher("java.lang.System getenv(String)"),
            new MethodMatcher("java.lang.System getProperty(String)"),
            new MethodMatcher("java.util.Properties getProperty(String)"),
            
            // Console/Scanner input
            new MethodMatcher("java.io.Console readLine(..)"),
            new MethodMatcher("java.util.Scanner next*(..)"),
            new MethodMatcher("java.io.BufferedReader readLine()"),
        };
        
        // Annotations that mark method parameters as taint sources
        private static final AnnotationMatcher[] SOURCE_ANNOTATIONS = {
            new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestParam"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.PathVariable"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestHeader"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestBody"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestPart"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.MatrixVariable"),
            new AnnotationMatcher("@org.springframework.web.bind.annotation.CookieValue"),
        };
        
        // Sinks: JNDI lookup operations where injection can occur
        private static final MethodMatcher[] SINK_METHODS = {
            // Core JNDI lookup methods
            new MethodMatcher("javax.naming.Context lookup(String)"),
            new MethodMatcher("javax.naming.Context lookup(javax.naming.Name)"),
            new MethodMatcher("javax.naming.Context list(String)"),
            new MethodMatcher("javax.naming.Context listBindings(String)"),
            new MethodMatcher("javax.naming.Context lookupLink(String)"),
            new MethodMatcher("javax.naming.Context rename(String, String)"),
            
            // InitialContext methods
            new MethodMatcher("javax.naming.InitialContext doLookup(String)"),
            
            // Spring JNDI
            new MethodMatcher("org.springframework.jndi.JndiTemplate lookup(String)"),
            new MethodMatcher("org.springframework.jndi.JndiTemplate lookup(String, Class)"),
            
            // JMX connection
            new MethodMatcher("javax.management.remote.JMXConnectorFactory connect(javax.management.remote.JMXServiceURL, ..)"),
        };
        
        @Override
        public Set<? extends TaintType> matchParameterSource(J.VariableDeclarations parameter) {
            // Seeds taint on declarations rather than calls: a parameter such as @RequestParam
            // String name is tainted from method entry, even though no source call appears in the
            // body.
            return TaintFlowSpec.anyMatchedAnnotation(parameter, SOURCE_ANNOTATIONS, StandardTaintType.JNDI_INJECTION);
        }
        
        @Override 
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Call-site sources use the SOURCE_METHODS patterns, where "next*(..)" on Scanner
            // covers next(), nextLine(), nextInt() and the other next-prefixed readers.
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCE_METHODS, StandardTaintType.JNDI_INJECTION);
        }
        
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Only flag if JNDI_INJECTION taint type is present
            if (!flowingTypes.contains(StandardTaintType.JNDI_INJECTION)) {
                // Taint of any other type, such as LDAP_INJECTION, never yields a JNDI sink here,
                // even when it reaches a lookup call.
                return Collections.emptySet();
            }
            
            // Check if this is a JNDI lookup method
            if (context.isArgumentIndex(0)) { // First argument is the name/URL to lookup
                // Only argument 0 is checked against the sink table.
                // ctx.lookup(req.getParameter("n")) is reported, but ctx.rename("a", tainted) is
                // not, because there the tainted value sits at index 1. For
                // JMXConnectorFactory.connect, the checked argument is the JMXServiceURL.
                return TaintFlowSpec.anyMatchedCall(cursor, SINK_METHODS, StandardTaintType.JNDI_INJECTION);
            }
            
            // Taint at a later argument position, or outside an argument, produces no sink.
            return Collections.emptySet();
        }
    }
}
