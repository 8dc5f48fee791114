/*
 * Stand-in for the host framework: a parsed source file.
 */
package org.dorlerio;

import java.nio.file.Path;

public interface SourceFile extends Tree {
    Path getSourcePath();

    /**
     * The whole file as source text, markers included.
     */
    String printAll();
}
