/*
 * Sends each raw content stream to a parser endpoint, then passes the parsed pipeline documents to
 * a debug index-pipeline proxy endpoint. Both HTTP status codes are recorded in the stream's start
 * metadata, and both calls are timed in metrics. When the debug call succeeds, a
 * SamplePipelineDocumentResultEvent is posted on the event bus, which is how sampling results
 * reach listeners. Single documents and document lists are ignored, so only streamed content
 * yields samples. Both endpoint clients are built from the one FusionClient passed to the
 * constructor.
 */
package com.ixsadex.fusion.service.connectors.job.emitter;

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
import com.ixsadex.fusion.connector.plugin.ext.metrics.Metrics;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connectors.job.helpers.FusionFieldsHelper;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;

public class SampleDocumentEmitter implements OutputEmitter<FusionValueResponse<IndexPipelineClientResource.IndexPipelineDebugResponse>> {
  private static final Logger logger = LogManager.getLogger(SampleDocumentEmitter.class);

  /**
   * Metadata keys under which the parser and pipeline status codes are stored on the stream's
   * start item.
   */
  private static final String PARSER_RESPONSE = "parserResponse";
  private static final String PIPELINE_RESPONSE = "pipelineResponse";

  private final Metrics metrics;
  private final ConnectorConfig config;
  private final FusionParsersClient fusionParsers;
  private final FusionGenericProxyIndexPipelines fusionProxyIndexPipelines;
  private final IndexParams indexParams;
  private final FusionParsersClient.ParserParams parserParams;
  private final EventBus eventBus;

  @Inject
  public SampleDocumentEmitter(ConnectorConfig config,
                               IndexParams indexParams,
                               FusionParsersClient.ParserParams parserParams,
                               EventBus eventBus,
                               Metrics metrics,
                               FusionClient fusionClient) {
    this.config = config;
    this.indexParams = indexParams;
    this.parserParams = parserParams;
    this.eventBus = eventBus;
    this.metrics = metrics;
    // Both clients are built here around the same FusionClient rather than injected.
    this.fusionParsers = new FusionParsersClient(fusionClient);
    this.fusionProxyIndexPipelines = new FusionGenericProxyIndexPipelines(fusionClient);
  }

  /**
   * Documents not delivered as a stream produce no sample output.
   */
  @Override
  public void accept(Document document) {
    // no-op
  }

  @Override
  public void accept(List<Document> list) {
    // no-op
  }

  @Override
  public void accept(RawContentStream contentChunk, AtomicLong lastReadTime) {
    // The two calls must run in order, because the debug call's input is the document list
    // returned by the parser.
    try {
      Instant startTime = Instant.now();

      FusionValueResponse<ParserClientResource.ParserResponse> parserResponse = sendAndReceive(contentChunk,
        lastReadTime);
      contentChunk.getStart().getMetadata().put(PARSER_RESPONSE, parserResponse.getStatus().getStatusCode());
      logger.debug("Stream sent to parser endpoint, id {} - status response: {} - {}", contentChunk.getStart()
        .getId(), parserResponse.getStatus().getStatusCode(), contentChunk.getStart());
      // "parser.emit" covers only the parse call, measured from startTime to just after the parser
      // responds.
      metrics.time("parser.emit", Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);

      FusionValueResponse<Response> debugResponse = sendAndReceiveProxy(parserResponse.get().documents);

      contentChunk.getStart().getMetadata().put(PIPELINE_RESPONSE, debugResponse.getStatus().getStatusCode());
      logger.debug("PipelineDocs sent to debug pipeline endpoint, id {} - status response: {}",
        contentChunk.getStart().getId(), debugResponse.getStatus().getStatusCode());

      String metricKey = "pipeline.emit.stream";
      metrics.counterInc(metricKey);
      // This timing reuses the same startTime, so "pipeline.emit.stream" includes the parser call
      // as well as the debug call.
      metrics.time(metricKey, Duration.between(startTime, Instant.now()).toMillis(),
        TimeUnit.MILLISECONDS);
      // Only a successful debug response produces an event; a failed one leaves just its status
      // code in the metadata.
      if (debugResponse.isSuccessful()) {
        eventBus.post(new SamplePipelineDocumentResultEvent(parserResponse.get().documents, debugResponse));
      }
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new RuntimeException("Problem sending data to Parser/PipelineDebug endpoints", e);
    }
  }

  private FusionValueResponse<ParserClientResource.ParserResponse> sendAndReceive(RawContentStream contentChunk,
                                                                                  AtomicLong lastReadTime) {
    // A missing or empty contentType falls back to application/octet-stream. A present value is
    // cast to String below, so it must already be a String.
    Object contentType = contentChunk.getStart().getMetadata().get("contentType");
    if (contentType == null || contentType.toString().isEmpty()) {
      contentType = "application/octet-stream";
    }
    // The upload is labelled as binary, with its file name set to the stream's start id.
    ContentDisposition contentDisposition = ContentDisposition.type("binary").fileName(contentChunk.getStart().getId()).build();

    // The parser request carries the configured parser id, the wrapped input stream with
    // lastReadTime, and field headers built from the config plus the stream's own fields.
    return fusionParsers.parse(config.parserId(), (String) contentType,
      new ListenableInputStream(contentChunk.getInputStream(), lastReadTime), parserParams,
        FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name", contentChunk.getStart().getFields()),
      contentDisposition);
  }

  /**
   * Posts the parsed documents to the debug proxy for the configured collection and pipeline. Its
   * headers are built from the config alone, without per-stream fields.
   */
  private FusionValueResponse<Response> sendAndReceiveProxy(List<PipelineDocument> pipelineDocument) {
    return fusionProxyIndexPipelines.addDebugProxy(config.collectionId(), config.pipelineId(), indexParams,
        pipelineDocument, FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name"));
  }
}
