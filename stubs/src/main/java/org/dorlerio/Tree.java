/*
 * Stand-in for the host framework: the root type of every source tree node.
 */
package org.dorlerio;

import java.util.List;
import java.util.UUID;

import org.dorlerio.marker.Marker;

public interface Tree {
    /**
     * A node keeps its id when it is copied by a {@code with...} call.
     */
    UUID getId();

    List<Marker> getMarkers();

    <T extends Tree> T withMarkers(List<Marker> markers);
}
