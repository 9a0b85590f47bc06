/*
 * Pairs the pipeline documents sent to the debug index pipeline with the response that came back.
 * The emitter posts it on the event bus, and the sampling handler in DefaultContentApiService
 * counts its documents and keeps its result.
 */
package com.ixsadex.fusion.service.connectors.content;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public class ContentPipelineDocumentResultEvent {

    private final List<PipelineDocument> pipelineDocuments;
    private final FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> response;

    public ContentPipelineDocumentResultEvent(List<PipelineDocument> pipelineDocuments,
                                              FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> response) {
        this.pipelineDocuments = pipelineDocuments;
        this.response = response;
    }

    public List<PipelineDocument> getPipelineDocuments() {
        return pipelineDocuments;
    }

    public FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> getResponse() {
        return response;
    }

    /**
     * Unwraps the debug response body. The sampling handler stores this value but counts
     * getPipelineDocuments().size() toward its limit.
     */
    public IndexPipelineClientResource.IndexPipelineDebugResponse getResult() {
        return getResponse().get();
    }
}
