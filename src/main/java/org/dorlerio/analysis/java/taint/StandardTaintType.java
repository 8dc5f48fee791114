/*
 * Fixed set of taint labels implementing TaintType, grouped by comments into injection,
 * cryptographic, information and control categories.
 */
package org.dorlerio.analysis.java.taint;

/**
 * Each constant is a singleton, so equality and hashing in taint-type sets work by identity;
 * reordering constants changes their ordinals.
 */
public enum StandardTaintType implements TaintType {
    // Injection categories
    SQL_INJECTION,
    XSS,
    PATH_TRAVERSAL,
    COMMAND_INJECTION,
    LDAP_INJECTION,
    XML_INJECTION,
    LOG_INJECTION,

    // Cryptographic category
    KEY_MATERIAL,
    IV_NONCE,
    PRIVATE_KEY,
    CERTIFICATE,
    RANDOM_SEED,
    SALT,
    CRYPTOGRAPHIC_DIGEST,

    // Information category
    PII,
    CREDENTIALS,
    SESSION_TOKEN,
    OAUTH_TOKEN,
    CONFIDENTIAL,

    // Control category
    UNTRUSTED,
    SANITIZED,
    DATA_LINEAGE,
    URL,
    NETWORK_ADDRESS,
    NETWORK_INPUT,
    ARRAY_INDEX,
    JNDI_INJECTION,
    UNSAFE_REFLECTION,
    PROCESS_CONTROL,
    RESOURCE_LEAK
}
