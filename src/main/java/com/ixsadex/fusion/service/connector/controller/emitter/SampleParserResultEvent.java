/*
 * Immutable event pairing a parser response with the input it came from. Each constructor sets
 * exactly one of the document, document collection or content stream and leaves the other two
 * null, so a subscriber tells the kind of input apart by which getter returns a non-null value.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.content.ContentChunkStream;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Document;

import java.util.Collection;

public class SampleParserResultEvent {

    private final Document document;
    private final Collection<Document> documents;
    private final ContentChunkStream contentChunkStream;
    private final FusionValueResponse<ParserClientResource.ParserResponse> response;

    /**
     * Single-document form: the collection and stream getters return null.
     */
    public SampleParserResultEvent(Document document, FusionValueResponse<ParserClientResource.ParserResponse> response) {
        this.document = document;
        this.documents = null;
        this.contentChunkStream = null;
        this.response = response;
    }

    /**
     * Collection form; the collection is stored as given, not copied here.
     */
    public SampleParserResultEvent(Collection<Document> documents, FusionValueResponse<ParserClientResource.ParserResponse> response) {
        this.document = null;
        this.documents = documents;
        this.contentChunkStream = null;
        this.response = response;
    }

    /**
     * Stream form, which SampleParserEmitter uses; which constructor runs is decided by the static
     * type of the first argument.
     */
    public SampleParserResultEvent(ContentChunkStream contentChunkStream, FusionValueResponse<ParserClientResource.ParserResponse> response) {
        this.document = null;
        this.documents = null;
        this.contentChunkStream = contentChunkStream;
        this.response = response;
    }

    public Document getDocument() {
        return document;
    }

    public Collection<Document> getDocuments() {
        return documents;
    }

    public ContentChunkStream getContentChunkStream() {
        return contentChunkStream;
    }

    /**
     * Present in every form, since each constructor stores it.
     */
    public FusionValueResponse<ParserClientResource.ParserResponse> getResponse() {
        return response;
    }
}
