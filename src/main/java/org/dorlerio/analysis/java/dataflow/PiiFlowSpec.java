package org.dorlerio.analysis.java.dataflow;

import java.util.Collections;
import java.util.Set;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.privacy.PrivacyFlowSpec;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.StandardTaintType;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;

/**
 * Detects PII (Personally Identifiable Information) data reaching sinks.
 * 
 * This flow specification identifies:
 * - PII fields: email, ssn, socialSecurity, creditCard, firstName, lastName, phoneNumber, homeAddress,
 *   dateOfBirth, dob, password, passport, driverLicense
 * - PII sinks: any method invocation that PII flows into
 * 
 * The spec uses pattern matching on field names and method names that indicate PII data.
 */
public class PiiFlowSpec extends PrivacyFlowSpec {
    
    /**
     * A field access is a source when the field it names passes isPiiField.
     */
    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        Object value = cursor.getValue();
        
        // Check field access for PII fields
        if (value instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = (J.FieldAccess) value;
            JavaType.Variable variable = fieldAccess.getName().getFieldType();
            
            if (variable != null && isPiiField(variable)) {
                return Collections.singleton(StandardTaintType.PII);
            }
        }
        
        // Check identifiers that match PII patterns
        if (value instanceof J.Identifier) {
            J.Identifier identifier = (J.Identifier) value;
            
            // Check if it's a field or parameter with PII type
            JavaType.Variable variable = identifier.getFieldType();
            // Fields and parameters are checked by their variable type first; the name patterns
            // below are a fallback.
            if (variable != null && isPiiField(variable)) {
                return Collections.singleton(StandardTaintType.PII);
            }
            
            // Check by name patterns
            String name = identifier.getSimpleName();
            // String.matches needs the whole name to match, hence the `.*` at both ends. Example:
            // `userEmail` is a source, but `hostEmailAddress` is excluded because a listed word
            // comes before "address".
            if (name.matches("(?i).*(email|ssn|socialSecurity|creditCard|firstName|lastName|phoneNumber|homeAddress|" +
                           "dateOfBirth|dob|password|passport|driverLicense).*") &&
                !name.matches("(?i).*(server|host|network|ip|url|endpoint|base).*address.*")) {
                return Collections.singleton(StandardTaintType.PII);
            }
        }
        
        // Check getter method calls that return PII
        if (value instanceof J.MethodInvocation) {
            J.MethodInvocation mi = (J.MethodInvocation) value;
            JavaType.Method method = mi.getMethodType();
            
            if (method != null) {
                String methodName = method.getName();
                // Only the part after "get" is case-insensitive, so the prefix must be lower-case
                // "get". Example: `getEmailList()` matches, `getServerAddress()` does not.
                if (methodName.matches("get(?i)(Email|Ssn|SocialSecurity|CreditCard|FirstName|LastName|" +
                                     "PhoneNumber|HomeAddress|DateOfBirth|Dob|Password|Passport|DriverLicense).*") &&
                    !methodName.matches("get(?i)(Server|Host|Network|Ip|Url|Endpoint|Base)Address.*")) {
                    return Collections.singleton(StandardTaintType.PII);
                }
            }
        }
        
        return Collections.emptySet();
    }
    
    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
        // Any method call is a sink once PII flows in, whatever method it is. Only PII is
        // reported, even when other taint types flow too.
        if (cursor.getValue() instanceof J.MethodInvocation && 
            flowingTypes.contains(StandardTaintType.PII)) {
            return Collections.singleton(StandardTaintType.PII);
        }
        return Collections.emptySet();
    }
}
