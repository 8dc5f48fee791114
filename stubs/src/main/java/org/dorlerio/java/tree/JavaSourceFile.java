/*
 * Stand-in for the host framework: a parsed Java source file.
 */
package org.dorlerio.java.tree;

import org.dorlerio.SourceFile;

public interface JavaSourceFile extends SourceFile {
}
