/*
 * Sends one content stream to a parser service and announces the result.
 * accept(ContentChunkStream) calls sendAndReceive, writes the returned status code into the stream
 * start's metadata, logs it, records a count and a duration metric, then posts a
 * SampleParserResultEvent carrying the stream and response on the event bus. sendAndReceive picks
 * the content type from metadata and names the upload after the stream id. Only the stream form of
 * accept does work: the single-document form does nothing and the list form throws.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.fusion.connector.plugin.api.EventBus;
import com.ixsadex.fusion.connector.plugin.api.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.content.ContentChunkStream;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Document;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.service.FusionParsersClient;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;

public class SampleParserEmitter implements OutputEmitter<FusionValueResponse<ParserClientResource.ParserResponse>> {

    private final Metrics metrics;
    private static final String PIPELINE_RESPONSE = "pipelineResponse";

    private final Logger logger;
    private final ConnectorConfig config;
    private final FusionParsersClient fusionParser;
    private final FusionParsersClient.ParserParams parserParams;
    private final EventBus eventBus;
    private Consumer<FusionValueResponse<ParserClientResource.ParserResponse>> consumer;

    @Inject
    public SampleParserEmitter(ConnectorConfig config, FusionParsersClient.ParserParams params, EventBus eventBus, Metrics metrics, FusionClient fusionClient, Logger logger) {
        this.config = config;
        this.parserParams = params;
        this.eventBus = eventBus;
        this.metrics = metrics;
        // The parser client is built here around the injected FusionClient rather than being
        // injected itself.
        this.fusionParser = new FusionParsersClient(fusionClient);
        this.logger = logger;
    }

    @Override
    public void accept(Document document) {
        // never called for stream emitter
    }

    @Override
    public void accept(ContentChunkStream stream) {
        try {
            Instant st = Instant.now();
            final FusionValueResponse<ParserClientResource.ParserResponse> response = sendAndReceive(stream);
            // The status is stored before the event is posted, so the stream's start metadata
            // already holds it when subscribers receive the stream through the event.
            stream.getStart().getMetadata().put(PIPELINE_RESPONSE, response.getStatus().getStatusCode());

            logger.debug("Stream sent to index pipeline, id {} - status response: {} - {}",
                    stream.getStart().getId(), response.getStatus().getStatusCode(), stream.getStart());

            String name = "pipeline.emit.stream";
            metrics.counterInc(name);
            // Elapsed time runs from before the request to after the debug log, so it covers the
            // round trip, the metadata write and logging, e.g. a start at 0 ms and a finish at 42
            // ms records 42.
            metrics.time(name, Duration.between(st, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);

            SampleParserResultEvent event = new SampleParserResultEvent(stream, response);
            eventBus.post(event);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending data to IndexPipeline", e);
        }
    }

    @Override
    public void accept(List<Document> documents) {
        throw new RuntimeException("Not implemented");
    }

    protected FusionValueResponse<ParserClientResource.ParserResponse> sendAndReceive(ContentChunkStream stream) throws Exception {
        final Object contentTypeObj = stream.getStart().getMetadata().get("contentType");
        // A missing value, or one whose text is empty, falls back to application/octet-stream; any
        // other value is cast, so it must be a String.
        String contentType = (contentTypeObj == null || contentTypeObj.toString().isEmpty()) ? "application/octet-stream" : (String) contentTypeObj;
        ContentDisposition contentDisposition = ContentDisposition.type("binary")
                .fileName(stream.getStart().getId()).build();


        // Field headers are built from the config and the stream's start fields with
        // "absolute_resource_name" as the key argument, and the raw input stream is passed
        // straight through as the body.
        return fusionParser.parse(
                config.getParserId(),
                contentType,
                stream.getInputStream(),
                parserParams,
                FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name", stream.getStart().getFields()),
                contentDisposition);
    }

}
