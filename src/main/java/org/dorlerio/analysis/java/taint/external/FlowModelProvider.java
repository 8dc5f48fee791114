package org.dorlerio.analysis.java.taint.external;

import java.util.Collection;

/**
 * Source of flow and sink models; ExternalMethodSummaries reads both collections once to build its
 * index.
 */
public interface FlowModelProvider {
    /**
     * Get all flow models from this provider.
     *
     * @return Collection of method flow models
     */
    Collection<MethodFlowModel> getFlowModels();

    /**
     * Get all sink models from this provider.
     *
     * @return Collection of method sink models
     */
    Collection<MethodSinkModel> getSinkModels();

    /**
     * Get the name of this provider.
     *
     * @return Provider name
     */
    String getName();
}
