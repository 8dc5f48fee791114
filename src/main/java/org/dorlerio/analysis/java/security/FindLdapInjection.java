/*
 * Tracks LDAP_INJECTION taint from servlet request reads, system properties, environment variables
 * and console or scanner input to LDAP operations: directory search overloads,
 * SearchControls.setReturningAttributes, Spring LdapTemplate search and authenticate, and
 * BasicAttribute(s) constructors. matchSink does more than match a signature: it picks a rule by
 * method name and then checks the argument position and declared parameter type, so only the
 * filter-like part of a search is reported. Calls to known encoders, Spring query-builder steps
 * and methods named like LDAP escapers or validators are reported through matchTaintRemovers,
 * which the base recipe uses to stop LDAP_INJECTION taint from flowing past them.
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

@Value
public class FindLdapInjection extends SimpleTaintTrackingRecipe {
    
    String displayName = "Find LDAP injection vulnerabilities";
    
    String description = "Finds LDAP injection vulnerabilities by tracking tainted data flow from user input to LDAP queries.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        // A fresh instance is returned each time, which is harmless because the spec keeps all of
        // its state in static final matcher arrays.
        return new LdapInjectionSpec();
    }
    
    /**
     * Static nested, so it holds no reference to the recipe instance.
     */
    static class LdapInjectionSpec implements TaintFlowSpec {
        
        // Sources of tainted data
        private static final MethodMatcher[] SOURCES = new MethodMatcher[] {
            // Standard servlet API
            new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
            new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
            new MethodMatcher("javax.servlet.ServletRequest getParameterMap()"),
            new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
            new MethodMatcher("javax.servlet.http.HttpServletRequest getHeaders(String)"),
            new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),
            
            // Jakarta EE (newer servlet API)
            new MethodMatcher("jakarta.servlet.ServletRequest getParameter(String)"),
            new MethodMatcher("jakarta.servlet.ServletRequest getParameterValues(String)"),
            new MethodMatcher("jakarta.servlet.ServletRequest getParameterMap()"),
            new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeader(String)"),
            new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeaders(String)"),
            new MethodMatcher("jakarta.servlet.http.HttpServletRequest getQueryString()"),
            
            // System properties and environment
            new MethodMatcher("java.lang.System getProperty(String)"),
            new MethodMatcher("java.lang.System getenv(String)"),
            new MethodMatcher("java.lang.System getenv()"),
            
            // Console input
            new MethodMatcher("java.io.Console readLine()"),
            new MethodMatcher("java.io.Console readLine(String, Object[])"),
            new MethodMatcher("java.util.Scanner next()"),
            new MethodMatcher("java.util.Scanner nextLine()")
        };
        
        // LDAP injection sinks (vulnerable operations)
        private static final MethodMatcher[] SINKS = new MethodMatcher[] {
            // JNDI DirContext search methods (2-3 parameter versions)
            new MethodMatcher("javax.naming.directory.InitialDirContext search(String, String, javax.naming.directory.SearchControls)"),
            new MethodMatcher("javax.naming.directory.InitialDirContext search(javax.naming.Name, String, javax.naming.directory.SearchControls)"),
            new MethodMatcher("javax.naming.directory.InitialDirContext search(String, javax.naming.directory.Attributes)"),
            new MethodMatcher("javax.naming.directory.InitialDirContext search(javax.naming.Name, javax.naming.directory.Attributes)"),
            
            // DirContext interface methods  
            new MethodMatcher("javax.naming.directory.DirContext search(String, String, javax.naming.directory.SearchControls)"),
            new MethodMatcher("javax.naming.directory.DirContext search(javax.naming.Name, String, javax.naming.directory.SearchControls)"),
            new MethodMatcher("javax.naming.directory.DirContext search(String, javax.naming.directory.Attributes)"),
            new MethodMatcher("javax.naming.directory.DirContext search(javax.naming.Name, javax.naming.directory.Attributes)"),
            
            // InitialLdapContext methods
            new MethodMatcher("javax.naming.ldap.InitialLdapContext search(String, String, javax.naming.directory.SearchControls)"),
            new MethodMatcher("javax.naming.ldap.InitialLdapContext search(javax.naming.Name, String, javax.naming.directory.SearchControls)"),
            
            // SearchControls (dangerous with user-controlled input)
            new MethodMatcher("javax.naming.directory.SearchControls setReturningAttributes(String[])"),
            
            // Spring LDAP template methods
            new MethodMatcher("org.springframework.ldap.core.LdapTemplate search(String, String, ..)"),
            new MethodMatcher("org.springframework.ldap.core.LdapTemplate search(javax.naming.Name, String, ..)"),
            new MethodMatcher("org.springframework.ldap.core.LdapTemplate search(org.springframework.ldap.query.LdapQuery, ..)"),
            new MethodMatcher("org.springframework.ldap.core.LdapTemplate authenticate(..)"),
            
            // LDAP attribute manipulation
            new MethodMatcher("javax.naming.directory.BasicAttribute <constructor>(..)"),
            new MethodMatcher("javax.naming.directory.BasicAttributes <constructor>(..)")
        };
        
        // LDAP sanitization methods
        private static final MethodMatcher[] BLOCKING_METHODS = new MethodMatcher[] {
            // Spring LDAP encoding
            new MethodMatcher("org.springframework.ldap.support.LdapEncoder encode*(..)"),
            new MethodMatcher("org.springframework.ldap.support.LdapEncoder filterEncode(..)"),
            new MethodMatcher("org.springframework.ldap.support.LdapEncoder nameEncode(..)"),
            // Spring LDAP query builder steps that encode the values they are given
            new MethodMatcher("org.springframework.ldap.query.ConditionCriteria *(..)"),
            new MethodMatcher("org.springframework.ldap.query.LdapQueryBuilder filter(String, Object[])"),
            
            // Apache Directory API and UnboundID SDK
            new MethodMatcher("org.apache.directory.api.ldap.model.filter.FilterEncoder encode*(..)"),
            new MethodMatcher("com.unboundid.ldap.sdk.Filter encodeValue(..)"),
            
            // Generic escaping methods
            new MethodMatcher("* escapeLdap*(..)"),
            new MethodMatcher("* sanitizeLdap*(..)"),
            new MethodMatcher("* encodeLdapFilter(..)"),
            new MethodMatcher("* ldapEscape(..)"),
            
            // Validation methods
            new MethodMatcher("* isValidLdapFilter(..)"),
            new MethodMatcher("* validateLdapInput(..)"),
            new MethodMatcher("* checkLdapSafety(..)"),
            new MethodMatcher("* isLdapSafe(..)")
        };
        
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // Unlike the JNDI spec, the Scanner and Console entries are exact signatures:
            // Scanner.nextInt() is not a source here, while both Console.readLine() overloads are.
            return TaintFlowSpec.anyMatchedCall(cursor, SOURCES, StandardTaintType.LDAP_INJECTION);
        }
        
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, 
                                                Set<? extends TaintType> flowingTypes) {
            // Other taint types are ignored before any matching work is done, so an LDAP sink
            // never reports JNDI taint.
            if (!flowingTypes.contains(StandardTaintType.LDAP_INJECTION)) {
                return Collections.emptySet();
            }
            
            // Special handling for parameter position matching
            if (cursor.getValue() instanceof MethodCall) {
                // The value is assigned without a cast; the instanceof check just above is what
                // makes that assignment valid at runtime.
                MethodCall methodCall = cursor.getValue();
                // The method type can be null when type information is unavailable, and such a
                // call is then never treated as a sink.
                JavaType.Method methodType = methodCall.getMethodType();
                
                if (methodType != null) {
                    // Check if this is one of our target methods
                    for (MethodMatcher matcher : SINKS) {
                        // The rule below is chosen by method name, not by which matcher matched,
                        // so every search overload in SINKS goes through the same position and
                        // type checks. If a rule does not return, the loop moves on to the next
                        // matcher.
                        if (matcher.matches(methodType)) {
                            String methodName = methodType.getName();
                            
                            // For search methods: check if tainted data is the filter parameter
                            if ("search".equals(methodName)) {
                                // The argument index must fall inside the declared parameter list.
                                // A negative index, or an index past the declared parameters such
                                // as an extra varargs value in a LdapTemplate search(..) call,
                                // skips the type checks.
                                int paramIndex = context.getArgumentIndex();
                                if (paramIndex >= 0 && methodType.getParameterTypes().size() > paramIndex) {
                                    JavaType paramType = methodType.getParameterTypes().get(paramIndex);
                                    // Only parameters whose declared type is a JavaType.Class are
                                    // inspected, and any other kind of type falls through without
                                    // a result.
                                    if (paramType instanceof JavaType.Class) {
                                        JavaType.Class classType = (JavaType.Class) paramType;
                                        String className = classType.getFullyQualifiedName();
                                        
                                        // A String parameter counts only at index 1, which in
                                        // search(String name, String filter, SearchControls) is
                                        // the filter. For ctx.search("ou=people", "(uid=" + user +
                                        // ")", controls) the tainted filter is at index 1 and is
                                        // reported; tainted text in the base name at index 0 is
                                        // not.
                                        if ("java.lang.String".equals(className)) {
                                            // Check if this could be the filter parameter (not base DN, not search controls)
                                            if (context.isParameterIndex(1)) {
                                                return Collections.singleton(StandardTaintType.LDAP_INJECTION);
                                            }
                                        }
                                        
                                        // The LdapQuery of Spring's search(LdapQuery, ..) holds
                                        // the filter.
                                        if ("org.springframework.ldap.query.LdapQuery".equals(className)) {
                                            // For the LdapQuery overload, any tainted LdapQuery
                                            // argument is reported at whatever position it is
                                            // passed.
                                            return Collections.singleton(StandardTaintType.LDAP_INJECTION);
                                        }
                                        
                                        // For Attributes-based search, flag the attributes argument
                                        if (className.contains("Attributes") && paramIndex >= 1) {
                                            // This is a substring test on the class name, so
                                            // javax.naming.directory.Attributes at index 1 in
                                            // search(String, Attributes) is reported.
                                            // SearchControls never matches, because its name does
                                            // not contain "Attributes".
                                            return Collections.singleton(StandardTaintType.LDAP_INJECTION);
                                        }
                                    }
                                }
                            } 
                            // For other sinks, flag any parameter
                            else if ("authenticate".equals(methodName) || "<constructor>".equals(methodName)) {
                                // authenticate and the BasicAttribute(s) constructors, whose name
                                // is compared as "<constructor>", accept taint in any parameter or
                                // constructor argument.
                                if (context.isParameter() || context.isConstructorArgument()) {
                                    return Collections.singleton(StandardTaintType.LDAP_INJECTION);
                                }
                            }
                            // Special handling for setReturningAttributes
                            else if ("setReturningAttributes".equals(methodName)) {
                                // The single String[] argument of setReturningAttributes is at
                                // index 0, so a tainted list of attribute names is reported here.
                                if (context.isParameterIndex(0)) {
                                    return Collections.singleton(StandardTaintType.LDAP_INJECTION);
                                }
                            }
                        }
                    }
                }
            }
            
            // Fallback to no sinks if we don't match specific criteria
            return Collections.emptySet();
        }
        
        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // The patterns that begin with "*" match by method name on any declaring type. A
            // user-written escapeLdapValue(..) or isLdapSafe(..) therefore removes LDAP_INJECTION
            // taint just as LdapEncoder.filterEncode(..) does.
            return TaintFlowSpec.anyMatchedCall(cursor, BLOCKING_METHODS, StandardTaintType.LDAP_INJECTION);
        }
    }
}
