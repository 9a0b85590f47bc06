/*
 * Sends connector output to the index pipeline service and turns each reply into metrics.
 * Documents are serialized and, like content streams, posted through FusionIndexPipelineClient.add
 * with connector-field headers, while deletes go through the generic proxy as a one-item document
 * list. Both send paths run through timedSendAndReceive. It wraps the call in the shared
 * CircuitBreaker, treats any error other than NullResponse as a failure, then records success/fail
 * counters, timings and the per-stage counters from the pipeline's stat response. Config, params
 * and the breaker are fixed at construction and shared by all calls.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.fusion.connector.plugin.api.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.content.ContentChunkStream;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Delete;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.emitted.Document;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.FusionIndexPipelineClient;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import net.jodah.failsafe.CircuitBreaker;
import net.jodah.failsafe.Failsafe;

import org.apache.logging.log4j.Logger;

/**
 * Outgoing message channel callback.
 * <p>
 * The consumer sends documents and streams to the Index Pipelines service and records success/failure and
 * performance statistics.
 **/
public class IndexPipelineEmitter implements OutputEmitter<FusionValueResponse<IndexPipelineStatResponse>> {
    /**
     * Metadata key under which accept(ContentChunkStream) stores either the pipeline status code
     * or the error text for the chunk.
     */
    private static final String PIPELINE_RESPONSE = "pipelineResponse";
    private final Logger logger;
    private final Metrics metrics;
    private final ConnectorConfig config;
    private final FusionIndexPipelineClient fusionIndexPipelines;
    private final IndexParams params;
    private final CircuitBreaker circuitBreaker;
    private Consumer<FusionValueResponse<IndexPipelineStatResponse>> consumer;
    private final FusionGenericProxyIndexPipelines genericProxyIndexPipelines;

    @Inject
    public IndexPipelineEmitter(ConnectorConfig config,
                                IndexParams params,
                                Metrics metrics,
                                FusionClient fusionClient,
                                Logger logger,
                                FusionGenericProxyIndexPipelines genericProxyIndexPipelines,
                                CircuitBreaker circuitBreaker) {
        this.config = config;
        this.params = params;
        this.metrics = metrics;
        // The index pipeline client is built here from the injected FusionClient, whereas the
        // proxy client is injected directly.
        fusionIndexPipelines = new FusionIndexPipelineClient(fusionClient);
        this.logger = logger;
        this.genericProxyIndexPipelines = genericProxyIndexPipelines;
        this.circuitBreaker = circuitBreaker;
    }

    @Override
    public void accept(Document document) {
        try {
            PipelineDocument pipelineDocument = new PipelineDocument(document.getId());
            // Metadata is copied before fields, so a field is added after any metadata entry of
            // the same name; how repeated names combine is up to PipelineDocument.addField.
            document.getMetadata().forEach(pipelineDocument::addField);
            if (document.getFields() != null) {
                document.getFields().forEach(pipelineDocument::addField);
            }
            // Pipeline Connector Fusion Fields
            FusionFieldsHelper.setFusionFields(pipelineDocument, config);
            // Posted under the "document" metrics topic; the "fusion-rda-id" parameter is derived
            // from connector type, connector id and document id, and no extra header fields are
            // passed.
            FusionValueResponse<IndexPipelineStatResponse> response = sendAndReceive("document", document.getId(),
                    "application/vnd.ixsadex-document",
                    PipelineDocumentUtils.objectToInputStream(pipelineDocument),
                    RequestParams.singletonParams(
                            "fusion-rda-id",
                            ArchivingHelper.buildRawDocumentId(config.getType(), config.getId(), document.getId())
                    ),
                    Collections.emptyMap());
            if (response.hasError()) {
                RESTError restError = response.getError();
                // A NullResponse error is not treated as a failure and falls through to the debug
                // log; any other error is logged with its message, error message and HTTP status,
                // and the method returns without throwing.
                if (!restError.getErrorType().equals(Errors.NullResponse)) {
                    String errorMessage = restError.getMessage() + ", " + restError.getErrorMessage() + ", " + "status_code: " + restError.getHttpStatus();
                    logger.warn(errorMessage);
                    return;
                }
            }
            logger.debug("Stream sent to index pipeline, id {} - status response: {}",
                    document.getId(), response.getStatus().getStatusCode());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending Document to IndexPipeline", e);
        }
    }

    @Override
    public void accept(List<Document> document) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void accept(Delete delete) {
        try {
            // Deletes carry only the id and travel over the proxy path, so they are counted under
            // "pipeline.emit.delete.success" or "pipeline.emit.delete.fail".
            PipelineDocument pipelineDocument = PipelineDocument.newDelete(delete.getId(), true);
            sendAndReceive("delete", pipelineDocument);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending Delete to IndexPipeline", e);
        }
    }

    @Override
    public void accept(ContentChunkStream contentChunk) {
        try {
            Object chunkContentType = contentChunk.getMetadata().get("contentType");
            // A missing or empty "contentType" metadata value falls back to
            // "application/octet-stream".
            String contentType = chunkContentType == null || chunkContentType.toString().isEmpty() ?
                    "application/octet-stream" : chunkContentType.toString();

            // Unlike documents, the chunk's own fields are turned into extra "fusion-pc-field_"
            // headers by the three-argument header builder.
            FusionValueResponse<IndexPipelineStatResponse> response = sendAndReceive("stream", contentChunk.getId(),
                    contentType, contentChunk.getInputStream(),
                    RequestParams.singletonParams(
                            "fusion-rda-id",
                            ArchivingHelper.buildRawDocumentId(config.getType(), config.getId(), contentChunk.getId())
                    ), contentChunk.getFields());

            if (response.hasError()) {
                RESTError restError = response.getError();
                if (!restError.getErrorType().equals(Errors.NullResponse)) {
                    String errorMessage = restError.getMessage() + ", " + restError.getErrorMessage() + ", " + "status_code: " + restError.getHttpStatus();
                    // The error text is written back into the chunk's metadata so later readers of
                    // the chunk can see why it failed.
                    contentChunk.getMetadata().put(PIPELINE_RESPONSE, errorMessage);
                    logger.warn("Stream sent to index pipeline, id {} - error: {} - {}", contentChunk.getId(),
                            response.getError().getMessage() + ", " + response.getError().getErrorMessage(),
                            contentChunk.getStart());
                    return;
                }
            }
            // On success, or on a NullResponse error, the status code is stored under the same key
            // instead.
            contentChunk.getMetadata().put(PIPELINE_RESPONSE, response.getStatus().getStatusCode());

            logger.debug("Stream sent to index pipeline, id {} - status response: {} - {}", contentChunk.getId(), response.getStatus().getStatusCode(), contentChunk.getStart());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Problem sending data to IndexPipeline", e);
        }

    }

    /**
     * Wrapper for index pipeline requests.  Adds a circuit-breaker and captures performance/statistics metrics.
     *
     * @param topic    The topic (action label) to use for the message.
     * @param task     The request to send.
     * @param <T>      The type of the response value.
     * @return the response returned by the task
     */
    private <T> FusionValueResponse<T> timedSendAndReceive(String topic, Supplier<FusionValueResponse<T>> task) {
        // The start time is taken before entering Failsafe, so the recorded duration includes time
        // spent in the breaker as well as the request.
        Instant startTime = Instant.now();

        try {
            // Runs the task under the circuit breaker; throwing inside the lambda is what lets the
            // breaker count a request as failed.
            FusionValueResponse<T> result = Failsafe.with(circuitBreaker).get(() -> {
                try {
                    FusionValueResponse<T> response = task.get();
                    // Error responses are thrown as their RESTError so the breaker records them,
                    // except NullResponse errors, which are returned like ordinary responses.
                    if (response.hasError() && !response.getError().getErrorType().equals(Errors.NullResponse)) {
                        throw response.getError();
                    }
                    return response;
                } catch (IllegalStateException e) {
                    logger.debug("Got an IllegalStateException from FusionClient");
                    throw e;
                } catch (RuntimeException e) {
                    logger.error("Error while sending request to the IndexPipeline API", e);
                    throw e;
                } catch (Throwable t) {
                    logger.error("Error while sending request to the IndexPipeline API", t);
                    // Checked throwables are wrapped so they can leave the lambda.
                    throw new RuntimeException(t);
                }
            });

            // Query performance metrics
            long timeTaken = Duration.between(startTime, Instant.now()).toMillis();
            // Metrics below are reached only when no exception escaped Failsafe, so thrown
            // failures record no counter or timing here; "fail" comes from a returned result that
            // is not successful.
            boolean success = result.isSuccessful();
            String counterName = success ? "success" : "fail";

            //Logic for pipeline stats response.
            if (result.get() instanceof Response) {
                Response response = (Response) result.get();
                IndexPipelineStatResponse statResponse = response.readEntity(IndexPipelineStatResponse.class);
                incrementPipelineStatCounters(statResponse);
            } else if (result.get() != null) {
                IndexPipelineStatResponse statResponse = ((IndexPipelineStatResponse) result.get());
                incrementPipelineStatCounters(statResponse);
            }

            // For example topic "stream" with a successful result increments and times
            // "pipeline.emit.stream.success".
            metrics.counterInc(String.format("pipeline.emit.%s.%s", topic, counterName));
            metrics.time(String.format("pipeline.emit.%s.%s", topic, counterName), timeTaken, TimeUnit.MILLISECONDS);

            return result;
        } catch (Throwable t) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else throw t;
        }

    }

    /**
     * Turns the stat response's "stats" map into counter increments; keys other than "stages" and
     * "other" are ignored.
     */
    private void incrementPipelineStatCounters(IndexPipelineStatResponse statResponse) {
        final String prefix = "pipeline.";
        Map<String, Object> statMap = statResponse.getStats();
        statMap.forEach((key, value) -> {
            switch (key) {
                case "stages":
                    // Each stage entry is a map with a "stage" name and a "counters" map; a stage
                    // named "tika" with counters {"docs": 3} adds 3 to
                    // "pipeline.stages.stage.tika.docs".
                    List<Object> stages = (List<Object>) value;
                    stages.forEach(e -> {
                        Map<String, Object> stage = (Map<String, Object>) e;
                        final String stageKey = "stage";
                        Map<String, Object> counters = (Map<String, Object>) stage.get("counters");
                        String stageName = (String) stage.get(stageKey);
                        counters.forEach((k, v) -> {
                            // Counter values are parsed from their string form, so a value that is
                            // not a whole number throws NumberFormatException.
                            metrics.counterInc(prefix + key + "." + stageKey + "." + stageName + "." + k, Long.valueOf(String.valueOf(v)));
                        });
                    });
                    break;
                case "other":
                    final String pipelineKey = "pipeline";
                    // The "other" entry nests its counters under "pipeline", giving names such as
                    // "pipeline.other.pipeline.<counter>".
                    Map<String, Object> pipelineCounterMap = (Map<String, Object>) ((Map<String, Object>) value).get(pipelineKey);
                    pipelineCounterMap.forEach((k, v) -> metrics.counterInc(prefix + key + "." + pipelineKey + "." + k, Long.valueOf(String.valueOf(v))));
                    break;
            }
        });
    }

    /**
     * Headers use ABSOLUTE_RESOURCE_NAME as the id field plus the given fields, and collection,
     * pipeline and parser ids come from the config; the input stream is handed to the client
     * inside the breaker.
     */
    protected FusionValueResponse<IndexPipelineStatResponse> sendAndReceive(
            String actionLabel, String id, String contentType, InputStream inputStream, RequestParams requestParams, Map<String, Object> fields)
            throws Exception {
        try {
            FusionValueResponse<IndexPipelineStatResponse> result = timedSendAndReceive(
                    actionLabel, () -> fusionIndexPipelines.add(id, config.getCollectionId(), config.getPipelineId(), config.getParserId(),
                            contentType, inputStream, params, requestParams, FusionFieldsHelper.buildFusionFieldHeaders(config, FusionFieldsHelper.ABSOLUTE_RESOURCE_NAME, fields)));
            logger.debug("Content stream [{}] successfully sent to the index-pipeline", id);
            return result;
        } catch (Exception e) {
            // Failures are logged with the item id and rethrown unchanged.
            logger.error("Problem while indexing InputStream for item: {}", id, e);
            throw e;
        }
    }

    /**
     * Sends the provided pipeline document to the index-pipeline through the generic proxy.
     *
     * @param actionLabel       The action label used for the metrics
     * @param pipelineDocument  The document to send
     * @return Response of the Fusion Index pipeline operation
     * @throws Exception Problem communicating with the index pipeline
     */
    protected FusionValueResponse<Response> sendAndReceive(String actionLabel, PipelineDocument pipelineDocument)
            throws Exception {
        try {
            // The document is wrapped in a singleton list, and the headers carry only the config
            // fields and id field, with no per-document fields.
            FusionValueResponse<Response> result = timedSendAndReceive(actionLabel, () -> genericProxyIndexPipelines.addDocument(config.getCollectionId(), config.getPipelineId(),
                    params, Collections.singletonList(pipelineDocument), FusionFieldsHelper.buildFusionFieldHeaders(config, FusionFieldsHelper.ABSOLUTE_RESOURCE_NAME)));
            logger.debug("Content stream [{}] successfully sent to the index-pipeline", pipelineDocument.getId());
            return result;
        } catch (Exception e) {
            logger.error("Problem while indexing PipelineDocument for item: {}", pipelineDocument.getId(), e);
            throw e;
        }
    }
}
