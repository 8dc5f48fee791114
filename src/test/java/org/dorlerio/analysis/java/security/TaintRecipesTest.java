/*
 * Runs each security and privacy taint recipe on small sources. It checks the flow reported
 * through assertFlow, the absence of a flow through assertNoFlow, or a marker through
 * assertMarked. Where a source uses types outside the JDK, minimal stub sources are passed as
 * trailing arguments so those types resolve. Each assertFlow gives the marker text, the line and
 * text of the source and of the sink, and the taint type. Lines are counted from 1 within the text
 * block.
 */
package org.dorlerio.analysis.java.security;

import static org.dorlerio.analysis.java.taint.RecipeFlows.assertFlow;
import static org.dorlerio.analysis.java.taint.RecipeFlows.assertNoFlow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.analysis.Sources;
import org.dorlerio.analysis.java.taint.RecipeFlows;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-10 and 13: each taint recipe run as the host runs it, on the trigger of its job.
 */
class TaintRecipesTest {
    /**
     * These stubs declare only the signatures the tests call. Their bodies return null or this,
     * since only type attribution matters.
     */
    static final String SERVLET = "package javax.servlet; public interface ServletRequest { String getParameter(String n); }";
    /**
     * getParameter is inherited from ServletRequest, so both stubs are needed for req.getParameter
     * to resolve.
     */
    static final String HTTP_SERVLET = "package javax.servlet.http; public interface HttpServletRequest extends javax.servlet.ServletRequest { String getHeader(String n); }";
    static final String LDAP_QUERY = "package org.springframework.ldap.query; public interface LdapQuery { }";
    /**
     * query() starts a builder. filter(String) returns an LdapQuery directly, while where(String)
     * leads on to ConditionCriteria.is(String). These two paths feed the tainted case and the
     * encoded case.
     */
    static final String LDAP_QUERY_BUILDER = "package org.springframework.ldap.query; public class LdapQueryBuilder implements LdapQuery { public static LdapQueryBuilder query() { return null; } public LdapQuery filter(String f) { return this; } public ConditionCriteria where(String a) { return null; } }";
    static final String CONDITION_CRITERIA = "package org.springframework.ldap.query; public interface ConditionCriteria { LdapQuery is(String value); }";
    /**
     * search takes the query as its first argument, which is where the tainted query arrives.
     */
    static final String LDAP_TEMPLATE = "package org.springframework.ldap.core; public class LdapTemplate { public java.util.List<Object> search(org.springframework.ldap.query.LdapQuery q, Object mapper) { return null; } }";
    static final String UNBOUNDID_FILTER = "package com.unboundid.ldap.sdk; public class Filter { public static Filter create(String s) { return null; } }";
    static final String JEDIS = "package redis.clients.jedis; public class Jedis { public String set(String key, String value) { return null; } }";
    static final String MONGO_COLLECTION = "package com.mongodb.client; public interface MongoCollection<T> { Object insertOne(T document); }";
    static final String REQUEST_PARAM = "package org.springframework.web.bind.annotation; @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface RequestParam { String value() default \"\"; }";

    @Test
    void sqlInjectionFromEnvironmentToStatement() {
        assertFlow(new FindSqlInjection(), """
                class A {
                    void f(java.sql.Statement st) throws java.sql.SQLException {
                        String id = System.getenv("ID");
                        st.executeQuery(id);
                    }
                }
                """, "SQL_INJECTION use", 3, "System.getenv(\"ID\")", 4, "st.executeQuery(id)", "SQL_INJECTION");
    }

    @Test
    void sqlInjectionInStaticInitializer() {
        // The flow runs inside a static initializer. The try is needed because such a block cannot
        // throw the checked SQLException.
        assertFlow(new FindSqlInjection(), """
                class A {
                    static java.sql.Statement st;
                    static { try {
                        String id = System.getenv("ID");
                        st.executeQuery(id); } catch (java.sql.SQLException e) { } }
                }
                """, "SQL_INJECTION use", 4, "System.getenv(\"ID\")", 5, "st.executeQuery(id)", "SQL_INJECTION");
    }

    @Test
    void commandInjectionIntoRuntimeExec() {
        // The sink is the whole exec call on the Runtime instance.
        assertFlow(new FindCommandInjection(), """
                class A { void f() throws java.io.IOException {
                    String cmd = System.getenv("CMD");
                    Runtime.getRuntime().exec(cmd); } }
                """, "COMMAND_INJECTION use", 2, "System.getenv(\"CMD\")", 3, "Runtime.getRuntime().exec(cmd)",
                "COMMAND_INJECTION");
    }

    @Test
    void logInjectionIntoJulLogger() {
        // The tainted user is concatenated into the message, and the whole info call is the
        // reported sink.
        assertFlow(new FindLogInjection(), """
                import java.util.logging.Logger;
                class A {
                    static final Logger LOG = Logger.getLogger("A");
                    void f() {
                        String user = System.getenv("USER_NAME");
                        LOG.info("User: " + user);
                    }
                }
                """, "LOG_INJECTION use", 5, "System.getenv(\"USER_NAME\")", 6, "LOG.info(\"User: \" + user)",
                "LOG_INJECTION");
    }

    @Test
    void pathTraversalFromServletParameterIntoNewFile() {
        // The servlet stubs let HttpServletRequest resolve. The File constructor taking the
        // concatenated path is the sink.
        assertFlow(new FindPathTraversal(), """
                import java.io.File;
                import javax.servlet.http.HttpServletRequest;
                class A { void f(HttpServletRequest req) {
                    String name = req.getParameter("file");
                    File file = new File("/uploads/" + name); } }
                """, "PATH_TRAVERSAL use", 4, "req.getParameter(\"file\")", 5, "new File(\"/uploads/\" + name)",
                "PATH_TRAVERSAL", SERVLET, HTTP_SERVLET);
    }

    @Test
    void ldapInjectionOnlyThroughTheSearchFilter() {
        // The same text serves as the formatted source line and as the expected sink, so the two
        // cannot drift apart.
        String search = "ctx.search(\"ou=people,dc=ex,dc=com\", \"(uid=\" + user + \")\", new SearchControls())";
        // user reaches the second argument, the filter string.
        assertFlow(new FindLdapInjection(), """
                import javax.naming.directory.*;
                class A { void f(DirContext ctx) throws javax.naming.NamingException {
                    String user = System.getProperty("user");
                    %s; } }
                """.formatted(search), "LDAP_INJECTION use", 3, "System.getProperty(\"user\")", 4, search,
                "LDAP_INJECTION");
        // A tainted base DN (argument 0) is not a sink.
        assertNoFlow(new FindLdapInjection(), """
                import javax.naming.directory.*;
                class A { void f(DirContext ctx) throws javax.naming.NamingException {
                    String user = System.getProperty("user");
                    ctx.search(user, "(uid=alice)", new SearchControls()); } }
                """);
    }

    // In these two the flow passes a call with a tainted argument, which the engine reports as
    // the flow's source, so only the marker is checked.
    @Test
    void ldapInjectionThroughSpringQuery() {
        // The %s slot takes the builder call: filter with concatenation in the positive case,
        // where(..).is(..) in the negative one.
        String source = """
                import org.springframework.ldap.core.LdapTemplate;
                import org.springframework.ldap.query.*;
                class A { void f(LdapTemplate t) {
                    String user = System.getProperty("user");
                    LdapQuery q = LdapQueryBuilder.query().%s;
                    t.search(q, null); } }
                """;
        String[] stubs = {LDAP_QUERY, LDAP_QUERY_BUILDER, CONDITION_CRITERIA, LDAP_TEMPLATE};
        // The concatenated filter taints the query q, so the marker lands on t.search.
        assertMarked(new FindLdapInjection(), source.formatted("filter(\"(uid=\" + user + \")\")"),
                "/*~~(LDAP_INJECTION use)~~>*/t.search(q, null)", stubs);
        // The builder's where(..).is(..) encodes the value.
        assertNoFlow(new FindLdapInjection(), source.formatted("where(\"uid\").is(user)"), stubs);
    }

    @Test
    void ldapInjectionThroughParsedFilter() {
        // Taint passes through Filter.create and String.valueOf into the filter argument. The
        // marker text checked stops after the first argument, since contains needs only a prefix.
        assertMarked(new FindLdapInjection(), """
                import javax.naming.directory.*;
                import com.unboundid.ldap.sdk.Filter;
                class A { void f(DirContext ctx) throws javax.naming.NamingException {
                    String user = System.getProperty("user");
                    Filter filter = Filter.create("(uid=" + user + ")");
                    ctx.search("ou=people", String.valueOf(filter), new SearchControls()); } }
                """, "/*~~(LDAP_INJECTION use)~~>*/ctx.search(\"ou=people\"", UNBOUNDID_FILTER);
    }

    /**
     * Runs the recipe with its stubs through RecipeFlows.run and checks that the changed A.java
     * contains the marker. The null check makes an unchanged file fail the assertion rather than
     * throw, and the printed text is the failure message.
     */
    private static void assertMarked(Recipe recipe, String source, String marked, String... stubs) {
        String printed = Sources.changed(RecipeFlows.run(recipe, source, stubs), "A.java");
        assertTrue(printed != null && printed.contains(marked), printed);
    }

    @Test
    void jndiInjectionFromEnvironmentAndFromAnnotatedParameter() {
        assertFlow(new FindJndiInjection(), """
                import javax.naming.*;
                class A { void f() throws NamingException {
                    String name = System.getenv("JNDI_NAME");
                    Context ctx = new InitialContext();
                    Object o = ctx.lookup(name); } }
                """, "JNDI_INJECTION use", 3, "System.getenv(\"JNDI_NAME\")", 5, "ctx.lookup(name)", "JNDI_INJECTION");
        // A parameter annotated @RequestParam is a source of its own.
        assertFlow(new FindJndiInjection(), """
                import javax.naming.*;
                import org.springframework.web.bind.annotation.RequestParam;
                class A {
                    void f(@RequestParam String n) throws NamingException {
                        Context ctx = new InitialContext();
                        ctx.lookup(n);
                    }
                }
                """, "JNDI_INJECTION use", 6, "n", 6, "ctx.lookup(n)", "JNDI_INJECTION", REQUEST_PARAM);
    }

    @Test
    void arrayIndexFromEnvironmentUnlessBoundsChecked() {
        // Taint passes through Integer.parseInt, so the index i taints the array access data[i].
        assertFlow(new FindArrayIndexInjection(), """
                class A { int f(int[] data) {
                    int i = Integer.parseInt(System.getenv("IDX"));
                    return data[i]; } }
                """, "ARRAY_INDEX use", 2, "System.getenv(\"IDX\")", 3, "data[i]", "ARRAY_INDEX");
        // A comparison in the branch condition guards ARRAY_INDEX on the true branch.
        assertNoFlow(new FindArrayIndexInjection(), """
                class A { int f(int[] data) {
                    int i = Integer.parseInt(System.getenv("IDX"));
                    if (i >= 0 && i < data.length) { return data[i]; } return -1; } }
                """);
    }

    @Test
    void processControlIntoLoadLibrary() {
        // System.loadLibrary with an environment-derived name is the sink.
        assertFlow(new FindProcessControlInjection(), """
                class A { void f() {
                    String lib = System.getenv("LIB");
                    System.loadLibrary(lib); } }
                """, "PROCESS_CONTROL use", 2, "System.getenv(\"LIB\")", 3, "System.loadLibrary(lib)", "PROCESS_CONTROL");
    }

    @Test
    void digestComparedWithArraysEqualsButNotWithIsEqual() {
        // The %s slot takes the comparison, so the positive and negative cases differ only in the
        // call that compares the digest.
        String source = """
                import java.security.MessageDigest; import java.util.Arrays;
                class A { boolean f(byte[] data, byte[] expected) throws Exception {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] actual = md.digest(data);
                    return %s; } }
                """;
        // The digest result is the source and Arrays.equals is the sink.
        assertFlow(new FindInsecureCryptoComparison(), source.formatted("Arrays.equals(actual, expected)"),
                "CRYPTOGRAPHIC_DIGEST use", 4, "md.digest(data)", 5, "Arrays.equals(actual, expected)",
                "CRYPTOGRAPHIC_DIGEST");
        // MessageDigest.isEqual is not treated as a sink, so the same digest flow reports nothing.
        assertNoFlow(new FindInsecureCryptoComparison(), source.formatted("MessageDigest.isEqual(actual, expected)"));
    }

    @Test
    void piiNamedParameterStoredUnencrypted() {
        assertFlow(new FindUnencryptedPiiStorage(), """
                class A { void f(java.sql.PreparedStatement ps, String email) throws java.sql.SQLException {
                    ps.setString(1, email); } }
                """, "PII use", 2, "email", 2, "ps.setString(1, email)", "PII");
    }

    @Test
    void piiInsertedIntoMongoCollection() {
        // The MongoCollection stub lets insertOne resolve. The document argument is the sink.
        assertFlow(new FindUnencryptedPiiStorage(), """
                class A { void f(com.mongodb.client.MongoCollection<String> users, String email) {
                    users.insertOne(email); } }
                """, "PII use", 2, "email", 2, "users.insertOne(email)", "PII", MONGO_COLLECTION);
    }

    @Test
    void piiPrintedToConsoleIsNotStorage() {
        // Printing to standard output or standard error is not storage, so neither call is a sink
        // for this recipe.
        assertNoFlow(new FindUnencryptedPiiStorage(), """
                class A { void f(String email) {
                    System.out.println(email);
                    System.err.print(email); } }
                """);
    }

    @Test
    void personalAddressStoredButIpAddressNot() {
        // %<s reuses the previous format argument, so one name becomes both the parameter and the
        // setString argument.
        String source = """
                class A { void f(java.sql.PreparedStatement ps, String %s) throws java.sql.SQLException {
                    ps.setString(1, %<s); } }
                """;
        // shippingAddress counts as PII, while clientIpAddress, though it also ends in Address,
        // does not.
        assertFlow(new FindUnencryptedPiiStorage(), source.formatted("shippingAddress"), "PII use", 2, "shippingAddress", 2,
                "ps.setString(1, shippingAddress)", "PII");
        assertNoFlow(new FindUnencryptedPiiStorage(), source.formatted("clientIpAddress"));
    }

    @Test
    void piiValueStoredAfterPathOrKey() {
        // Each pair holds the write call and the PII argument expected as the source. In both
        // calls the path comes first and the value after it.
        for (String[] write : new String[][]{{"Files.writeString(p, email)", "email"}, {"Files.write(p, ssn)", "ssn"}}) {
            assertFlow(new FindUnencryptedPiiStorage(), """
                    import java.nio.file.*;
                    class A { void f(Path p, String email, byte[] ssn) throws java.io.IOException {
                        %s; } }
                    """.formatted(write[0]), "PII use", 3, write[1], 3, write[0], "PII");
        }
        // The key user:1 is a literal, so only the email value in the second argument carries the
        // taint.
        assertFlow(new FindUnencryptedPiiStorage(), """
                class A { void f(redis.clients.jedis.Jedis jedis, String email) {
                    jedis.set("user:1", email); } }
                """, "PII use", 2, "email", 2, "jedis.set(\"user:1\", email)", "PII", JEDIS);
    }

    @Test
    void sanitizeLogInjectionWrapsTheTaintedArgument() {
        // SanitizeLogInjection changes the source instead of only marking it, so the test compares
        // the printed result.
        RecipeRun run = Sources.run(new SanitizeLogInjection(), "A.java", """
                import java.util.logging.Logger;
                class A {
                    static final Logger LOG = Logger.getLogger("A");
                    void f() {
                        String user = System.getenv("USER_NAME");
                        LOG.info("User: " + user);
                    }
                }
                """);
        // Only the user operand is wrapped, not the whole concatenation. In the printed source the
        // regex reads [\n\r\t], so each newline, carriage return and tab becomes an underscore.
        assertEquals("""
                import java.util.logging.Logger;
                class A {
                    static final Logger LOG = Logger.getLogger("A");
                    void f() {
                        String user = System.getenv("USER_NAME");
                        LOG.info("User: " + user.replaceAll("[\\n\\r\\t]", "_"));
                    }
                }
                """, Sources.changed(run, "A.java"));
    }
}
