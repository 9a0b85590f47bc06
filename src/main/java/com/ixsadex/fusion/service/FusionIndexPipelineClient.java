package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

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

  /**
   * Sends raw content to the pipeline, which parses it (unless params say to skip parsing) and
   * indexes the documents into the collection. Each header value is sent as its own header.
   */
  public FusionValueResponse<IndexPipelineStatResponse> add(String id, String collectionId, String pipelineId,
                                                           String parserId, String contentType, InputStream inputStream,
                                                           IndexParams params, RequestParams requestParams,
                                                           Map<String, List<String>> headers) {
    FusionTarget<IndexPipelineClientResource> target = withHeaders(headers);
    return target.get(resource -> {
      try {
        return resource.index(pipelineId, collectionId, params.simulate, params.echo,
            Integer.valueOf(IndexPipelineClientResource.ALL_ECHO_MAX_COUNT_VALUE), params.stats,
            params.bufferDocsForSolr, true, null, null, null, null, parserId, params.skipParsing, true,
            contentType, requestParams, inputStream, id);
      } catch (java.io.IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    });
  }

  /**
   * Runs the documents through the pipeline's debug endpoint: the response holds the stages and
   * each document's state after them.
   */
  public FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> debugPipelineDocuments(
      String pipelineId, String collectionId, List<PipelineDocument> documents, IndexParams params,
      Map<String, List<String>> headers) {
    FusionTarget<IndexPipelineClientResource> target = withHeaders(headers);
    return target.get(resource -> {
      try {
        return resource.debugPipelineDocument(pipelineId, collectionId, params.simulate, true,
            Integer.valueOf(IndexPipelineClientResource.DEFAULT_ECHO_MAX_COUNT_VALUE), params.bufferDocsForSolr,
            true, null, null, null, documents, RequestParams.emptyParams());
      } catch (java.io.IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    });
  }

  private FusionTarget<IndexPipelineClientResource> withHeaders(Map<String, List<String>> headers) {
    FusionTarget<IndexPipelineClientResource> target = fusionClient.target(IndexPipelineClientResource.class);
    if (headers != null) {
      headers.forEach((key, values) -> values.forEach(value -> target.header(key, value)));
    }
    return target;
  }
}
