/*
 * Sends connector output to the Fusion parser and index-pipeline debug endpoints, and publishes
 * successful debug results on the EventBus as ContentPipelineDocumentResultEvent. A single
 * Document is converted to one pipeline document and sent straight to the debug pipeline. A raw
 * content stream is parsed first, and any documents the parser returns are then sent to the debug
 * pipeline, with both status codes written into the stream's start metadata. Each path updates
 * Dropwizard timers, document batches are ignored, and checked exceptions are wrapped in
 * RuntimeException while runtime ones pass through unchanged.
 */
package com.ixsadex.fusion.service.connectors.content;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.RawContentStream;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.service.FusionIndexPipelineClient;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connectors.content.helpers.ConfigPipelineResultHelpers;
import com.ixsadex.fusion.service.connectors.job.emitter.ListenableInputStream;
import com.ixsadex.fusion.service.connectors.job.helpers.FusionFieldsHelper;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorPipelineResultEmitter implements OutputEmitter {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorPipelineResultEmitter.class);
    /**
     * These two metadata keys hold the HTTP status codes of the parser call and the debug-pipeline
     * call on the stream's start record.
     */
    private static final String PARSER_RESPONSE = "parserResponse";
    private static final String PIPELINE_RESPONSE = "pipelineResponse";
    /**
     * Receives the timers for each emit path and is also handed to ListenableInputStream for
     * parser uploads.
     */
    private final MetricRegistry metricRegistry;

    private final ConnectorConfig config;
    private final FusionParsersClient fusionParsers;
    private final FusionIndexPipelineClient fusionProxyIndexPipelines;
    /**
     * indexParams go unchanged to every debug-pipeline call, and parserParams go unchanged to
     * every parser call.
     */
    private final IndexParams indexParams;
    private final FusionParsersClient.ParserParams parserParams;
    /**
     * Only successful debug responses are posted here. The sampling job handler in
     * DefaultContentApiService listens for them.
     */
    private final EventBus eventBus;

    @Inject
    public ConnectorPipelineResultEmitter(ConnectorConfig config, IndexParams indexParams,
                                          FusionParsersClient.ParserParams parserParams, EventBus eventBus,
                                          MetricRegistry metricRegistry, FusionClient fusionClient) {
        this.config = config;
        this.indexParams = indexParams;
        this.parserParams = parserParams;
        this.eventBus = eventBus;
        this.metricRegistry = metricRegistry;

        // Both endpoint clients are built here from the injected FusionClient rather than being
        // injected themselves.
        this.fusionParsers = new FusionParsersClient(fusionClient);
        this.fusionProxyIndexPipelines = new FusionIndexPipelineClient(fusionClient);
    }

    @Override
    public boolean isWorking() {
        // Reports false no matter what calls are in flight.
        return false;
    }

    @Override
    public void accept(Document document) {
        try {
            Instant startTime = Instant.now();
            // The debug endpoint takes a list, so the converted document is wrapped in a
            // single-element list.
            List<PipelineDocument> pipelineDocuments = Collections.singletonList(ConfigPipelineResultHelpers.documentToPipelineDocument(document, config));
            FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> debugResponse = sendAndReceiveProxy(pipelineDocuments);
            logger.debug("PipelineDocument sent to debug pipeline endpoint, id {} - status response: {}",
                    document.getId(), debugResponse.getStatus().getStatusCode());
            // The timer covers both conversion and the debug call, measured from startTime in
            // milliseconds.
            metricRegistry.timer("debug.pipeline.emit.doc").update(Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
            // An unsuccessful response is only logged and timed, and no event is posted.
            if (debugResponse.isSuccessful()) {
                eventBus.post(new ContentPipelineDocumentResultEvent(pipelineDocuments, debugResponse));
            }
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged, so only checked exceptions reach the
            // wrapping branch below.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending data to PipelineDebug endpoint", e);
        }
    }

    /**
     * Batches are ignored. Only single documents and raw streams reach the endpoints.
     */
    @Override
    public void accept(List<Document> list) {
        //do nothing
    }

    @Override
    public void accept(RawContentStream contentChunk, AtomicLong lastReadTime) {
        try {
            Instant startTime = Instant.now();
            FusionValueResponse<ParserClientResource.ParserResponse> parserResponse = sendAndReceive(contentChunk, lastReadTime);
            // The parser status is recorded before the document check, so it is present even when
            // parsing yields no documents.
            contentChunk.getStart().getMetadata().put(PARSER_RESPONSE, parserResponse.getStatus().getStatusCode());
            logger.debug("Stream sent to parser endpoint, id {} - status response: {} - {}",
                    contentChunk.getStart().getId(), parserResponse.getStatus().getStatusCode(), contentChunk.getStart());
            metricRegistry.timer("debug.pipeline.parser.emit").update(Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
            // A null or empty document list from the parser skips the debug call, the pipeline
            // timer and the event.
            if (parserResponse.get().documents != null && !parserResponse.get().documents.isEmpty()) {
                FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> debugResponse = sendAndReceiveProxy(parserResponse.get().documents);
                contentChunk.getStart().getMetadata().put(PIPELINE_RESPONSE, debugResponse.getStatus().getStatusCode());
                logger.debug("PipelineDocs sent to debug pipeline endpoint, id {} - status response: {}",
                        contentChunk.getStart().getId(), debugResponse.getStatus().getStatusCode());
                // This timer reuses the same startTime, so it measures parsing plus the pipeline
                // call, not the pipeline call alone.
                metricRegistry.timer("debug.pipeline.emit.stream").update(Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
                if (debugResponse.isSuccessful()) {
                    // The event carries the parser-produced documents together with the debug
                    // response they led to.
                    eventBus.post(new ContentPipelineDocumentResultEvent(parserResponse.get().documents, debugResponse));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending data to Parser/PipelineDebug endpoints", e);
        }
    }

    private FusionValueResponse<ParserClientResource.ParserResponse> sendAndReceive(RawContentStream contentChunk, AtomicLong lastReadTime) {
        // The content type comes from the start metadata. A null value or an empty string falls
        // back to application/octet-stream.
        Object contentType = contentChunk.getStart().getMetadata().get("contentType");
        if (contentType == null || contentType.toString().isEmpty()) {
            contentType = "application/octet-stream";
        }

        // The stream is uploaded as a binary part whose file name is the start record's id.
        ContentDisposition contentDisposition = ContentDisposition.type("binary")
                .fileName(contentChunk.getStart().getId())
                .build();

        // Calls the config's parser. The raw stream is wrapped in ListenableInputStream with
        // lastReadTime and the metric registry, and field headers are built for
        // absolute_resource_name from the start record's fields.
        return fusionParsers.parse(
                config.parserId(),
                (String) contentType,
                new ListenableInputStream(contentChunk.getInputStream(), lastReadTime, metricRegistry),
                parserParams,
                FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name", contentChunk.getStart().getFields()),
                contentDisposition);
    }

    /**
     * Sends the given pipeline documents to the debug endpoint for the config's pipeline and
     * collection, with field headers built from the config alone.
     */
    private FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse> sendAndReceiveProxy(List<PipelineDocument> pipelineDocument) {
        return fusionProxyIndexPipelines.debugPipelineDocuments(
                config.pipelineId(),
                config.collectionId(),
                pipelineDocument,
                indexParams,
                FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name"));
    }
}
