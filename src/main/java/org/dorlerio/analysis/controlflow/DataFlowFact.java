package org.dorlerio.analysis.controlflow;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;

/**
 * A fact that a data flow analysis carries along the edges of a control flow graph.
 */
public interface DataFlowFact {

    /**
     * The tree the fact is about.
     */
    @Nullable Tree getSubject();

    /**
     * The tree where the fact was established.
     */
    @Nullable Tree getLocation();
}
