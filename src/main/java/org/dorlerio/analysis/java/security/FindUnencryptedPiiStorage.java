package org.dorlerio.analysis.java.security;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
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

/**
 * Find unencrypted PII storage vulnerabilities using taint tracking analysis.
 * This recipe detects when personally identifiable information (PII) is stored
 * in databases, files, or other persistent storage without encryption.
 */
@SuppressWarnings("Lombok")
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindUnencryptedPiiStorage extends SimpleTaintTrackingRecipe {

	@Getter
	private final String displayName = "Find unencrypted PII storage";

	@Getter
	private final String description = "Identifies when personally identifiable information (PII) is stored in databases, files, or other persistent storage without encryption.";

	@Override
	protected TaintFlowSpec getTaintFlowSpec() {
		// Built anew per call; all pattern and matcher tables are static, so instances carry no
		// state of their own.
		return new UnencryptedPiiStorageSpec();
	}

	/**
	 * Sources here are names, not input APIs. Fields, identifiers and get* calls whose names look
	 * like PII start PII taint, which is reported if it reaches a storage argument without passing
	 * an encryption, encoding or hashing call.
	 */
	static class UnencryptedPiiStorageSpec implements TaintFlowSpec {

		// Common PII field name patterns for detection
		private static final Pattern[] PII_PATTERNS = {
			// Email patterns
			Pattern.compile(".*(?i)(email|mail).*"),
			
			// Social Security patterns
			Pattern.compile(".*(?i)(ssn|socialSecurity|social.*security).*"),
			
			// Credit card patterns
			Pattern.compile(".*(?i)(creditCard|credit.*card|card.*number|ccn).*"),
			
			// Name patterns
			Pattern.compile(".*(?i)(firstName|first.*name|fname).*"),
			Pattern.compile(".*(?i)(lastName|last.*name|lname|surname).*"),
			
			// Phone number patterns
			Pattern.compile(".*(?i)(phone|phoneNumber|mobile|cell).*"),
			
			// Address patterns (note: HomeAddress without "server/host/network" prefix)
			Pattern.compile(".*(?i)(homeAddress|address|street|city|state|zip).*"),
			
			// Date of birth patterns
			Pattern.compile(".*(?i)(dateOfBirth|date.*birth|dob).*"),
			
			// Password patterns
			Pattern.compile(".*(?i)(password|pwd|pass).*"),
			
			// Government ID patterns
			Pattern.compile(".*(?i)(passport).*"),
			Pattern.compile(".*(?i)(driverLicense|driver.*license|license.*number).*")
		};

		// Sinks: Storage operations that should not receive unencrypted PII
		private static final MethodMatcher[] SINKS = {
			// Database operations
			new MethodMatcher("java.sql.PreparedStatement setString(int, String)"),
			new MethodMatcher("java.sql.PreparedStatement setObject(int, Object)"),
			new MethodMatcher("java.sql.PreparedStatement setBytes(int, byte[])"),
			new MethodMatcher("java.sql.CallableStatement setString(..)"),
			new MethodMatcher("java.sql.CallableStatement setObject(..)"),
			new MethodMatcher("java.sql.CallableStatement setBytes(..)"),
			
			// JPA/Hibernate persistence
			new MethodMatcher("javax.persistence.EntityManager persist(Object)"),
			new MethodMatcher("javax.persistence.EntityManager merge(Object)"),
			new MethodMatcher("jakarta.persistence.EntityManager persist(Object)"),
			new MethodMatcher("jakarta.persistence.EntityManager merge(Object)"),
			new MethodMatcher("org.hibernate.Session save(Object)"),
			new MethodMatcher("org.hibernate.Session saveOrUpdate(Object)"),
			new MethodMatcher("org.springframework.data.repository.CrudRepository save(..)"),
			new MethodMatcher("org.springframework.data.jpa.repository.JpaRepository saveAndFlush(..)"),
			
			// File operations
			new MethodMatcher("java.io.FileWriter write(..)"),
			new MethodMatcher("java.io.FileOutputStream write(..)"),
			new MethodMatcher("java.io.RandomAccessFile write*(..)"),
			new MethodMatcher("java.io.ObjectOutputStream write*(..)"),
			new MethodMatcher("java.io.PrintWriter print*(..)"),
			new MethodMatcher("java.io.BufferedWriter write(..)"),
			new MethodMatcher("java.nio.file.Files write(..)"),
			new MethodMatcher("java.nio.file.Files writeString(..)"),
			
			// Configuration storage
			new MethodMatcher("java.util.Properties setProperty(String, String)"),
			new MethodMatcher("java.util.Properties put(Object, Object)"),
			new MethodMatcher("android.content.SharedPreferences.Editor putString(String, String)"),
			new MethodMatcher("android.content.SharedPreferences.Editor put*(String, ..)"),
			new MethodMatcher("java.util.prefs.Preferences put(String, String)"),
			new MethodMatcher("java.util.prefs.Preferences putByteArray(String, byte[])"),
			
			// NoSQL databases
			new MethodMatcher("com.mongodb.client.MongoCollection insertOne(..)"),
			new MethodMatcher("com.mongodb.client.MongoCollection insertMany(..)"),
			new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate save(..)"),
			new MethodMatcher("org.springframework.data.mongodb.core.MongoTemplate insert(..)"),
			
			// Redis and caches
			new MethodMatcher("redis.clients.jedis.Jedis set(String, String)"),
			new MethodMatcher("org.springframework.data.redis.core.RedisTemplate opsForValue()"),
			new MethodMatcher("org.springframework.cache.Cache put(Object, Object)")
		};

		// Sanitizers: encryption/hashing methods that remove taint
		private static final MethodMatcher[] TAINT_REMOVERS = {
			// Encryption methods
			new MethodMatcher("javax.crypto.Cipher doFinal(..)"),
			new MethodMatcher("javax.crypto.CipherOutputStream write(..)"),
			new MethodMatcher("java.security.MessageDigest digest(..)"),
			
			// Spring Security
			new MethodMatcher("org.springframework.security.crypto.encrypt.TextEncryptor encrypt(..)"),
			new MethodMatcher("org.springframework.security.crypto.password.PasswordEncoder encode(..)"),
			
			// Apache Commons
			new MethodMatcher("org.apache.commons.codec.digest.DigestUtils sha*(..)"),
			
			// Google Tink
			new MethodMatcher("com.google.crypto.tink.Aead encrypt(..)"),
			
			// BouncyCastle
			new MethodMatcher("org.bouncycastle.crypto.* doFinal(..)"),
			
			// Custom encryption methods (pattern-based)
			new MethodMatcher("* encrypt*(..)"),
			new MethodMatcher("* encode*(..)"),
			new MethodMatcher("* cipher*(..)"),
			new MethodMatcher("* hash*(..)"),
			new MethodMatcher("* tokenize*(..)"),
			new MethodMatcher("* anonymize*(..)"),
			new MethodMatcher("* pseudonymize*(..)")
		};

		/**
		 * Each branch returns a single PII tag; a node matching none of the three shapes yields an
		 * empty set.
		 */
		@Override
		public Set<? extends TaintType> matchSource(Cursor cursor) {
			// Detect PII data sources
			Object value = cursor.getValue();
			
			// Check for PII field access
			if (value instanceof J.FieldAccess) {
				J.FieldAccess fieldAccess = (J.FieldAccess) value;
				// A field access without a resolved field type is not a source, even if the
				// written name looks like PII.
				JavaType.Variable variable = fieldAccess.getName().getFieldType();
				if (variable != null && isPiiField(variable.getName())) {
					return Collections.singleton(StandardTaintType.PII);
				}
			}
			
			// Check for identifiers with PII names
			if (value instanceof J.Identifier) {
				J.Identifier identifier = (J.Identifier) value;
				// Only the simple name is tested, with no type check, so locals and parameters
				// count as much as fields, e.g. userEmail or pwd.
				String name = identifier.getSimpleName();
				if (isPiiField(name)) {
					return Collections.singleton(StandardTaintType.PII);
				}
			}
			
			// Check for getter method calls that return PII
			if (value instanceof J.MethodInvocation) {
				J.MethodInvocation mi = (J.MethodInvocation) value;
				JavaType.Method method = mi.getMethodType();
				if (method != null) {
					String methodName = method.getName();
					// The resolved method name is used, and the get prefix is stripped before
					// matching: getEmail tests Email, while getIpAddress tests IpAddress and is
					// then excluded. Calls without a resolved type are never sources.
					if (methodName.startsWith("get") && isPiiField(methodName.substring(3))) {
						return Collections.singleton(StandardTaintType.PII);
					}
				}
			}

			return Collections.emptySet();
		}

		@Override
		public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
			// Only PII taint can produce a finding here; other flowing types are ignored.
			if (!flowingTypes.contains(StandardTaintType.PII)) {
				return Collections.emptySet();
			}

			if (cursor.getValue() instanceof MethodCall) {
				MethodCall methodCall = cursor.getValue();
				JavaType.Method methodType = methodCall.getMethodType();
				
				if (methodType != null) {
					for (MethodMatcher sinkMatcher : SINKS) {
						// The first matching sink decides which argument must carry the PII.
						// Statement setters use index 1 because index 0 is the placeholder number,
						// e.g. setString(1, email). setProperty, set and put* calls use index 1, the
						// value of a key-value pair, as in Properties.put, Jedis.set or Cache.put.
						// Files.write and writeString use index 1, the content after the path.
						// Every other sink uses index 0.
						if (sinkMatcher.matches(methodType)) {
							String methodName = methodType.getName();
							// This is a substring test on the fully qualified name, so any
							// declaring type containing PreparedStatement or CallableStatement
							// takes the statement branch.
							String declaringType = methodType.getDeclaringType().getFullyQualifiedName();
							
							// Database operations: PII in prepared statement parameters (visible flow)
							if (declaringType.contains("PreparedStatement") || 
								declaringType.contains("CallableStatement")) {
								// For database operations, check if PII is being set as a parameter (index 1)
								return context.isParameterIndex(1) ? Collections.singleton(StandardTaintType.PII) : Collections.emptySet();
							}
							
							// Configuration storage: tainted data goes in value position  
							// SharedPreferences, Properties, Jedis: putString(key, value), setProperty(key, value), set(key, value)
							if ("setProperty".equals(methodName) || "set".equals(methodName) || methodName.startsWith("put")) {
								// For configuration storage, the tainted data (PII) goes in the value (second parameter)
								return context.isParameterIndex(1) ? Collections.singleton(StandardTaintType.PII) : Collections.emptySet();
							}
							
							// Files.write(path, bytes) and Files.writeString(path, text): the content
							// follows the path
							if ("java.nio.file.Files".equals(declaringType)) {
								return context.isParameterIndex(1) ? Collections.singleton(StandardTaintType.PII) : Collections.emptySet();
							}
							
							// File operations and other sinks: PII is the data to store (visible flow)
							// (persist, save, write, etc.)
							return context.isParameterIndex(0) ? Collections.singleton(StandardTaintType.PII) : Collections.emptySet();
						}
					}
					
					// Exclude System.out and System.err
					if (methodCall instanceof J.MethodInvocation) {
						J.MethodInvocation mi = (J.MethodInvocation) methodCall;
						if (mi.getSelect() instanceof J.FieldAccess) {
							J.FieldAccess fa = (J.FieldAccess) mi.getSelect();
							// Only the literal shape System.out or System.err with a bare System
							// identifier matches; a fully qualified java.lang.System.out has a
							// field access as target and is not caught here.
							if (("out".equals(fa.getSimpleName()) || "err".equals(fa.getSimpleName())) &&
								fa.getTarget() instanceof J.Identifier &&
								"System".equals(((J.Identifier) fa.getTarget()).getSimpleName())) {
								// Don't report System.out/err usage
								return Collections.emptySet();
							}
						}
					}
					
					// File operations pattern (broader matching for flexibility)
					if (context.isParameter()) {
						// Fallback for calls matching no entry in SINKS: the method name alone
						// decides, whatever the declaring type, so a custom repository's
						// save(user) is reported when the PII sits at argument 0.
						String methodName = methodType.getName();
						if ("persist".equals(methodName) || "merge".equals(methodName) || "save".equals(methodName) ||
							"saveAndFlush".equals(methodName) || "saveOrUpdate".equals(methodName) ||
							"write".equals(methodName) || "writeString".equals(methodName) ||
							"println".equals(methodName) || "print".equals(methodName)) {
							return context.isParameterIndex(0) ? Collections.singleton(StandardTaintType.PII) : Collections.emptySet();
						}
					}
				}
			}

			return Collections.emptySet();
		}

		@Override
		public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
			return TaintFlowSpec.anyMatchedCall(cursor, TAINT_REMOVERS, StandardTaintType.PII);
		}

		/**
		 * Each pattern is wrapped in .* on both sides and applied with matches(), so it acts as a
		 * case-insensitive substring test on the keyword: customerEmail and homeAddress match, and
		 * null never does.
		 */
		private boolean isPiiField(@Nullable String name) {
			if (name == null) {
				return false;
			}
			
			// Check against all PII patterns
			for (Pattern pattern : PII_PATTERNS) {
				// The first matching pattern ends the search, and the infrastructure exclusion is
				// then applied to the whole name, whichever pattern matched. serverAddress and
				// ipAddress give false, and so does emailServerAddress, even though it contains
				// email.
				if (pattern.matcher(name).matches()) {
					// But exclude known infrastructure patterns (ipAddress alone, not homeAddress)
					// HomeAddress and similar personal addresses should be detected
					// Only exclude server/host/network addresses. ip counts only as a word of its
					// own (ipAddress, clientIpAddress, IP_ADDRESS), not inside shippingAddress.
					return !name.matches("(?i).*(server|host|network|(?-i:(?<![A-Za-z])ip|(?<![A-Z])I[pP])|url|endpoint|base).*address.*");
				}
			}
			// No PII keyword appears anywhere in the name.
			return false;
		}
	}
}
