/*
 * Classifies a variable as personal data by running ordered checks in detectPii. A null variable,
 * an exact name from a fixed exclusion list, or a name with a component-like suffix yields empty.
 * Otherwise a privacy annotation wins with full confidence. Next the variable name is tried
 * against ordered name patterns. Last, the class name of its type is tried against the same
 * patterns with reduced confidence. The tables are static and filled once at class load, so none
 * of the methods keeps state, and isPiiType is a separate substring test on a type's fully
 * qualified name that detectPii never calls.
 */
package org.dorlerio.analysis.java.privacy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;

/**
 * Detects Personally Identifiable Information (PII) in Java code.
 */
public class PiiDetector {

    /**
     * Maps each name pattern to the result returned on a match, and the first matching entry wins.
     * Every pattern is anchored and case-insensitive, so 'EMAIL' matches the email entry but
     * 'primaryEmail' does not.
     */
    private static final Map<Pattern, PiiField> PII_PATTERNS;

    static {
        // A LinkedHashMap keeps insertion order, and that is the order in which detectPii tries
        // the patterns. With a plain HashMap the trial order would be unspecified.
        Map<Pattern, PiiField> patterns = new LinkedHashMap<>();

        // Identity information patterns
        patterns.put(Pattern.compile("^(?i)(ssn|socialSecurityNumber|social_security_number)$"),
                    new PiiField("Social Security Number", PiiCategory.IDENTITY, 95));
        patterns.put(Pattern.compile("^(?i)(passportNumber|passport_number|passportId|passport_id)$"),
                    new PiiField("Passport Number", PiiCategory.IDENTITY, 95));
        patterns.put(Pattern.compile("^(?i)(driverLicense|driver_license|licenseNumber|license_number|dlNumber|dl_number)$"),
                    new PiiField("Driver's License", PiiCategory.IDENTITY, 95));
        patterns.put(Pattern.compile("^(?i)(firstName|first_name|fname|givenName|given_name)$"),
                    new PiiField("First Name", PiiCategory.IDENTITY, 85));
        patterns.put(Pattern.compile("^(?i)(lastName|last_name|lname|surname|familyName|family_name)$"),
                    new PiiField("Last Name", PiiCategory.IDENTITY, 85));
        patterns.put(Pattern.compile("^(?i)(fullName|full_name|displayName|display_name)$"),
                    new PiiField("Full Name", PiiCategory.IDENTITY, 85));
        patterns.put(Pattern.compile("^(?i)(userName|user_name|username|loginName|login_name)$"),
                    new PiiField("Username", PiiCategory.IDENTITY, 80));
        patterns.put(Pattern.compile("^(?i)(userId|user_id|userIdentifier|user_identifier)$"),
                    new PiiField("User ID", PiiCategory.IDENTITY, 85));
        patterns.put(Pattern.compile("^(?i)(personalName|person_name|contactName|contact_name)$"),
                    new PiiField("Personal Name", PiiCategory.IDENTITY, 80));

        // Contact information patterns
        patterns.put(Pattern.compile("^(?i)(email|emailAddress|email_address|userEmail|user_email|contactEmail|contact_email)$"),
                    new PiiField("Email Address", PiiCategory.CONTACT, 90));
        patterns.put(Pattern.compile("^(?i)(phoneNumber|phone_number|mobileNumber|mobile_number|cellNumber|cell_number|telephone|contactPhone|contact_phone)$"),
                    new PiiField("Phone Number", PiiCategory.CONTACT, 85));
        patterns.put(Pattern.compile("^(?i)(streetAddress|street_address|homeAddress|home_address|mailingAddress|mailing_address|physicalAddress|physical_address)$"),
                    new PiiField("Physical Address", PiiCategory.CONTACT, 80));
        // Generic words such as city and state are matched only as the whole name, so a field
        // named 'state' scores 75 here while 'stateCode' does not match.
        patterns.put(Pattern.compile("^(?i)(city|state|province|postalCode|postal_code|zipCode|zip_code)$"),
                    new PiiField("Address Component", PiiCategory.CONTACT, 75));

        // Financial information patterns
        patterns.put(Pattern.compile("^(?i)(creditCard|credit_card|cardNumber|card_number|ccNumber|cc_number|creditCardNumber|credit_card_number)$"),
                    new PiiField("Credit Card Number", PiiCategory.FINANCIAL, 95));
        patterns.put(Pattern.compile("^(?i)(bankAccount|bank_account|accountNumber|account_number|iban|routingNumber|routing_number)$"),
                    new PiiField("Bank Account", PiiCategory.FINANCIAL, 95));
        patterns.put(Pattern.compile("^(?i)(taxId|tax_id|tin|ein|taxIdentificationNumber|tax_identification_number)$"),
                    new PiiField("Tax ID", PiiCategory.FINANCIAL, 90));
        patterns.put(Pattern.compile("^(?i)(cvv|cvc|securityCode|security_code|cardSecurityCode|card_security_code)$"),
                    new PiiField("Card Security Code", PiiCategory.FINANCIAL, 95));

        // Health information patterns
        patterns.put(Pattern.compile("^(?i)(medicalRecord|medical_record|healthRecord|health_record|patientId|patient_id|patientNumber|patient_number)$"),
                    new PiiField("Medical Record", PiiCategory.HEALTH, 95));
        patterns.put(Pattern.compile("^(?i)(diagnosis|prescription|medication|medicalHistory|medical_history)$"),
                    new PiiField("Health Data", PiiCategory.HEALTH, 85));

        // Authentication information patterns
        patterns.put(Pattern.compile("^(?i)(password|pwd|userPassword|user_password|accountPassword|account_password)$"),
                    new PiiField("Password", PiiCategory.AUTHENTICATION, 95));
        patterns.put(Pattern.compile("^(?i)(apiKey|api_key|accessKey|access_key|secretKey|secret_key|privateKey|private_key)$"),
                    new PiiField("API Key", PiiCategory.AUTHENTICATION, 95));
        patterns.put(Pattern.compile("^(?i)(securityQuestion|security_question|secretAnswer|secret_answer)$"),
                    new PiiField("Security Question", PiiCategory.AUTHENTICATION, 90));

        // Biometric information patterns
        patterns.put(Pattern.compile("^(?i)(fingerprint|biometric|biometricData|biometric_data|faceId|face_id|retinaScan|retina_scan)$"),
                    new PiiField("Biometric Data", PiiCategory.BIOMETRIC, 95));

        // Demographic information patterns
        patterns.put(Pattern.compile("^(?i)(birthDate|birth_date|dateOfBirth|date_of_birth|dob)$"),
                    new PiiField("Birth Date", PiiCategory.DEMOGRAPHIC, 85));
        patterns.put(Pattern.compile("^(?i)(gender|sex|userGender|user_gender)$"),
                    new PiiField("Gender", PiiCategory.DEMOGRAPHIC, 70));
        patterns.put(Pattern.compile("^(?i)(nationality|citizenship|countryOfOrigin|country_of_origin)$"),
                    new PiiField("Nationality", PiiCategory.DEMOGRAPHIC, 75));

        // Employment information patterns
        patterns.put(Pattern.compile("^(?i)(salary|income|wage|compensation|annualSalary|annual_salary)$"),
                    new PiiField("Salary", PiiCategory.EMPLOYMENT, 85));
        patterns.put(Pattern.compile("^(?i)(employeeId|employee_id|empId|emp_id|staffId|staff_id|employeeNumber|employee_number)$"),
                    new PiiField("Employee ID", PiiCategory.EMPLOYMENT, 80));

        // Wrapped read-only so the shared static table cannot be altered after class
        // initialisation.
        PII_PATTERNS = Collections.unmodifiableMap(patterns);
    }

    /**
     * Simple annotation names treated as privacy markers. hasPiiAnnotation also accepts any fully
     * qualified name ending in a dot plus one of these, so 'x.y.PII' counts.
     */
    private static final Set<String> PII_ANNOTATIONS = new HashSet<>(Arrays.asList(
            "Sensitive",
            "PersonalData",
            "PII",
            "PrivateData",
            "SensitiveData",
            "Confidential",
            "GDPR",
            "PrivacyProtected"
    ));
    
    /**
     * Exact, case-sensitive names that detectPii rejects before any other check. Because the
     * lookup is exact, 'userName' is rejected here, while 'username' and 'user_name' still reach
     * the Username pattern and are reported at 80.
     */
    private static final Set<String> FALSE_POSITIVE_CONTEXTS = new HashSet<>(Arrays.asList(
            "className",
            "methodName",
            "fieldName",
            "packageName",
            "moduleName",
            "fileName",
            "pathName",
            "hostName",
            "serverName",
            "domainName",
            "tableName",
            "columnName",
            "schemaName",
            "databaseName",
            "userName",
            "groupName",
            "roleName",
            "appName",
            "serviceName",
            "componentName",
            "beanName",
            "propertyName",
            "parameterName",
            "variableName",
            "attributeName",
            "mailbox",
            "mailServer",
            "mailHost",
            "mailProtocol",
            "mailSession",
            "mailTransport",
            "mailFolder",
            "mailStore",
            "mailProvider"
    ));

    /**
     * Categories of PII data
     */
    public enum PiiCategory {
        /**
         * Each constant carries a display label and a short example list. detectPii reports
         * IDENTITY for every annotation hit, whatever the annotated data is.
         */
        IDENTITY("Identity Information", "Name, SSN, Passport, Driver's License"),
        CONTACT("Contact Information", "Email, Phone, Address"),
        FINANCIAL("Financial Information", "Credit Card, Bank Account, Tax ID"),
        HEALTH("Health Information", "Medical Records, Health Data"),
        AUTHENTICATION("Authentication Data", "Password, Security Questions"),
        BIOMETRIC("Biometric Data", "Fingerprints, Face Recognition"),
        DEMOGRAPHIC("Demographic Information", "Birth Date, Gender, Nationality"),
        EMPLOYMENT("Employment Information", "Salary, Employee ID");

        @Getter
        private final String displayName;
        @Getter
        private final String description;

        PiiCategory(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

    }

    /**
     * Represents a field containing PII
     */
    @Value
    @EqualsAndHashCode
    public static class PiiField {
        /**
         * Holds the pattern's label, such as 'Email Address', for name and type hits, but the
         * variable's own name for annotation hits, so its meaning depends on which check produced
         * it.
         */
        String fieldName;
        PiiCategory category;
        int confidenceScore; // 0-100

        public PiiField(String fieldName, PiiCategory category, int confidenceScore) {
            this.fieldName = fieldName;
            this.category = category;
            this.confidenceScore = confidenceScore;
        }
    }

    /**
     * Checks if a variable contains PII based on its type or name.
     *
     * @param variable The variable to check
     * @return Optional containing PII field information if detected
     */
    public static Optional<PiiField> detectPii(JavaType.@Nullable Variable variable) {
        if (variable == null) {
            return Optional.empty();
        }
        
        // The exclusion list and the case-sensitive suffix tests run before the annotation check.
        // A field named 'userConfig' or 'className' therefore returns empty even if it carries a
        // privacy annotation, while 'emailtype' is not excluded.
        String fieldName = variable.getName();
        
        // Check if this is a false positive context (e.g., className, methodName, mailbox)
        if (FALSE_POSITIVE_CONTEXTS.contains(fieldName)) {
            return Optional.empty();
        }
        
        // Additional check for field names ending with certain suffixes that indicate non-PII
        if (fieldName.endsWith("Class") || fieldName.endsWith("Type") || 
            fieldName.endsWith("Handler") || fieldName.endsWith("Manager") ||
            fieldName.endsWith("Service") || fieldName.endsWith("Controller") ||
            fieldName.endsWith("Repository") || fieldName.endsWith("Factory") ||
            fieldName.endsWith("Builder") || fieldName.endsWith("Config") ||
            fieldName.endsWith("Settings") || fieldName.endsWith("Options")) {
            return Optional.empty();
        }

        // First check for PII annotations
        if (hasPiiAnnotation(variable)) {
            // Annotation hits ignore the name and report IDENTITY at 100, above the 95 that is the
            // highest score any pattern gives.
            return Optional.of(new PiiField(
                    variable.getName(),
                    PiiCategory.IDENTITY,
                    100
            ));
        }

        // Check field name patterns
        for (Map.Entry<Pattern, PiiField> entry : PII_PATTERNS.entrySet()) {
            // matches() requires the whole name to fit. The first entry in table order that fits
            // is returned as is, so callers receive the shared static PiiField instance.
            Matcher matcher = entry.getKey().matcher(fieldName);
            if (matcher.matches()) {
                return Optional.of(entry.getValue());
            }
        }

        // Check type patterns
        if (variable.getType() instanceof JavaType.Class) {
            // Reached only when no name pattern fits. If the variable's type is not a
            // JavaType.Class, the method goes straight to returning empty.
            String typeName = ((JavaType.Class) variable.getType()).getClassName();
            
            // Skip configuration types
            if (typeName.endsWith("Config") || typeName.endsWith("Settings") ||
                typeName.endsWith("Options") || typeName.endsWith("Properties")) {
                // Properties is excluded for type names here, though it is not one of the
                // variable-name suffixes above.
                return Optional.empty();
            }
            
            for (Map.Entry<Pattern, PiiField> entry : PII_PATTERNS.entrySet()) {
                // The type's name is tested against the same anchored patterns, so a class named
                // 'Email' or 'Password' matches but 'EmailAddressDto' does not.
                Matcher matcher = entry.getKey().matcher(typeName);
                if (matcher.matches()) {
                    // Lower confidence for type-based detection
                    PiiField original = entry.getValue();
                    // Confidence drops by 10 but never below 70. A 95 entry becomes 85,
                    // Nationality at 75 becomes 70 rather than 65, and Gender at 70 stays at 70.
                    return Optional.of(new PiiField(
                            original.getFieldName(),
                            original.getCategory(),
                            Math.max(70, original.getConfidenceScore() - 10)
                    ));
                }
            }
        }

        // Empty means no check fired, not that the variable is known to hold no personal data.
        return Optional.empty();
    }

    /**
     * Checks if a variable has PII-related annotations.
     *
     * @param variable The variable to check
     * @return true if the variable has any PII annotation
     */
    public static boolean hasPiiAnnotation(JavaType.Variable variable) {
        // The variable must be non-null. detectPii checks for null before calling, but direct
        // callers must ensure it themselves.
        for (JavaType.FullyQualified annotation : variable.getAnnotations()) {
            String simpleName = annotation.getClassName();
            if (PII_ANNOTATIONS.contains(simpleName)) {
                return true;
            }
            
            // Check fully qualified names
            String fqn = annotation.getFullyQualifiedName();
            for (String piiAnnotation : PII_ANNOTATIONS) {
                // The leading dot stops partial matches, so 'x.MyPII' is rejected while 'x.y.PII'
                // is accepted.
                if (fqn.endsWith("." + piiAnnotation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a type is typically used for storing PII.
     *
     * @param type The JavaType to check
     * @return true if the type is a known PII container
     */
    public static boolean isPiiType(@Nullable JavaType type) {
        if (type == null) {
            return false;
        }

        // When asFullyQualified yields null, the empty string matches none of the substrings
        // below, so the result is false.
        JavaType.FullyQualified fqn = TypeUtils.asFullyQualified(type);
        String typeName = fqn != null ? fqn.getFullyQualifiedName() : "";
        
        // These are case-sensitive substring tests on the full name, so 'com.x.UserProfileDto' and
        // 'CreditCardValidator' both count.
        return typeName.contains("PersonalData") ||
               typeName.contains("UserProfile") ||
               typeName.contains("CustomerInfo") ||
               typeName.contains("PatientRecord") ||
               typeName.contains("EmployeeData") ||
               typeName.contains("CreditCard") ||
               typeName.contains("BankAccount") ||
               typeName.contains("SocialSecurity");
    }
}
