/*
 * Runs a content stream through a parser and then through the pipeline debug proxy.
 * accept(ContentChunkStream) parses the stream, sends the resulting PipelineDocuments to the debug
 * proxy, writes both status codes into the start message's metadata and times the steps. When the
 * debug call succeeds it posts a SampleDebugPipelineDocumentResultEvent on the EventBus carrying
 * the parsed documents and the debug response. Document and document-list inputs do nothing.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.plugin.api.EventBus;
import com.ixsadex.fusion.connector.plugin.api.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.content.ContentChunkStream;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Document;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;

public class SampleDebugDocumentEmitter implements OutputEmitter<FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse>> {
    private final Logger logger;
    private final Metrics metrics;
    private static final String PARSER_RESPONSE = "parserResponse";
    private static final String PIPELINE_RESPONSE = "pipelineResponse";
    private final ConnectorConfig config;
    private final FusionParsersClient fusionParsers;
    private final FusionGenericProxyIndexPipelines fusionProxyIndexPipelines;
    private final IndexParams indexParams;
    private final FusionParsersClient.ParserParams parserParams;
    private final EventBus eventBus;
    private Consumer<FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse>> consumer;

    @Inject
    public SampleDebugDocumentEmitter(ConnectorConfig config,
                                      IndexParams indexParams,
                                      FusionParsersClient.ParserParams parserParams,
                                      EventBus eventBus,
                                      Metrics metrics,
                                      FusionClient fusionClient,
                                      Logger logger) {
        this.config = config;
        this.indexParams = indexParams;
        this.parserParams = parserParams;
        this.eventBus = eventBus;
        this.metrics = metrics;
        // Both the parser client and the proxy client are built from the injected FusionClient.
        fusionParsers = new FusionParsersClient(fusionClient);
        fusionProxyIndexPipelines = new FusionGenericProxyIndexPipelines(fusionClient);
        this.logger = logger;
    }

    @Override
    public void accept(Document document) {

    }

    @Override
    public void accept(List<Document> documents) {

    }

    @Override
    public void accept(ContentChunkStream contentChunk) {
        try {
            // One start time serves both metrics, so "parser.emit" covers only the parse while
            // "pipeline.emit.stream" covers the parse plus the debug call.
            Instant startTime = Instant.now();
            FusionValueResponse<ParserClientResource.ParserResponse> parserResponse = sendAndReceive(contentChunk);
            // Status codes go into the start message's metadata, not the chunk's own, under
            // "parserResponse" and later "pipelineResponse".
            contentChunk.getStart().getMetadata().put(PARSER_RESPONSE, parserResponse.getStatus().getStatusCode());
            logger.debug("Stream sent to parser endpoint, id {} - status response: {} - {}",
                    contentChunk.getStart().getId(), parserResponse.getStatus().getStatusCode(), contentChunk.getStart());
            metrics.time("parser.emit", Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
            // The parser's documents are forwarded as they are, so this step relies on the parse
            // response carrying a value.
            FusionValueResponse<Response> debugResponse = sendAndReceiveProxy(parserResponse.get().documents);
            contentChunk.getStart().getMetadata().put(PIPELINE_RESPONSE, debugResponse.getStatus().getStatusCode());
            logger.debug("PipelineDocs sent to debug pipeline endpoint, id {} - status response: {}",
                    contentChunk.getStart().getId(), debugResponse.getStatus().getStatusCode());
            final String metricKey = "pipeline.emit.stream";
            metrics.counterInc(metricKey);
            metrics.time(metricKey, Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
            // The event is posted only for a successful debug reply; otherwise only the status
            // code in metadata records the outcome.
            if (debugResponse.isSuccessful()) {
                eventBus.post(new SampleDebugPipelineDocumentResultEvent(parserResponse.get().documents, debugResponse));
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a message
            // naming both endpoints.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending data to Parser/PipelineDebug endpoints", e);
        }
    }

    protected FusionValueResponse<ParserClientResource.ParserResponse> sendAndReceive(ContentChunkStream contentChunk) throws Exception {
        // Content type is read from the start message's metadata, defaulting to
        // "application/octet-stream" when missing or empty.
        Object contentType = contentChunk.getStart().getMetadata().get("contentType");
        if (contentType == null || contentType.toString().isEmpty()) {
            contentType = "application/octet-stream";
        }
        // The stream is sent with a "binary" content disposition whose file name is the start
        // message id.
        ContentDisposition contentDisposition = ContentDisposition.type("binary")
                .fileName(contentChunk.getStart().getId())
                .build();
        // Headers include the start message's fields, stringified and named as in
        // FusionFieldsHelper's three-argument builder.
        return fusionParsers.parse(config.getParserId(),
                (String) contentType,
                contentChunk.getInputStream(),
                parserParams,
                FusionFieldsHelper.buildFusionFieldHeaders(config, FusionFieldsHelper.ABSOLUTE_RESOURCE_NAME, contentChunk.getStart().getFields()),
                contentDisposition
        );
    }

    /**
     * Debug proxy headers carry only the config fields and the id field, with no per-document
     * fields.
     */
    private FusionValueResponse<Response> sendAndReceiveProxy(List<PipelineDocument> pipelineDocument) throws Exception {
        return fusionProxyIndexPipelines.addDebugProxy(config.getCollectionId(), config.getPipelineId(), indexParams,
                pipelineDocument, FusionFieldsHelper.buildFusionFieldHeaders(config, FusionFieldsHelper.ABSOLUTE_RESOURCE_NAME));
    }
}
