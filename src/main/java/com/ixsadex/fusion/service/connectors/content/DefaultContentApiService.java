/*
 * Answers gRPC pipeline-result requests by running a connector job for a stored config and
 * returning merged debug-pipeline output plus stage configs. Each request maps to a cache key, and
 * ContentCache computes a missing value through a callback that builds the job, collects
 * ContentPipelineDocumentResultEvents until the document limit or the wait ends, then merges and
 * optionally trims the responses. The running job is kept in the shared jobs map under that key
 * and removed once the request finishes. The parser limit reaches the job through a thread-local
 * that is set just before the job is built.
 */
package com.ixsadex.fusion.service.connectors.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.service.helpers.IndexPipelineDebugResponseHelper;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiServiceGrpc;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.content.cache.ContentCache;
import com.ixsadex.fusion.service.connectors.content.helpers.ConfigPipelineResultHelpers;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultContentApiService extends ContentApiServiceGrpc.ContentApiServiceImplBase {

    private static final Logger logger = LoggerFactory.getLogger(DefaultContentApiService.class);

    private final ObjectMapper objectMapper;
    private final ConnectorJobFactory jobFactory;
    private final ConnectorServerStreamObserverRegistry activePlugins;
    private final ConnectorConfigService configurationService;
    /**
     * Shared, named map of jobs. Sampling jobs are stored under their cache key for the length of
     * one request.
     */
    private final ConcurrentMap<String, ConnectorJob> jobs;
    /**
     * Holds merged debug responses per cache key. A refresh request clears its entry before the
     * lookup.
     */
    private final ContentCache<IndexPipelineClientResource.IndexPipelineDebugResponse> samplingDebugCache;
    /**
     * Carries parser params, here the sample limit, to code running on this thread while the job
     * is being built.
     */
    private final ThreadLocal<FusionParsersClient.ParserParams> parserParamsThreadLocal;


    @Inject
    public DefaultContentApiService(ConnectorJobFactory jobFactory, ConnectorServerStreamObserverRegistry activePlugins,
                                    ConnectorConfigService configurationService,
                                    @Named("jobs") ConcurrentMap<String, ConnectorJob> jobs,
                                    ContentCache samplingCache, ObjectMapper objectMapper, ThreadLocal<FusionParsersClient.ParserParams> parserParamsThreadLocal) {
        this.jobFactory = jobFactory;
        this.activePlugins = activePlugins;
        this.configurationService = configurationService;
        this.jobs = jobs;
        this.samplingDebugCache = samplingCache;
        this.objectMapper = objectMapper;
        this.parserParamsThreadLocal = parserParamsThreadLocal;
    }

    /*
     * Return the staged pipeline content for a given config id.
     * */
    @Override
    public void getPipelineResults(ContentApiProtos.PipelineReq request,
                                   StreamObserver<ContentApiProtos.PipelineRes> responseObserver) {
        // For example, configId "web" and a normalized request hash of 42 give the key "web-42".
        String configId = request.getConfigId();
        // The key is the config id plus the hash of the request with the refresh flag cleared, so
        // a refresh request shares its entry with the matching normal request.
        String keyCache = configId + "-" + String.valueOf(request.toBuilder().setRefresh(false).build().hashCode());
        try {
            // Fails with UNAVAILABLE when no plugin for the config's type is registered. That
            // StatusRuntimeException goes to the observer unchanged.
            ConnectorConfig connectorConfig = getConfigOrFail(configId);
            //Sets the pipeline and parser specified in the request to the config
            ConnectorConfig copyConfig = setQueryParamsToConfig(connectorConfig, request.getPipelineId(), request.getParserId());
            // Clearing the entry makes the following lookup compute a new result by running a new
            // sampling job.
            if (request.getRefresh()) {
                logger.debug("Clear sampling cache for dataSource [{}] sampling cache-key: {}", configId, keyCache);
                this.samplingDebugCache.clear(keyCache);
            }
            logger.info("Get sampling-debug results for dataSource [{}] sampling cache-key: {}", configId, keyCache);
            IndexPipelineClientResource.IndexPipelineDebugResponse finalResult = getCacheResults(copyConfig, request, keyCache);

            // A merged result without stages still produces a response, just with an empty stage
            // list.
            List<StageConfig> stageConfigs = finalResult.stages;
            if(stageConfigs == null) {
                stageConfigs= Collections.emptyList();
                logger.warn("None result got after sampling-debug for configId {} ", configId);
            }

            //Convert pipeline stage configs to proto and add them to list
            List<ObjectProtos.ObjectValue> stageConfigsConverted = new ArrayList<>();
            for(StageConfig stage: stageConfigs) {
                // Convert StageConfig to ObjectValue
                stageConfigsConverted.add(ConfigConverter.convert(objectMapper.convertValue(stage, Map.class)));
            }

            // Converts the debug output to a proto-serializable map
            Map<String, Object> outputConverted = IndexPipelineDebugResponseHelper.pipelineDebugResponseOutputToMap(finalResult.output);

            ContentApiProtos.PipelineRes response = ContentApiProtos.PipelineRes.newBuilder()
                    .setOutput(ConfigConverter.convert(objectMapper.convertValue(outputConverted, Map.class)))
                    .addAllStageConfigs(stageConfigsConverted)
                    .build();
            // Send the response
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (StatusRuntimeException e) {
            responseObserver.onError(e);
        } catch (Exception e) {
            // Any other failure, from the cache, the job or the conversions, is reported as
            // INTERNAL carrying this message.
            String message = String.format("Problem reading configuration for config ID: '%s'", configId);
            logger.error(message, e);
            responseObserver.onError(Status.INTERNAL.withDescription(message).withCause(e).asRuntimeException());
        } finally {
            // The job stored under this key is dropped from the shared map whether the request
            // succeeded or failed.
            jobs.remove(keyCache);
        }
    }

    private IndexPipelineClientResource.IndexPipelineDebugResponse getCacheResults(ConnectorConfig connectorConfig,
                                                                                       ContentApiProtos.PipelineReq request,
                                                                                       String keyCache) throws ExecutionException {
        // Computes the cached value for keyCache. The string argument is unused, and everything
        // comes from the captured request and config.
        Function<String, IndexPipelineClientResource.IndexPipelineDebugResponse> callback = (e) -> {
            int limit = ConfigPipelineResultHelpers.normalizeLimit(request.getLimit());
            // The normalized value is later passed to awaitTerminated as milliseconds.
            long waitSec = ConfigPipelineResultHelpers.normalizeWait(request.getWaitSec());
            List<IndexPipelineClientResource.IndexPipelineDebugResponse> result = getSamplesDebug(keyCache, connectorConfig,waitSec, limit);
            return transformResult(result, limit, request.getExcludeBinaryFields(), request.getMaxFieldLength());
        };
        return samplingDebugCache.getCacheResults(keyCache, callback);
    }

    private List<IndexPipelineClientResource.IndexPipelineDebugResponse> getSamplesDebug(String jobId, ConnectorConfig connectorConfig,
                                                                                         long waitSec, int limit){
        // Job creation and registration are serialized on the jobs map. The limit goes into the
        // thread-local first so it is visible on this thread while jobFactory.build runs.
        synchronized (jobs) {
            // pass the limit as parser param ('limit') to truncate the response of the parser
            parserParamsThreadLocal.set(FusionParsersClient.ParserParams.builder().withLimit(limit).build());
            ConnectorJob job = jobFactory.build(connectorConfig);
            jobs.put(jobId, job);
        }
        // The job is read back outside the lock. If another request stored a job under the same
        // key in between, this returns the one stored last.
        ConnectorJob job = jobs.get(jobId);

        List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults = new ArrayList<>();
        AtomicInteger counter = new AtomicInteger();
        job.registerEventHandler(event -> {
            if (event instanceof ContentPipelineDocumentResultEvent) {
                ContentPipelineDocumentResultEvent eventResult = (ContentPipelineDocumentResultEvent) event;
                logger.info("Received a SampleDebugPipelineDocumentResultEvent: {}", eventResult);
                // Documents are counted, not events. With a limit of 5, an event carrying 3
                // documents brings the counter to 3, and a second such event brings it to 6, which
                // stops the job.
                counter.set(counter.get() + eventResult.getPipelineDocuments().size());
                previousResults.add(eventResult.getResult());
                if (counter.get() >= limit) {
                    job.stop(StopParams.builder().build());
                }
            }
        });
        // The job must be running before the bounded wait starts, so the timeout counts only
        // running time.
        job.start(StartParams.builder().build());
        job.awaitRunning();
        try {
            // If the job terminates within the wait, for instance because the handler stopped it
            // at the limit, the results collected so far are returned after the finally block.
            job.awaitTerminated(waitSec, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("Stopping sampling-debug since wait_time '{} seconds' was reached out",
                    TimeUnit.MILLISECONDS.toSeconds(waitSec));
            job.stop(StopParams.builder().build());
            job.awaitTerminated();
            return previousResults;
        } finally {
            // The job's data store is cleared on both the normal path and the timeout path.
            job.clearDataStore();
        }
        return previousResults;
    }

    private IndexPipelineClientResource.IndexPipelineDebugResponse transformResult(List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults,
                                                                                    int limit,
                                                                                    boolean excludeBinaryFields,
                                                                                    int maxFieldLength){
        //check limit
        IndexPipelineClientResource.IndexPipelineDebugResponse finalDebugResult = new IndexPipelineClientResource.IndexPipelineDebugResponse();
        // Responses are merged in arrival order, and the loop ends early as soon as
        // collectDocDebugInfo returns true.
        for(IndexPipelineClientResource.IndexPipelineDebugResponse previous: previousResults) {
            if (ConfigPipelineResultHelpers.collectDocDebugInfo(previous, finalDebugResult, limit)) {
                break;
            }
        }

        // Fields are only transformed when binary fields are excluded. maxFieldLength on its own
        // has no effect when excludeBinaryFields is false.
        if(excludeBinaryFields && finalDebugResult.output != null) {
            for(Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> item: finalDebugResult.output.entrySet()) {
                for(IndexPipelineClientResource.ContextAndDoc val: item.getValue()) {
                    // Each doc in the output is replaced in place by its transformed copy.
                    val.doc = ConfigPipelineResultHelpers.transformPipelineDocumentFields(val.doc, excludeBinaryFields, maxFieldLength);
                }
            }
        }
        return finalDebugResult;
    }

    /**
     * Rejects configs whose connector type has no registered plugin listener, throwing UNAVAILABLE
     * with the type in the description.
     */
    private ConnectorConfig getConfigOrFail(String configId) {
        ConnectorConfig connectorConfig = this.configurationService.get(configId);
        String pluginType = connectorConfig.type();

        if (!this.activePlugins.hasPluginListener(pluginType)) {
            throw Status.UNAVAILABLE.withDescription(String.format("The configuration references a connector type " +
                    "that is not available: %s", pluginType)).asRuntimeException();
        }
        return connectorConfig;
    }

    /**
     * Returns the same config object when neither id is given. Otherwise the ids are first written
     * into the passed config through _put, and a copy made by round-tripping its data through the
     * proto form is returned.
     */
    private ConnectorConfig setQueryParamsToConfig(ConnectorConfig connectorConfig, String pipelineId, String parserId){
        if(Strings.isNullOrEmpty(pipelineId) && Strings.isNullOrEmpty(parserId)) {
            return connectorConfig;
        }
        if(!Strings.isNullOrEmpty(pipelineId)) {
            connectorConfig._put("pipelineId", pipelineId);
        }
        if(!Strings.isNullOrEmpty(parserId)) {
            connectorConfig._put("parserId", parserId);
        }

        CommonProtos.ConnectorConfig protoConnectorConfig = ConfigConverter.mapToConnectorConfigProto(connectorConfig._data());
        ConnectorConfig copyConfig = ConfigConverter.toConnectorConfig(protoConnectorConfig);
        return copyConfig;
    }

}
