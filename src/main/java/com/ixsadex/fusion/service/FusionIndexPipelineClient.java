package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;

import javax.inject.Inject;

/**
 * Client for the index pipelines of the API, as the connectors service uses them.
 */
public class FusionIndexPipelineClient {

  private final FusionClient fusionClient;

  @Inject
  public FusionIndexPipelineClient(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  public FusionValueResponse<IndexPipelineDefinition> getPipelineConfiguration(String pipelineId) {
    return fusionClient.target(IndexPipelineClientResource.class).get(resource -> resource.getPipeline(pipelineId));
  }

  /**
   * True when the API has an index pipeline with the id; an empty id never exists.
   */
  public boolean exists(String pipelineId) {
    return pipelineId != null && !pipelineId.isEmpty() && getPipelineConfiguration(pipelineId).isSuccessful();
  }
}
