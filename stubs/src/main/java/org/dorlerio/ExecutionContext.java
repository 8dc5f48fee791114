/*
 * Stand-in for the host framework: the state of one recipe run, handed to every visitor.
 */
package org.dorlerio;

public interface ExecutionContext {
}
