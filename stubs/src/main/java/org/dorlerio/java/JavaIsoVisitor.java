/*
 * Stand-in for the host framework: a Java visitor whose methods give back the kind of node they
 * get.
 */
package org.dorlerio.java;

public class JavaIsoVisitor<P> extends JavaVisitor<P> {
}
