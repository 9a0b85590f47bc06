/*
 * Carries the outcome of a debug pipeline run to EventBus listeners. Each event holds the response
 * plus exactly one of a single Document, a Document collection or a PipelineDocument list, with
 * the other two null, depending on the constructor used. SampleDebugDocumentEmitter uses the
 * PipelineDocument form.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Document;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

public class SampleDebugPipelineDocumentResultEvent {
    private final Document document;
    private final Collection<Document> documents;
    private final List<PipelineDocument> pipelineDocuments;
    private final FusionValueResponse<Response> response;

    public SampleDebugPipelineDocumentResultEvent(Document document, FusionValueResponse<Response> response) {
        this.document = document;
        this.documents = null;
        this.pipelineDocuments = null;
        this.response = response;
    }

    public SampleDebugPipelineDocumentResultEvent(Collection<Document> documents, FusionValueResponse<Response> response) {
        this.document = null;
        this.documents = documents;
        this.pipelineDocuments = null;
        this.response = response;
    }

    public SampleDebugPipelineDocumentResultEvent(List<PipelineDocument> pipelineDocuments, FusionValueResponse<Response> response) {
        this.document = null;
        this.documents = null;
        this.pipelineDocuments = pipelineDocuments;
        this.response = response;
    }

    public Document getDocument() {
        return document;
    }

    public Collection<Document> getDocuments() {
        return documents;
    }

    public List<PipelineDocument> getPipelineDocuments() {
        return pipelineDocuments;
    }

    public FusionValueResponse<Response> getResponse() {
        return response;
    }

    /**
     * Reads the debug result from the wrapped JAX-RS Response entity on every call, so the
     * response value must be a Response or the cast fails.
     */
    public IndexPipelineClientResource.IndexPipelineDebugResponse getResult() {
        return ((Response) getResponse().get()).readEntity(IndexPipelineClientResource.IndexPipelineDebugResponse.class);
    }
}
