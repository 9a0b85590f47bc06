/*
 * Carries the parsed pipeline documents and the raw debug-pipeline HTTP response from the emitter
 * to job event handlers, decoding the response body only when it is asked for.
 */
package com.ixsadex.fusion.service.connectors.job.emitter;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

import javax.ws.rs.core.Response;

public class SamplePipelineDocumentResultEvent {

  private final List<PipelineDocument> pipelineDocuments;
  private final FusionValueResponse<Response> response;

  public SamplePipelineDocumentResultEvent(List<PipelineDocument> pipelineDocuments, FusionValueResponse<Response> response) {
    this.pipelineDocuments = pipelineDocuments;
    this.response = response;
  }

  public List<PipelineDocument> getPipelineDocuments() {
    return pipelineDocuments;
  }

  public FusionValueResponse<Response> getResponse() {
    return response;
  }

  public IndexPipelineClientResource.IndexPipelineDebugResponse getResult() {
    // Each call reads the response entity again. With a JAX-RS Response whose entity is not
    // buffered, the body stream can be consumed only once, so a handler should call this a single
    // time per event.
    return getResponse().get().readEntity(IndexPipelineClientResource.IndexPipelineDebugResponse.class);
  }
}
