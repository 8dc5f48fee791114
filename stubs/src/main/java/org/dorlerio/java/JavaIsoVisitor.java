/*
 * Stand-in for the host framework: a Java visitor whose methods give back the kind of node they
 * get, and that can add an import once it is done.
 */
package org.dorlerio.java;

import java.util.HashSet;
import java.util.Set;

public class JavaIsoVisitor<P> extends JavaVisitor<P> {
    private final Set<String> importsToAdd = new HashSet<>();

    /**
     * After this visit, imports {@code fullyQualifiedName} if the file uses it by its simple name
     * and nothing imports it yet.
     */
    public void maybeAddImport(String fullyQualifiedName) {
        if (importsToAdd.add(fullyQualifiedName)) {
            doAfterVisit(new AddImport<>(fullyQualifiedName));
        }
    }
}
