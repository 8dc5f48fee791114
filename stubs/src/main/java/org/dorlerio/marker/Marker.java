/*
 * Stand-in for the host framework: information attached to a tree node.
 */
package org.dorlerio.marker;

public interface Marker {
}
