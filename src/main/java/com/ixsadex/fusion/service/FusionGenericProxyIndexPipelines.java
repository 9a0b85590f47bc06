package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Sends documents that are already pipeline documents to an index pipeline of the API, through
 * the API's proxy of the index pipelines.
 */
public class FusionGenericProxyIndexPipelines {

  private final FusionClient fusionClient;

  @Inject
  public FusionGenericProxyIndexPipelines(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  /**
   * Indexes the documents into the collection through the pipeline. Each header value is sent as
   * its own header (the fusion field headers of a connector, or none).
   */
  public FusionValueResponse<IndexPipelineStatResponse> addDocument(String collectionId, String pipelineId,
                                                                   IndexParams params, List<PipelineDocument> documents,
                                                                   Map<String, List<String>> headers) {
    FusionTarget<IndexPipelineClientResource> target = fusionClient.target(IndexPipelineClientResource.class);
    if (headers != null) {
      headers.forEach((key, values) -> values.forEach(value -> target.header(key, value)));
    }
    return target.get(resource -> {
      try {
        return resource.indexPipelineDocument(pipelineId, collectionId, params.simulate, params.echo,
            Integer.valueOf(IndexPipelineClientResource.DEFAULT_ECHO_MAX_COUNT_VALUE), params.stats,
            params.bufferDocsForSolr, true, null, null, null, documents, RequestParams.emptyParams());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }
}
