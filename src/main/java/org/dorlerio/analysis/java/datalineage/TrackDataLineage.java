/*
 * Defines a taint-tracking recipe that treats values read through database and repository APIs as
 * DATA_LINEAGE taint and reports them when they reach response, serialization, output-stream,
 * reactive, gRPC or WebSocket calls. The recipe only supplies a DataLineageSpec, and the spec's
 * three static matcher tables drive its three match methods. matchSource first tries the SOURCES
 * table and then a name-based repository heuristic. matchSink does nothing unless DATA_LINEAGE is
 * among the flowing types, then picks which argument position counts from the sink's method name.
 * matchTaintRemovers ends a flow at calls named like sanitizers or authorization checks.
 */
package org.dorlerio.analysis.java.datalineage;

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
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

@Value
public class TrackDataLineage extends SimpleTaintTrackingRecipe {
    /**
     * Each call builds a new DataLineageSpec, which is cheap because the spec has no instance
     * fields and all of its matcher tables are static, so any two instances behave the same.
     */
    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new DataLineageSpec();
    }

    /**
     * Human-readable recipe name, exposed through the Lombok-generated getter.
     */
    String displayName = "Track data lineage";

    /**
     * Markdown text summarizing the prerequisites, the source and sink tables and the flow
     * breakers; when SOURCES, SINKS or TAINT_REMOVERS change, this text has to be edited by hand
     * to keep the two in step.
     */
    String description = "Tracks the flow of data from database sources to API sinks " +
                         "to understand data dependencies and support compliance requirements.\n\n" +
                         "## Prerequisites for detecting a data flow\n\n" +
                         "All of the following conditions must be met for the recipe to report a flow:\n\n" +
                         "1. The source code must contain at least one method call matching a recognized " +
                         "**source** (see below).\n" +
                         "2. The source code must contain at least one method call matching a recognized " +
                         "**sink** (see below).\n" +
                         "3. The tainted data must propagate from the source to the sink through variable " +
                         "assignments within the same method or via fields across methods in the same " +
                         "compilation unit.\n" +
                         "4. No **flow breaker** (see below) may appear on the path between source and sink.\n" +
                         "5. The relevant library types (e.g., `java.sql.ResultSet`, `javax.ws.rs.core.Response`) " +
                         "must be on the classpath so that DorleRio can resolve types. If types are unresolved, " +
                         "method matchers will not trigger and no flows will be detected.\n\n" +
                         "## Recognized sources (database reads)\n\n" +
                         "| Category | Classes |\n" +
                         "| --- | --- |\n" +
                         "| JDBC | `java.sql.ResultSet` |\n" +
                         "| JPA (javax) | `javax.persistence.EntityManager`, `Query`, `TypedQuery` |\n" +
                         "| JPA (jakarta) | `jakarta.persistence.EntityManager`, `Query`, `TypedQuery` |\n" +
                         "| Hibernate | `org.hibernate.Session`, `org.hibernate.query.Query` |\n" +
                         "| Spring Data | `org.springframework.data.repository.CrudRepository` |\n" +
                         "| Spring JDBC | `org.springframework.jdbc.core.JdbcTemplate` |\n" +
                         "| MyBatis | `org.apache.ibatis.session.SqlSession`, `org.mybatis.spring.SqlSessionTemplate` |\n" +
                         "| MongoDB | `com.mongodb.client.MongoCollection`, `org.springframework.data.mongodb.core.MongoTemplate` |\n" +
                         "| Redis | `redis.clients.jedis.Jedis`, `org.springframework.data.redis.core.RedisTemplate`, `ValueOperations`, `HashOperations` |\n" +
                         "| Cassandra | `com.datastax.driver.core.Session`, `org.springframework.data.cassandra.core.CassandraTemplate` |\n" +
                         "| Elasticsearch | `org.elasticsearch.client.RestHighLevelClient`, `org.springframework.data.elasticsearch.core.ElasticsearchTemplate` |\n" +
                         "| Heuristic | Any class with `Repository`, `Dao`, or `Mapper` in its name calling methods starting with find, get, query, search, load, fetch, or select |\n\n" +
                         "## Recognized sinks (API responses)\n\n" +
                         "| Category | Classes |\n" +
                         "| --- | --- |\n" +
                         "| JAX-RS (javax) | `javax.ws.rs.core.Response`, `Response.ResponseBuilder` |\n" +
                         "| JAX-RS (jakarta) | `jakarta.ws.rs.core.Response`, `Response.ResponseBuilder` |\n" +
                         "| Spring MVC | `org.springframework.http.ResponseEntity`, `ResponseEntity.BodyBuilder` |\n" +
                         "| Servlet (javax) | `javax.servlet.http.HttpServletResponse`, `javax.servlet.ServletOutputStream` |\n" +
                         "| Servlet (jakarta) | `jakarta.servlet.http.HttpServletResponse`, `jakarta.servlet.ServletOutputStream` |\n" +
                         "| Java I/O | `java.io.PrintWriter`, `java.io.Writer`, `java.io.OutputStream` |\n" +
                         "| Jackson | `com.fasterxml.jackson.databind.ObjectMapper`, `com.fasterxml.jackson.core.JsonGenerator` |\n" +
                         "| Gson | `com.google.gson.Gson`, `com.google.gson.JsonWriter` |\n" +
                         "| GraphQL | `graphql.schema.DataFetcher`, `graphql.schema.PropertyDataFetcher` |\n" +
                         "| Spring WebFlux | `ServerResponse`, `reactor.core.publisher.Mono`, `reactor.core.publisher.Flux` |\n" +
                         "| gRPC | `io.grpc.stub.StreamObserver` |\n" +
                         "| WebSocket | `javax.websocket.Session`, `RemoteEndpoint.Basic`, `jakarta.websocket.*`, `org.springframework.web.socket.WebSocketSession` |\n\n" +
                         "## Flow breakers\n\n" +
                         "Flows are broken by methods matching common sanitization patterns " +
                         "(anonymize, redact, mask, encrypt, hash, sanitize, etc.) or " +
                         "authorization checks (isAuthorized, hasPermission, hasRole, etc.).";

    /**
     * Package-private and stateless; every decision it makes depends only on the cursor, the sink
     * context and the static tables below.
     */
    static class DataLineageSpec implements TaintFlowSpec {
        /**
         * Each entry pairs a fully qualified declaring type with a method pattern, where a
         * trailing star widens a name to a prefix and (..) accepts any arguments; only matchSource
         * reads this array, through anyMatchedCall, so adding a database API here makes the
         * results of its calls lineage sources.
         */
        private static final MethodMatcher[] SOURCES = {
                // JDBC ResultSet methods
                new MethodMatcher("java.sql.ResultSet get*(..)"),
                new MethodMatcher("java.sql.ResultSet getString(..)"),
                new MethodMatcher("java.sql.ResultSet getInt(..)"),
                new MethodMatcher("java.sql.ResultSet getLong(..)"),
                new MethodMatcher("java.sql.ResultSet getDouble(..)"),
                new MethodMatcher("java.sql.ResultSet getBoolean(..)"),
                new MethodMatcher("java.sql.ResultSet getObject(..)"),
                new MethodMatcher("java.sql.ResultSet getDate(..)"),
                new MethodMatcher("java.sql.ResultSet getTimestamp(..)"),
                new MethodMatcher("java.sql.ResultSet getBytes(..)"),
                new MethodMatcher("java.sql.ResultSet getBigDecimal(..)"),

                // JPA EntityManager methods
                new MethodMatcher("javax.persistence.EntityManager find(..)"),
                new MethodMatcher("javax.persistence.EntityManager createQuery(..)"),
                new MethodMatcher("javax.persistence.EntityManager createNativeQuery(..)"),
                new MethodMatcher("javax.persistence.EntityManager createNamedQuery(..)"),
                new MethodMatcher("javax.persistence.EntityManager getReference(..)"),

                // Jakarta Persistence (newer JPA package)
                new MethodMatcher("jakarta.persistence.EntityManager find(..)"),
                new MethodMatcher("jakarta.persistence.EntityManager createQuery(..)"),
                new MethodMatcher("jakarta.persistence.EntityManager createNativeQuery(..)"),
                new MethodMatcher("jakarta.persistence.EntityManager createNamedQuery(..)"),
                new MethodMatcher("jakarta.persistence.EntityManager getReference(..)"),

                // JPA Query/TypedQuery methods
                new MethodMatcher("javax.persistence.Query getResultList()"),
                new MethodMatcher("javax.persistence.Query getSingleResult()"),
                new MethodMatcher("javax.persistence.TypedQuery getResultList()"),
                new MethodMatcher("javax.persistence.TypedQuery getSingleResult()"),
                new MethodMatcher("jakarta.persistence.Query getResultList()"),
                new MethodMatcher("jakarta.persistence.Query getSingleResult()"),
                new MethodMatcher("jakarta.persistence.TypedQuery getResultList()"),
                new MethodMatcher("jakarta.persistence.TypedQuery getSingleResult()"),

                // Hibernate methods
                new MethodMatcher("org.hibernate.Session get(..)"),
                new MethodMatcher("org.hibernate.Session load(..)"),
                new MethodMatcher("org.hibernate.Session find(..)"),
                new MethodMatcher("org.hibernate.Session createQuery(..)"),
                new MethodMatcher("org.hibernate.Session createNativeQuery(..)"),
                new MethodMatcher("org.hibernate.Session createNamedQuery(..)"),
                new MethodMatcher("org.hibernate.query.Query list()"),
                new MethodMatcher("org.hibernate.query.Query uniqueResult()"),
                new MethodMatcher("org.hibernate.query.Query getResultList()"),
                new MethodMatcher("org.hibernate.query.Query getSingleResult()"),

                // Spring Data Repository and Spring JDBC methods
                new MethodMatcher("org.springframework.data.repository.CrudRepository find*(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository get*(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository query*(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository search*(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository save(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository saveAll(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository findById(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository findAll()"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository findAll(..)"),
                new MethodMatcher("org.springframework.data.repository.CrudRepository findAllById(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate query(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryFor*(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryForObject(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryForList(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryForMap(..)"),
                new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryForRowSet(..)"),

                // MyBatis SqlSession methods
                new MethodMatcher("org.apache.ibatis.session.SqlSession select*(..)"),
                new MethodMatcher("org.mybatis.spring.SqlSessionTemplate select*(..)"),

                // MongoDB methods
                new MethodMatcher("com.mongodb.client.MongoCollection find()"),
                new MethodMatcher("com.mongodb.client.MongoCollection find(..)"),
                new MethodMatcher("com.mongodb.client.MongoCollection findOne(..)"),
                new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate find(..)"),
                new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate findOne(..)"),
                new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate findAll(..)"),
                new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate findById(..)"),

                // Redis methods
                new MethodMatcher("redis.clients.jedis.Jedis get(String)"),
                new MethodMatcher("redis.clients.jedis.Jedis hget(..)"),
                new MethodMatcher("redis.clients.jedis.Jedis hgetAll(String)"),
                new MethodMatcher("org.springframework.data.redis.core.RedisTemplate opsFor*()"),
                new MethodMatcher("org.springframework.data.redis.core.ValueOperations get(..)"),
                new MethodMatcher("org.springframework.data.redis.core.HashOperations get(..)"),

                // Cassandra methods
                new MethodMatcher("com.datastax.driver.core.Session execute(..)"),
                new MethodMatcher("org.springframework.data.cassandra.core.CassandraTemplate select*(..)"),

                // Elasticsearch methods
                new MethodMatcher("org.elasticsearch.client.RestHighLevelClient search(..)"),
                new MethodMatcher("org.springframework.data.elasticsearch.core.ElasticsearchTemplate search*(..)")
        };

        /**
         * Only matchSink reads this array; the order of entries does not affect the outcome,
         * because the loop stops at the first match and the returned set then depends only on the
         * method name and declaring type, not on which entry matched.
         */
        private static final MethodMatcher[] SINKS = {
                // JAX-RS (RESTful API) methods
                new MethodMatcher("javax.ws.rs.core.Response ok(..)"),
                new MethodMatcher("javax.ws.rs.core.Response entity(..)"),
                new MethodMatcher("javax.ws.rs.core.Response build()"),
                new MethodMatcher("javax.ws.rs.core.Response.ResponseBuilder entity(..)"),
                new MethodMatcher("javax.ws.rs.core.Response.ResponseBuilder build()"),
                new MethodMatcher("jakarta.ws.rs.core.Response ok(..)"),
                new MethodMatcher("jakarta.ws.rs.core.Response entity(..)"),
                new MethodMatcher("jakarta.ws.rs.core.Response build()"),
                new MethodMatcher("jakarta.ws.rs.core.Response.ResponseBuilder entity(..)"),
                new MethodMatcher("jakarta.ws.rs.core.Response.ResponseBuilder build()"),

                // Spring MVC Controller methods
                new MethodMatcher("org.springframework.http.ResponseEntity ok(..)"),
                new MethodMatcher("org.springframework.http.ResponseEntity body(..)"),
                new MethodMatcher("org.springframework.http.ResponseEntity of(..)"),
                new MethodMatcher("org.springframework.http.ResponseEntity.BodyBuilder body(..)"),
                new MethodMatcher("org.springframework.http.ResponseEntity <constructor>(..)"),
                new MethodMatcher("javax.servlet.http.HttpServletResponse setHeader(String, String)"),
                new MethodMatcher("javax.servlet.http.HttpServletResponse addHeader(String, String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletResponse setHeader(String, String)"),
                new MethodMatcher("jakarta.servlet.http.HttpServletResponse addHeader(String, String)"),

                // Java I/O output methods
                new MethodMatcher("java.io.PrintWriter print*(..)"),
                new MethodMatcher("java.io.PrintWriter write(..)"),
                new MethodMatcher("java.io.Writer write(..)"),
                new MethodMatcher("java.io.OutputStream write(..)"),
                new MethodMatcher("javax.servlet.ServletOutputStream print*(..)"),
                new MethodMatcher("jakarta.servlet.ServletOutputStream print*(..)"),

                // Serialization sinks (e.g., ObjectMapper, Gson)
                new MethodMatcher("com.fasterxml.jackson.databind.ObjectMapper writeValue(..)"),
                new MethodMatcher("com.fasterxml.jackson.databind.ObjectMapper writeValueAsString(..)"),
                new MethodMatcher("com.fasterxml.jackson.databind.ObjectMapper writeValueAsBytes(..)"),
                new MethodMatcher("com.fasterxml.jackson.core.JsonGenerator write*(..)"),
                new MethodMatcher("com.google.gson.Gson toJson(..)"),
                new MethodMatcher("com.google.gson.JsonWriter value(..)"),

                // GraphQL sinks
                new MethodMatcher("graphql.schema.DataFetcher get(..)"),
                new MethodMatcher("graphql.schema.PropertyDataFetcher get(..)"),

                // WebFlux (ServerResponse) sinks
                new MethodMatcher("org.springframework.web.reactive.function.server.ServerResponse ok()"),
                new MethodMatcher("org.springframework.web.reactive.function.server.ServerResponse.BodyBuilder body(..)"),

                // Project Reactor (WebFlux commonly uses these)
                new MethodMatcher("reactor.core.publisher.Mono just(..)"),
                new MethodMatcher("reactor.core.publisher.Flux just(..)"),
                new MethodMatcher("reactor.core.publisher.Flux fromIterable(..)"),

                // gRPC sinks
                new MethodMatcher("io.grpc.stub.StreamObserver onNext(..)"),

                // WebSocket sinks
                new MethodMatcher("javax.websocket.Session getBasicRemote()"),
                new MethodMatcher("javax.websocket.RemoteEndpoint.Basic sendText(String)"),
                new MethodMatcher("jakarta.websocket.Session getBasicRemote()"),
                new MethodMatcher("jakarta.websocket.RemoteEndpoint.Basic sendText(String)"),
                new MethodMatcher("org.springframework.web.socket.WebSocketSession sendMessage(..)")
        };

        /**
         * Entries with a star as the declaring type match a method of that name prefix on any
         * type, so a project's own helper such as maskEmail or hashId breaks a flow just like a
         * library call would.
         */
        private static final MethodMatcher[] TAINT_REMOVERS = {
                // Anonymization methods
                new MethodMatcher("* anonymize*(..)"),
                new MethodMatcher("* redact*(..)"),
                new MethodMatcher("* mask*(..)"),
                new MethodMatcher("* encrypt*(..)"),
                new MethodMatcher("* hash*(..)"),
                new MethodMatcher("* aggregate*(..)"),
                new MethodMatcher("* obfuscate*(..)"),
                new MethodMatcher("* tokenize*(..)"),
                new MethodMatcher("* pseudonymize*(..)"),
                new MethodMatcher("* scrub*(..)"),
                new MethodMatcher("* sanitize*(..)"),
                new MethodMatcher("* clean*(..)"),

                // Authorization/authentication-based flow breakers
                new MethodMatcher("* isPublic*(..)"),
                new MethodMatcher("* isAuthorized*(..)"),
                new MethodMatcher("* hasPermission*(..)"),
                new MethodMatcher("* canAccess*(..)"),
                new MethodMatcher("* checkPermission*(..)"),
                new MethodMatcher("* authorize*(..)"),
                new MethodMatcher("* validateAccess*(..)"),
                new MethodMatcher("* hasRole*(..)"),
                new MethodMatcher("* isAllowed*(..)"),
                new MethodMatcher("org.springframework.security.access.prepost.PreAuthorize *()"),
                new MethodMatcher("javax.annotation.security.RolesAllowed *()"),
                new MethodMatcher("jakarta.annotation.security.RolesAllowed *()")
        };

        /**
         * Two stages: the SOURCES table first, then a heuristic on type and method names; both
         * yield at most the single DATA_LINEAGE type.
         */
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // The tree element the analysis is currently visiting.
            Object value = cursor.getValue();
            // Only plain method invocations can be sources; constructor calls, field reads and
            // literals fall through to the empty set at the end, whereas matchSink accepts the
            // wider MethodCall type.
            if (value instanceof J.MethodInvocation) {
                // The cast is safe because the instanceof test above has already passed.
                J.MethodInvocation method = (J.MethodInvocation) value;

                // Check standard patterns first
                Set<? extends TaintType> result = TaintFlowSpec.anyMatchedCall(cursor, SOURCES, StandardTaintType.DATA_LINEAGE);
                // A non-empty result means a table entry matched, so it is returned directly and
                // the heuristic is skipped.
                if (!result.isEmpty()) {
                    // Returns the set built by anyMatchedCall unchanged.
                    return result;
                }

                // Additional heuristic: any method on an object that looks like a repository/DAO
                JavaType.Method methodType = method.getMethodType();
                // The heuristic needs type attribution; when the call's type cannot be resolved
                // there is no method type, and an invocation missed by the table then yields no
                // taint.
                if (methodType != null) {
                    // Uses the fully qualified name, so the case-sensitive substring checks below
                    // also see package segments; for example, com.acme.UserRepositoryImpl
                    // qualifies through "Repository", while a package written as com.acme.dao does
                    // not qualify through "Dao".
                    String declaringType = methodType.getDeclaringType().getFullyQualifiedName();
                    // Simple method name without parameters, compared by prefix or by exact text
                    // below.
                    String methodName = methodType.getName();

                    // If the declaring type contains "Repository", "Dao", or "Mapper" in the name
                    // and the method name suggests data retrieval
                    if ((declaringType.contains("Repository") || declaringType.endsWith("Repository") ||
                         declaringType.contains("Dao") || declaringType.endsWith("Dao") ||
                         declaringType.contains("Mapper") || declaringType.endsWith("Mapper")) &&
                        (methodName.startsWith("find") || methodName.startsWith("get") ||
                         methodName.startsWith("query") || methodName.startsWith("search") ||
                         methodName.startsWith("load") || methodName.startsWith("fetch") ||
                         methodName.startsWith("select") || "save".equals(methodName) ||
                         "saveAll".equals(methodName))) {
                        // Worked case: declaring type com.acme.UserRepositoryImpl with findByEmail
                        // passes both tests and lands here, while deleteById on the same type
                        // fails the name test; save and saveAll count only as exact names.
                        return Collections.singleton(StandardTaintType.DATA_LINEAGE);
                    }
                }
            }
            // Shared empty result for non-invocations, unresolved calls and calls that neither
            // stage recognizes.
            return Collections.emptySet();
        }

        /**
         * flowingTypes holds the taint types reaching this point and context identifies the
         * position the taint arrives in; the result is either empty or the single DATA_LINEAGE
         * type.
         */
        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Taint of other types is ignored, so this spec never reports flows that it did not
            // start itself.
            if (!flowingTypes.contains(StandardTaintType.DATA_LINEAGE)) {
                // Returns early before any type lookup or matcher loop when no lineage taint is
                // present.
                return Collections.emptySet();
            }

            // Accepts any method call, including constructor calls, which the ResponseEntity
            // constructor entry in SINKS depends on.
            if (cursor.getValue() instanceof MethodCall) {
                // The generic getValue is inferred as MethodCall here, which the instanceof test
                // just above makes safe.
                MethodCall methodCall = cursor.getValue();

                // The matchers compare against the resolved method type, so calls without one
                // never count as sinks.
                JavaType.Method methodType = methodCall.getMethodType();
                // Unresolved calls skip the loop and reach the empty result at the end.
                if (methodType != null) {
                    // Linear scan over every sink pattern; the first match decides the result and
                    // ends the method.
                    for (MethodMatcher matcher : SINKS) {
                        // From here on, which argument position counts is chosen by the sink's
                        // method name and declaring type.
                        if (matcher.matches(methodType)) {
                            // Special handling for setHeader/addHeader: taint must be in the value parameter (index 1)
                            String methodName = methodType.getName();
                            // For setHeader(name, value) only the header value counts:
                            // setHeader("X-User", email) with a tainted email is reported, while a
                            // tainted header name is not.
                            if ("setHeader".equals(methodName) || "addHeader".equals(methodName)) {
                                // This branch uses the parameter-index check, while the default
                                // branch below uses the argument-index check.
                                return context.isParameterIndex(1) ?
                                        Collections.singleton(StandardTaintType.DATA_LINEAGE) :
                                        Collections.emptySet();
                            }
                            // Special handling for ObjectMapper.writeValue: the object to serialize is parameter index 1
                            // writeValue(Writer writer, Object value) or writeValue(File file, Object value)
                            else if ("writeValue".equals(methodName) &&
                                     methodType.getDeclaringType().getFullyQualifiedName().contains("ObjectMapper")) {
                                // writeValue(target, value) is reported only when the serialized
                                // object at index 1 is tainted, so mapper.writeValue(writer, user)
                                // with a tainted user counts and a tainted writer does not; the
                                // declaring-type test keeps other sinks whose patterns could match
                                // a method named writeValue, such as the JsonGenerator write*
                                // entry, on the default branch, while writeValueAsString also goes
                                // there and uses index 0.
                                return context.isParameterIndex(1) ?
                                        Collections.singleton(StandardTaintType.DATA_LINEAGE) :
                                        Collections.emptySet();
                            }
                            // For all other sinks, we only care if the tainted data flows into the first argument
                            // (the data being written to the response/API)
                            else {
                                // Default rule: only taint in the first argument counts, as in
                                // ResponseEntity.ok(user), writer.println(row), Mono.just(value)
                                // or observer.onNext(message); taint arriving in any later
                                // argument yields nothing.
                                return context.isArgumentIndex(0) ?
                                        Collections.singleton(StandardTaintType.DATA_LINEAGE) :
                                        Collections.emptySet();
                            }
                        }
                    }
                }
            }
            // Reached when there is no method call, no resolved type or no matching sink pattern.
            return Collections.emptySet();
        }

        /**
         * Uses the same anyMatchedCall helper as the first stage of matchSource, only over
         * TAINT_REMOVERS, and tags a matched call with DATA_LINEAGE so that only this spec's taint
         * is affected.
         */
        @Override
        public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
            // Every entry in TAINT_REMOVERS is tried against the current cursor; a miss on all of
            // them yields whatever anyMatchedCall returns for no match.
            return TaintFlowSpec.anyMatchedCall(cursor, TAINT_REMOVERS, StandardTaintType.DATA_LINEAGE);
        }
    }
}
