/*
 * Answers gRPC sampling requests for a connector configuration. It builds a short-lived sampling
 * connector job and collects the debug-pipeline results the job posts as events until a document
 * limit or wait time is reached. It then merges those results into one debug response and streams
 * it back as a SampleRes. Results are cached per request key, so repeated identical requests reuse
 * an earlier run unless refresh is set. While the job runs it is registered in the shared jobs map
 * under the cache key, and the entry is removed when the request ends.
 */
package com.ixsadex.fusion.service.connectors.job.endpoints;

import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.job.cache.SampleCache;
import com.ixsadex.fusion.service.connectors.job.emitter.SamplePipelineDocumentResultEvent;
import com.ixsadex.fusion.service.connectors.job.helpers.ConfigSampleHelpers;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SampleEndpoint {
  private static final Logger logger = LogManager.getLogger(SampleEndpoint.class);

  /**
   * Converts stage configs and output into plain maps that ConfigConverter turns into proto object
   * values.
   */
  private final ObjectMapper objectMapper = ObjectMapperFactory.create();

  private final ConnectorJobFactory jobFactory;

  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigService configurationService;

  /**
   * Shared map of running jobs. getSamplesDebug also locks on it while building and registering a
   * job.
   */
  private final ConcurrentMap<String, ConnectorJob> jobs;

  private final SampleCache<IndexPipelineClientResource.IndexPipelineDebugResponse> samplingDebugCache;

  @Inject
  public SampleEndpoint(@Named("samplingDebug") ConnectorJobFactory jobFactory,
                        ConnectorServerStreamObserverRegistry activePlugins,
                        ConnectorConfigService configurationService,
                        @Named("jobs") ConcurrentMap<String, ConnectorJob> jobs,
                        SampleCache samplingCache) {
    this.jobFactory = jobFactory;
    this.activePlugins = activePlugins;
    this.configurationService = configurationService;
    this.jobs = jobs;
    this.samplingDebugCache = samplingCache;
  }

  public void getSamples(JobsApiProtos.SampleReq request, StreamObserver<JobsApiProtos.SampleRes> responseObserver) {
    final String configId = request.getConfigId();
    // Protobuf messages hash by field values, so equal requests share an entry. refresh is left
    // out of the key, so a refresh request shares its entry with the same request without it.
    final String keyCache = configId + "-" + request.toBuilder().setRefresh(false).build().hashCode();
    try {
      // Fails with an UNAVAILABLE status when no plugin of the config's type is connected; that
      // status reaches the observer unchanged.
      ConnectorConfig connectorConfig = getConfigOrFail(configId);

      ConnectorConfig copyConfig = setQueryParamsToConfig(connectorConfig, request.getPipelineId(),
        request.getParserId());

      if (request.getRefresh()) {
        logger.debug("Clear sampling cache for dataSource [{}] sampling cache-key: {}",
          configId, keyCache);
        // Clearing before the lookup below forces the entry to be recomputed, so refresh always
        // runs a new sampling job.
        samplingDebugCache.clear(keyCache);
      }

      logger.info("Get sampling-debug results for dataSource [{}] sampling cache-key: {}", configId, keyCache);

      // On a cache miss this runs the whole sampling job synchronously on the calling thread
      // before returning.
      IndexPipelineClientResource.IndexPipelineDebugResponse finalResult = getCacheResults(copyConfig, request, keyCache);

      List<StageConfig> stageConfigs = finalResult.stages;
      // Missing stages become an empty list, so a response with only the output is still sent.
      if (stageConfigs == null) {
        stageConfigs = Collections.emptyList();
        logger.warn("None result got after sampling-debug for configId {} ", configId);
      }
      final List<ObjectProtos.ObjectValue> stageConfigsConverted = new ArrayList<>();
      for (StageConfig stage: stageConfigs) {
        stageConfigsConverted.add(ConfigConverter.convert(objectMapper.convertValue(stage, Map.class)));
      }
      JobsApiProtos.SampleRes response = JobsApiProtos.SampleRes.newBuilder()
                                            .setOutput(ConfigConverter.convert(objectMapper.convertValue(finalResult.output, Map.class)))
                                            .addAllStageConfigs(stageConfigsConverted).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (StatusRuntimeException sre) {
      responseObserver.onError(sre);
    } catch (Exception e) {
      String message = String.format("Problem reading configuration for config ID: '%s'", configId);
      logger.error(message, e);
      responseObserver.onError(Status.INTERNAL.withDescription(message).withCause(e).asRuntimeException());
    } finally {
      // Runs on every path. On a cache hit no job was added under this key, so the removal does
      // nothing.
      jobs.remove(keyCache);
    }
  }

  private IndexPipelineClientResource.IndexPipelineDebugResponse getCacheResults(ConnectorConfig connectorConfig,
                                                                                 JobsApiProtos.SampleReq request,
                                                                                 String keyCache) throws ExecutionException {
    // Runs only when the cache has no entry for keyCache; limit and wait come from the request,
    // normalized by the helpers.
    Function<String, IndexPipelineClientResource.IndexPipelineDebugResponse> callback = e -> {
      int limit = ConfigSampleHelpers.normalizeLimit(request.getLimit());
      long waitSec = ConfigSampleHelpers.normalizeWait(request.getWaitSec());
      List<IndexPipelineClientResource.IndexPipelineDebugResponse> result = getSamplesDebug(keyCache,
          connectorConfig, waitSec, limit);
      return transformResult(result, limit, request.getExcludeBinaryFields(), request.getMaxFieldLength());
    };
    // A failure in the callback surfaces here and is turned into INTERNAL by the generic catch in
    // getSamples.
    return samplingDebugCache.getCacheResults(keyCache, callback);
  }

  private List<IndexPipelineClientResource.IndexPipelineDebugResponse> getSamplesDebug(String jobId,
                                                                                      ConnectorConfig connectorConfig,
                                                                                      long waitSec,
                                                                                      int limit) {
    // The limit is written into the config's data before the job is built, so the job sees it.
    // Locking the jobs map keeps that write, the build and the registration together.
    synchronized (jobs) {
      connectorConfig._data().put("limit", limit);
      ConnectorJob job = jobFactory.build(connectorConfig);
      jobs.put(jobId, job);
    }

    // Reads the job back from the shared map by the same key it was stored under.
    ConnectorJob job = jobs.get(jobId);

    // Filled from the event handler while the job runs; the counter totals documents, not events.
    final List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults = new ArrayList<>();
    AtomicInteger counter = new AtomicInteger();

    job.registerEventHandler(event -> {
      if (event instanceof SamplePipelineDocumentResultEvent) {
        SamplePipelineDocumentResultEvent eventResult = (SamplePipelineDocumentResultEvent)event;
        logger.info("Received a SampleDebugPipelineDocumentResultEvent: {}", eventResult);
        // Example with limit 10 and events carrying 4, 4 and 3 documents: the counter goes 4, 8,
        // 11, and a stop is requested after the third event. All three results are kept, and
        // transformResult passes the limit on when merging them.
        counter.set(counter.get() + eventResult.getPipelineDocuments().size());
        previousResults.add(eventResult.getResult());
        if (counter.get() >= limit) {
          // Stops the job from inside its own handler; events that arrive before the job
          // terminates are still collected.
          job.stop(StopParams.builder().build());
        }
      }
    });

    // The job must be running before the bounded wait on termination starts.
    job.start(StartParams.builder().build());
    job.awaitRunning();

    try {
      // waitSec is used as milliseconds here, and the log below converts it to seconds; for
      // example, 30000 is logged as 30 seconds.
      job.awaitTerminated(waitSec, TimeUnit.MILLISECONDS);
    } catch (TimeoutException te) {
      logger.warn("Stopping sampling-debug since wait_time '{} seconds' was reached out",
        TimeUnit.MILLISECONDS.toSeconds(waitSec));
      job.stop(StopParams.builder().build());
      job.awaitTerminated();
      return previousResults;
    } finally {
      // Clears the job's data store on both the timeout and normal paths, before either return
      // takes effect.
      job.clearDataStore();
    }
    return previousResults;
  }

  private IndexPipelineClientResource.IndexPipelineDebugResponse transformResult(List<IndexPipelineClientResource.IndexPipelineDebugResponse>
                                                                                   previousResults, int limit,
                                                                                 boolean excludeBinaryFields,
                                                                                 int maxFieldLength) {
    // Starts from an empty response and merges each collected result into it until the helper
    // reports that the limit has been reached.
    IndexPipelineClientResource.IndexPipelineDebugResponse finalDebugResult = new IndexPipelineClientResource.IndexPipelineDebugResponse();
    for (IndexPipelineClientResource.IndexPipelineDebugResponse previous: previousResults) {
      boolean isEnd = ConfigSampleHelpers.collectDocDebugInfo(previous, finalDebugResult, limit);
      if (isEnd) { break; }
    }

    // Fields are transformed only when excludeBinaryFields is set, so maxFieldLength alone has no
    // effect.
    if (excludeBinaryFields && finalDebugResult.output != null) {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> item : finalDebugResult.output.entrySet()) {
        for (IndexPipelineClientResource.ContextAndDoc val: item.getValue()) {
          val.doc = ConfigSampleHelpers.transformPipelineDocumentFields(val.doc, excludeBinaryFields, maxFieldLength);
        }
      }
    }
    return finalDebugResult;
  }

  private ConnectorConfig getConfigOrFail(String configId) {
    ConnectorConfig connectorConfig = configurationService.get(configId);

    String pluginType = connectorConfig.type();
    // Sampling needs a connected plugin of the config's type; without one, the request fails fast
    // instead of building a job.
    if (!activePlugins.hasPluginListener(pluginType)) {
      throw Status.UNAVAILABLE
        .withDescription(String.format("The configuration references a connector type that is not available: %s", pluginType))
        .asRuntimeException();
    }

    return connectorConfig;
  }

  private ConnectorConfig setQueryParamsToConfig(ConnectorConfig connectorConfig,
                                                 String pipelineId,
                                                 String parserId) {
    // With neither id given, the stored config is returned as it is. Otherwise the ids are written
    // into the given config's data map, which is then copied.
    if (Strings.isNullOrEmpty(pipelineId) && Strings.isNullOrEmpty(parserId)) {
      return connectorConfig;
    }
    if (!Strings.isNullOrEmpty(pipelineId)) {
      connectorConfig._data().put("pipelineId", pipelineId);
    }
    if (!Strings.isNullOrEmpty(parserId)) {
      connectorConfig._data().put("parserId", parserId);
    }

    // Converting to the proto form and back produces a separate ConnectorConfig object carrying
    // the overridden ids.
    CommonProtos.ConnectorConfig protoConnectorConfig = ConfigConverter.mapToConnectorConfigProto(connectorConfig._data());
    ConnectorConfig copyConfig = ConfigConverter.toConnectorConfig(protoConnectorConfig);

    return copyConfig;
  }
}
