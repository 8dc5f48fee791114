/*
 * Supplies the taint rules for personal data. matchSource marks an expression as a PII source when
 * it reads a field, an identifier or a getter whose name or annotations look personal.
 * matchTaintRemovers clears that taint at calls that look like encryption, hashing, masking or
 * consent checks. isBarrierGuard picks condition calls that guard one branch. The name patterns
 * here match anywhere in a name, so they are much broader than PiiDetector's exact ones. The class
 * holds no instance state.
 */
package org.dorlerio.analysis.java.privacy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * Flow specification for tracking privacy-sensitive data like PII.
 *
 * Detects exposure of personally identifiable information (PII) by tracking:
 * - Fields marked with privacy annotations or naming patterns
 * - Common PII field names (email, phone, ssn, etc.)
 * - Sanitization methods that remove sensitivity
 */
public abstract class PrivacyFlowSpec implements TaintFlowSpec {

    /**
     * Each pattern matches if its words appear anywhere in the name, ignoring case. Short
     * alternatives therefore catch widely: 'className' hits name, 'settings' hits tin, and
     * 'passive' hits pass. Iteration order of the set does not matter, because callers only need
     * any one match.
     */
    private static final Set<Pattern> PII_FIELD_PATTERNS = new HashSet<>(Arrays.asList(
            // Names
            Pattern.compile(".*(?i)(firstname|first.*name|fname).*"),
            Pattern.compile(".*(?i)(lastname|last.*name|lname|surname).*"),
            Pattern.compile(".*(?i)(fullname|full.*name|name).*"),
            // Contact
            Pattern.compile(".*(?i)(email|mail).*"),
            Pattern.compile(".*(?i)(phone|mobile|cell).*"),
            Pattern.compile(".*(?i)(address|street|city|state|zip).*"),
            // Identity
            Pattern.compile(".*(?i)(ssn|social.*security).*"),
            Pattern.compile(".*(?i)(passport).*"),
            Pattern.compile(".*(?i)(driver.*license|license.*number).*"),
            Pattern.compile(".*(?i)(birth.*date|date.*birth|dob).*"),
            // Financial
            Pattern.compile(".*(?i)(credit.*card|card.*number|ccn).*"),
            Pattern.compile(".*(?i)(bank.*account|account.*number).*"),
            Pattern.compile(".*(?i)(tax.*id|tin).*"),
            // Authentication
            Pattern.compile(".*(?i)(password|pwd|pass|secret).*"),
            Pattern.compile(".*(?i)(api.*key|apikey|access.*key|secret.*key).*"),
            Pattern.compile(".*(?i)(userid|user.*id).*"),
            // Health
            Pattern.compile(".*(?i)(medical.*record|health.*record).*"),
            // Biometric
            Pattern.compile(".*(?i)(biometric).*"),
            // Employment
            Pattern.compile(".*(?i)(salary|income|wage).*"),
            // National identifiers
            Pattern.compile(".*(?i)(national.*id|citizen.*id).*")
    ));

    /**
     * This list is shorter than PiiDetector's, so GDPR and PrivacyProtected are not recognised by
     * this class.
     */
    private static final Set<String> PII_ANNOTATIONS = new HashSet<>(Arrays.asList(
            "Sensitive", "PersonalData", "PII", "PrivateData",
            "SensitiveData", "Confidential"
    ));

    /**
     * These are substring patterns on method names, so 'hashCode' and 'maskedView' both count as
     * sanitizers.
     */
    private static final Set<Pattern> SANITIZATION_PATTERNS = new HashSet<>(Arrays.asList(
            Pattern.compile(".*(?i)(encrypt|cipher).*"),
            Pattern.compile(".*(?i)(hash|digest).*"),
            Pattern.compile(".*(?i)(anonymize|pseudonymize).*"),
            Pattern.compile(".*(?i)(redact|mask|obfuscate).*"),
            Pattern.compile(".*(?i)(tokenize).*")
    ));

    /**
     * Check if a variable contains PII based on naming patterns or annotations
     */
    protected boolean isPiiField(JavaType.@Nullable Variable variable) {
        if (variable == null) {
            return false;
        }

        // Check annotations first
        List<JavaType.FullyQualified> annotations = variable.getAnnotations();
        // Annotations are checked before the name. Either the simple name or a dotted suffix of
        // the fully qualified name is enough, as in PiiDetector.
        if (!annotations.isEmpty()) {
            for (JavaType.FullyQualified annotation : annotations) {
                String simpleName = annotation.getClassName();
                if (PII_ANNOTATIONS.contains(simpleName)) {
                    return true;
                }
                // Also check fully qualified names
                String fqn = annotation.getFullyQualifiedName();
                for (String piiAnnotation : PII_ANNOTATIONS) {
                    if (fqn.endsWith("." + piiAnnotation)) {
                        return true;
                    }
                }
            }
        }

        // Check field name patterns
        String fieldName = variable.getName();
        // Any single pattern is enough; for example 'contactEmail' matches through mail.
        for (Pattern pattern : PII_FIELD_PATTERNS) {
            if (pattern.matcher(fieldName).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a method invocation is sanitizing data
     */
    protected boolean isSanitizationMethod(J.MethodInvocation methodInvocation) {
        // Check method name patterns first
        String simpleName = methodInvocation.getSimpleName();
        // The written simple name is tried first, so a call with no resolved type can still count
        // as a sanitizer.
        for (Pattern pattern : SANITIZATION_PATTERNS) {
            if (pattern.matcher(simpleName).matches()) {
                return true;
            }
        }

        // Then check the resolved method type, when available
        JavaType.Method method = methodInvocation.getMethodType();
        // Without a resolved method type there is no declaring type to inspect, so the answer is
        // false.
        if (method == null) {
            return false;
        }

        String methodName = method.getName();
        for (Pattern pattern : SANITIZATION_PATTERNS) {
            if (pattern.matcher(methodName).matches()) {
                return true;
            }
        }

        // Check if it's from a crypto/security library
        String declaringType = method.getDeclaringType().getFullyQualifiedName();
        // These are case-sensitive substring tests on the declaring type's full name. Any method
        // of a class in javax.crypto or java.security, or of MessageDigest itself, counts as a
        // sanitizer whatever it is called.
        return declaringType.contains("crypto") || declaringType.contains("security") ||
                declaringType.contains("cipher") || declaringType.contains("MessageDigest");
    }

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        // Returns a new single-element set holding PII for a matching expression, and a new empty
        // set otherwise, so each call gets its own mutable set.
        if (cursor.getValue() instanceof Expression) {
            Expression expression = cursor.getValue();

            if (accessesPiiField(expression)) {
                return new HashSet<>(Arrays.asList(StandardTaintType.PII));
            }
        }
        return new HashSet<>();
    }

    /**
     * Check if an expression accesses a field containing PII
     */
    protected boolean accessesPiiField(Expression expression) {
        // For a field access only the resolved field decides. If its type is missing the result is
        // false, with no fallback to the name, unlike the identifier case below.
        if (expression instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) expression;
            JavaType.Variable variable = fieldAccess.getName().getFieldType();
            if (variable != null) {
                return isPiiField(variable);
            }
        } else if (expression instanceof J.Identifier) {
            J.Identifier identifier = (J.Identifier) expression;
            // When the identifier has field type information, annotations and name are checked
            // through isPiiField. Otherwise only the written name is tested.
            JavaType.Variable variable = identifier.getFieldType();
            if (variable != null) {
                return isPiiField(variable);
            }
            // Fallback to name checking
            String name = identifier.getSimpleName();
            for (Pattern pattern : PII_FIELD_PATTERNS) {
                if (pattern.matcher(name).matches()) {
                    return true;
                }
            }
        } else if (expression instanceof J.MethodInvocation) {
            J.MethodInvocation methodInvocation = (J.MethodInvocation) expression;
            JavaType.Method method = methodInvocation.getMethodType();
            // The length check leaves at least one character after 'get' for the case change
            // below. The result depends only on the method's name, not on what the method returns.
            if (method != null && method.getName().startsWith("get") && method.getName().length() > 3) {
                // Check getter patterns
                String fieldName = method.getName().substring(3);
                // Lower-cases the first letter, so getEmailAddress gives emailAddress, which
                // matches the mail pattern. A method named 'getter' gives 'ter' and is tested the
                // same way.
                fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
                for (Pattern pattern : PII_FIELD_PATTERNS) {
                    if (pattern.matcher(fieldName).matches()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Set<? extends TaintType> matchTaintRemovers(Cursor cursor) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation methodInvocation = cursor.getValue();

            // Both sanitizer-like calls and the four consent-style checks clear PII taint at this
            // call.
            if (isSanitizationMethod(methodInvocation)) {
                return new HashSet<>(Arrays.asList(StandardTaintType.PII));
            }

            // Special case for privacy checks
            JavaType.Method method = methodInvocation.getMethodType();
            // The resolved name is preferred, and the simple name is used only when no method type
            // is available.
            if (method != null) {
                String methodName = method.getName();
                if ("hasConsent".equals(methodName) || "isAnonymized".equals(methodName) ||
                        "isEncrypted".equals(methodName) || "canAccessPii".equals(methodName)) {
                    return new HashSet<>(Arrays.asList(StandardTaintType.PII));
                }
            } else {
                // Fallback to simple name
                String simpleName = methodInvocation.getSimpleName();
                if ("hasConsent".equals(simpleName) || "isAnonymized".equals(simpleName) ||
                        "isEncrypted".equals(simpleName) || "canAccessPii".equals(simpleName)) {
                    return new HashSet<>(Arrays.asList(StandardTaintType.PII));
                }
            }
        }
        return new HashSet<>();
    }

    /**
     * branch tells which outcome of the condition is being asked about. A true result from a
     * consent-style check, or a false result from isPublic or isUnencrypted, counts as a barrier,
     * and unresolved calls never count.
     */
    public boolean isBarrierGuard(Cursor cursor, boolean branch) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation methodInvocation = cursor.getValue();
            JavaType.Method method = methodInvocation.getMethodType();

            if (method != null) {
                String methodName = method.getName();

                // Check for consent/privacy checks
                if (branch && ("hasConsent".equals(methodName) || "isAnonymized".equals(methodName) ||
                        "isEncrypted".equals(methodName) || "canAccessPii".equals(methodName))) {
                    return true;
                }
                // Check for negative cases
                if (!branch && ("isPublic".equals(methodName) || "isUnencrypted".equals(methodName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists common string transformations whose results carry the taint onward. Only calls with a
     * resolved method type qualify.
     */
    public boolean isAdditionalFlowStep(Cursor cursor, int parameterIndex) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation methodInvocation = cursor.getValue();
            JavaType.Method method = methodInvocation.getMethodType();

            if (method != null) {
                String methodName = method.getName();
                // Data transformation methods that propagate PII
                return "substring".equals(methodName) || "split".equals(methodName) ||
                        "replace".equals(methodName) || "concat".equals(methodName) ||
                        "format".equals(methodName) || "toString".equals(methodName) ||
                        "valueOf".equals(methodName);
            }
        }
        return false;
    }

    /**
     * Uses the same source test as matchSource and returns null when the expression is not a PII
     * read.
     */
    public @Nullable String getDescription(Cursor cursor) {
        if (cursor.getValue() instanceof Expression) {
            Expression expr = cursor.getValue();
            if (accessesPiiField(expr)) {
                return "Privacy violation: PII is being exposed without proper sanitization";
            }
        }
        return null;
    }

    /**
     * Returns fixed text regardless of the cursor or the taint types, as does getSinkMessage.
     */
    @Override
    public @Nullable String getSourceMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
        return "PII data";
    }

    @Override
    public @Nullable String getSinkMessage(Cursor cursor, Set<? extends TaintType> taintTypes) {
        return "PII exposure";
    }
}
