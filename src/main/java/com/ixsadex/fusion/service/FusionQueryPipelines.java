/*
 * Holds an injected FusionClient and binds it to QueryPipelineClientResource through a private
 * helper that returns the typed target.
 */
package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;

import javax.inject.Inject;

public class FusionQueryPipelines {

    private final FusionClient fusionClient;

    @Inject
    public FusionQueryPipelines(FusionClient fusionClient) {
        this.fusionClient = fusionClient;
    }

    /**
     * Asks the client for a target typed to the query-pipeline resource.
     */
    private FusionTarget<QueryPipelineClientResource> getClient() {
        return fusionClient.target(QueryPipelineClientResource.class);
    }

}
