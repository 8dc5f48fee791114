/*
 * Finds SQL injection by plugging an SQL-specific rule set into the shared taint-tracking recipe
 * base. getTaintFlowSpec supplies a SqlInjectionSpec, and its three match methods mark where
 * SQL_INJECTION taint starts, where it is reported, and where it stops. Sources are request,
 * header, environment, console, reader and property lookups. Sinks are calls that take an SQL or
 * query string, from JDBC, JPA, Hibernate, JdbcTemplate and MyBatis. Removers are escaping,
 * validation and pattern-matching calls. A sink reports only when SQL_INJECTION is among the
 * flowing taints and the tainted value is the call's first argument.
 */
package org.dorlerio.analysis.java.security;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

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
 * Find SQL injection vulnerabilities using taint tracking analysis.
 * This recipe detects potential SQL injection vulnerabilities where user input
 * flows to SQL execution methods without proper sanitization.
 */
@SuppressWarnings("Lombok")
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindSqlInjection extends SimpleTaintTrackingRecipe {

	/**
	 * Fixed text returned through the Lombok-generated getter as the recipe's display name.
	 */
	@Getter
	private final String displayName = "Find SQL injection vulnerabilities";

	/**
	 * Fixed text returned through the Lombok-generated getter as the recipe's description.
	 */
	@Getter
	private final String description = "Detects potential SQL injection vulnerabilities where user input flows to SQL execution methods without proper sanitization.";

	/**
	 * Returns a fresh spec on each call. Each spec builds its own sourceMethods and sinkMethods
	 * arrays, since those are instance fields, while BLOCKING_METHODS is static and shared by all
	 * specs.
	 */
	@Override
	protected TaintFlowSpec getTaintFlowSpec() {
		return new SqlInjectionSpec();
	}

	/**
	 * Holds only matcher arrays and keeps no state between calls, so the three match methods can
	 * run in any order and on any node.
	 */
	static class SqlInjectionSpec implements TaintFlowSpec {

		// Sources: User input - HTTP requests (Java EE)
		private final MethodMatcher[] sourceMethods = {
			new MethodMatcher("javax.servlet.ServletRequest getParameter(String)"),
			new MethodMatcher("javax.servlet.ServletRequest getParameterValues(String)"),
			new MethodMatcher("javax.servlet.ServletRequest getParameterMap()"),
			new MethodMatcher("javax.servlet.http.HttpServletRequest getHeader(String)"),
			new MethodMatcher("javax.servlet.http.HttpServletRequest getHeaders(String)"),
			new MethodMatcher("javax.servlet.http.HttpServletRequest getCookies()"),
			new MethodMatcher("javax.servlet.http.HttpServletRequest getQueryString()"),
			// Jakarta EE (similar to Java EE)
			new MethodMatcher("jakarta.servlet.ServletRequest getParameter(String)"),
			new MethodMatcher("jakarta.servlet.ServletRequest getParameterValues(String)"),
			new MethodMatcher("jakarta.servlet.http.HttpServletRequest getHeader(String)"),
			// Spring MVC
			new MethodMatcher("org.springframework.web.bind.annotation.RequestParam *(..)"),
			new MethodMatcher("org.springframework.web.bind.annotation.PathVariable *(..)"),
			new MethodMatcher("org.springframework.web.bind.annotation.RequestHeader *(..)"),
			new MethodMatcher("org.springframework.web.bind.annotation.RequestBody *(..)"),
			// Environment and system properties
			new MethodMatcher("java.lang.System getenv(String)"),
			new MethodMatcher("java.lang.System getProperty(String)"),
			// Console and file input
			new MethodMatcher("java.io.Console readLine(..)"),
			new MethodMatcher("java.util.Scanner next*(..)"),
			new MethodMatcher("java.io.BufferedReader readLine()"),
			// Properties files
			new MethodMatcher("java.util.Properties getProperty(String)"),
			new MethodMatcher("org.springframework.core.env.Environment getProperty(String)")
		};

		// Sinks: SQL execution methods
		private final MethodMatcher[] sinkMethods = {
			// JDBC Statement methods
			new MethodMatcher("java.sql.Statement execute(String)"),
			new MethodMatcher("java.sql.Statement executeQuery(String)"),
			new MethodMatcher("java.sql.Statement executeUpdate(String)"),
			new MethodMatcher("java.sql.Statement executeLargeUpdate(String)"),
			new MethodMatcher("java.sql.Statement addBatch(String)"),
			
			// PreparedStatement methods (when SQL is built dynamically)
			new MethodMatcher("java.sql.Connection prepareStatement(String)"),
			new MethodMatcher("java.sql.Connection prepareStatement(String, int)"),
			new MethodMatcher("java.sql.Connection prepareStatement(String, int, int)"),
			new MethodMatcher("java.sql.Connection prepareStatement(String, int, int, int)"),
			new MethodMatcher("java.sql.Connection prepareStatement(String, int[])"),
			new MethodMatcher("java.sql.Connection prepareStatement(String, String[])"),
			new MethodMatcher("java.sql.Connection prepareCall(String)"),
			new MethodMatcher("java.sql.Connection prepareCall(String, int, int)"),
			new MethodMatcher("java.sql.Connection prepareCall(String, int, int, int)"),
			new MethodMatcher("java.sql.Connection nativeSQL(String)"),
			
			// JPA EntityManager SQL execution
			new MethodMatcher("javax.persistence.EntityManager createNativeQuery(String)"),
			new MethodMatcher("javax.persistence.EntityManager createNativeQuery(String, Class)"),
			new MethodMatcher("javax.persistence.EntityManager createNativeQuery(String, String)"),
			
			// JPA EntityManager (Jakarta)
			new MethodMatcher("jakarta.persistence.EntityManager createNativeQuery(String)"),
			new MethodMatcher("jakarta.persistence.EntityManager createNativeQuery(String, Class)"),
			
			// Hibernate Session
			new MethodMatcher("org.hibernate.Session createSQLQuery(String)"),
			new MethodMatcher("org.hibernate.Session createNativeQuery(String)"),
			new MethodMatcher("org.hibernate.Session createNativeQuery(String, Class)"),
			
			// Spring JdbcTemplate
			new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate execute(String)"),
			new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate query(String, ..)"),
			new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate queryFor*(String, ..)"),
			new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate update(String, ..)"),
			new MethodMatcher("org.springframework.jdbc.core.JdbcTemplate batchUpdate(String[])"),
			
			// MyBatis
			new MethodMatcher("org.apache.ibatis.session.SqlSession select*(String, ..)"),
			new MethodMatcher("org.apache.ibatis.session.SqlSession insert(String, ..)"),
			new MethodMatcher("org.apache.ibatis.session.SqlSession update(String, ..)"),
			new MethodMatcher("org.apache.ibatis.session.SqlSession delete(String, ..)"),
			
			// JPA Query methods that accept SQL/JPQL queries
			new MethodMatcher("javax.persistence.EntityManager createQuery(String)"),
			new MethodMatcher("javax.persistence.EntityManager createQuery(String, Class)"),
			new MethodMatcher("jakarta.persistence.EntityManager createQuery(String)"),
			new MethodMatcher("jakarta.persistence.EntityManager createQuery(String, Class)"),
			
			// Hibernate HQL/SQL query methods
			new MethodMatcher("org.hibernate.Session createQuery(String)"),
			new MethodMatcher("org.hibernate.Session createQuery(String, Class)")
		};

		// Sanitizers/Blocking methods: Methods that prevent further taint propagation
		private static final MethodMatcher[] BLOCKING_METHODS = {
			// Input validation and escaping
			new MethodMatcher("org.apache.commons.lang3.StringEscapeUtils escapeSql(String)"),
			new MethodMatcher("org.springframework.web.util.HtmlUtils htmlEscape(String)"),
			new MethodMatcher("com.google.common.html.HtmlEscapers htmlEscaper()"),
			new MethodMatcher("* escapeSql*(..)"),
			new MethodMatcher("* sanitizeSql*(..)"),
			new MethodMatcher("* validateSql*(..)"),
			new MethodMatcher("* cleanSql*(..)"),
			
			// Input validation methods
			new MethodMatcher("* isValid*(..)"),
			new MethodMatcher("* isSafe*(..)"),
			new MethodMatcher("* checkSql*(..)"),
			
			// Pattern matching that might be used with validation
			new MethodMatcher("* matches(..)"),
			new MethodMatcher("java.lang.String matches(String)"),
			new MethodMatcher("java.util.regex.Pattern matcher(CharSequence)"),
			
			// Apache Commons Validator
			new MethodMatcher("org.apache.commons.validator.* validate*(..)")
		};

		/**
		 * Tags the value of any call matched by sourceMethods with SQL_INJECTION. anyMatchedCall
		 * does the matching, so a call that matches none of them adds no taint.
		 */
		@Override
		public Set<? extends TaintType> matchSource(Cursor cursor) {
			// Check for user input sources
			return TaintFlowSpec.anyMatchedCall(cursor, sourceMethods, StandardTaintType.SQL_INJECTION);
		}

		/**
		 * Reports SQL_INJECTION only for a matched sink call whose first argument carries the
		 * taint. For example, stmt.executeQuery(userSql) with the taint at index 0 returns the
		 * singleton. jdbcTemplate.update(sql, userValue) with the taint at index 1 returns the
		 * empty set, because the query string is not tainted.
		 */
		@Override
		public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
			// Flows that carry only other taint types, such as PII, are never reported here, even
			// when they reach an SQL call.
			if (!flowingTypes.contains(StandardTaintType.SQL_INJECTION)) {
				// An empty set means the node is not a sink for this flow.
				return Collections.emptySet();
			}

			// SQL injection occurs when tainted data reaches SQL execution methods
			// We check the argument position (the first argument contains the SQL string)
			if (cursor.getValue() instanceof MethodCall) {
				// getValue is generic, so the assignment infers MethodCall. The instanceof check
				// above keeps this cast from failing.
				MethodCall methodCall = cursor.getValue();
				// The method type can be null when the call could not be type-attributed. A null
				// type skips all sink matching.
				JavaType.Method methodType = methodCall.getMethodType();
				
				// Without a resolved type no matcher can run, so an unresolved call falls through
				// to the empty result.
				if (methodType != null) {
					// The loop returns on the first matcher that fits. Every sink checks the same
					// index, so the order of entries in sinkMethods does not change the result.
					for (MethodMatcher sinkMatcher : sinkMethods) {
						// Wildcard entries such as queryFor*(String, ..) and select*(String, ..)
						// let one matcher cover many overloads whose first parameter is the query
						// string.
						if (sinkMatcher.matches(methodType)) {
							// Check if tainted data is at the SQL parameter position (index 0)
							return context.isParameterIndex(0) ? Collections.singleton(StandardTaintType.SQL_INJECTION) : Collections.emptySet();
						}
					}
				}
			}

			// Reached for non-call nodes, for calls with an unresolved type and for calls that
			// match no sink.
			return Collections.emptySet();
		}

		/**
		 * Stops SQL_INJECTION propagation at any call matched by BLOCKING_METHODS. Most entries
		 * use a * declaring type, so they match a method of that name pattern on any type, for
		 * example isValidUser or matches.
		 */
		@Override
		public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
			// Uses the same anyMatchedCall helper as matchSource, so a matched call returns the
			// SQL_INJECTION tag and any other node returns no tag.
			return TaintFlowSpec.anyMatchedCall(cursor, BLOCKING_METHODS, StandardTaintType.SQL_INJECTION);
		}
	}
}
