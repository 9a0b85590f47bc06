/*
 * Runs a one-off sampling job for a stored connector configuration and returns per-stage pipeline
 * debug output over gRPC. The public getSamplesDebug loads the config, checks that a plugin of its
 * type is registered, and writes pipeline and parser IDs into it when given. The private overload
 * then registers a job in the jobs map keyed by config ID, collects debug results from events
 * until a document limit or a wait time is reached, and returns them. transformResult merges those
 * results up to the limit and can trim document fields before the response is built from the
 * merged output and stages.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.api.state.StartParams;
import com.ixsadex.fusion.connector.plugin.api.state.StopParams;
import com.ixsadex.fusion.proto.connector.sampling.SamplingProto;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.connector.controller.GrpcConnector;
import com.ixsadex.fusion.service.connector.controller.emitter.SampleDebugPipelineDocumentResultEvent;
import com.ixsadex.fusion.service.connector.controller.endpoints.helpers.ConfigSampleHelpers;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;
import com.ixsadex.fusion.service.proto.propertymap.PropertyMapProto;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SamplingDebugEndpoints {
  /**
   * Jackson mapper that turns each StageConfig and the merged output into plain maps so
   * ConfigConverter can build proto maps from them.
   */
  private final ObjectMapper objectMapper = ObjectMapperFactory.create();

  private static final Logger logger = LogManager.getLogger(SamplingDebugEndpoints.class);
  private final ConnectorJobFactory jobFactory;
  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigurationService configurationService;
  /**
   * Running jobs keyed by config ID; an entry marks that config as busy, so a second sampling
   * request for it fails with ALREADY_EXISTS until the entry is removed.
   */
  private final ConcurrentMap<String, ConnectorJob> jobs;

  @Inject
  public SamplingDebugEndpoints(
      @Named("samplingDebug") ConnectorJobFactory jobFactory,
      ConnectorServerStreamObserverRegistry activePlugins,
      ConnectorConfigurationService configurationService,
      @Named("jobs") ConcurrentMap<String, ConnectorJob> jobs
  ) {
    this.jobFactory = jobFactory;
    this.activePlugins = activePlugins;
    this.configurationService = configurationService;
    this.jobs = jobs;
  }

  /**
   * Sends exactly one response or one error to the observer. Exceptions that already carry a gRPC
   * status are passed through unchanged; any other exception is logged and reported as INTERNAL
   * with the config ID in its description.
   */
  public void getSamplesDebug(
      SamplingProto.DebugReq request,
      StreamObserver<SamplingProto.DebugRes> responseObserver
  ) {
    String configId = request.getSampleReq().getConfigId();
    boolean excludeBinaryFields = request.getSampleReq().getExcludeBinaryFields();
    int maxFieldLength = request.getSampleReq().getMaxFieldLength();
    // This normalized limit is passed to the job and also used to trim the merged result.
    int limit = ConfigSampleHelpers.normalizeLimit(request.getSampleReq().getLimit());
    boolean rejected = false;

    try {
      ConnectorConfig connectorConfig = getConfigOrFail(request.getSampleReq());
      // Returns the loaded config object itself when neither ID is given, otherwise a config
      // rebuilt with them.
      ConnectorConfig copyConfig = setQueryParamsToConfig(connectorConfig, request.getPipelineId(), request.getParserId());

      List<IndexPipelineClientResource.IndexPipelineDebugResponse> result = getSamplesDebug(
          copyConfig,
          request.getSampleReq().getWaitSec(),
          limit);

      // The job can overshoot the limit, because it stops only after a whole event is counted:
      // limit 10 with events of 4, 4 and 3 documents stops it at 11.
      IndexPipelineClientResource.IndexPipelineDebugResponse finalResult = transformResult(result, limit, excludeBinaryFields, maxFieldLength);

      List<StageConfig> stageConfigs = finalResult.stages;
      // A merged result with no stages gets an empty stage list in the response rather than an
      // error.
      if (stageConfigs == null) {
        stageConfigs = Collections.emptyList();
        logger.warn("None result got after sampling-debug for configId {} ", configId);
      }

      List<PropertyMapProto.Map> stageConfigsConverted = new ArrayList<>();
      // Each stage goes through Jackson into a Map and then into the PropertyMap proto form,
      // keeping stage order.
      for (StageConfig stage: stageConfigs) {
        stageConfigsConverted.add(
            ConfigConverter.convert((Map) objectMapper.convertValue(stage, Map.class)));
      }

      SamplingProto.DebugRes response = SamplingProto.DebugRes.newBuilder()
          .setOutput(
              ConfigConverter.convert((Map) objectMapper.convertValue(finalResult.output, Map.class)))
          .addAllStageConfigs(stageConfigsConverted)
          .build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (StatusRuntimeException e) {
      // Only ALREADY_EXISTS marks the request as rejected; UNAVAILABLE from getConfigOrFail and
      // any other status still reach the removal in the finally block.
      rejected = e.getStatus().getCode() == Status.Code.ALREADY_EXISTS;
      responseObserver.onError(e);
    } catch (Exception e) {
      String message = String.format("Problem reading configuration for config ID: '%s'", configId);
      logger.error(message, e);
      responseObserver.onError(
          Status.INTERNAL
              .withDescription(message)
              .withCause(e)
              .asRuntimeException());
    } finally {
      // Runs on every exit path except a rejection for an already running job, so a later
      // request for the same config ID is not rejected as already running.
      if (!rejected) {
        jobs.remove(configId);
      }
    }
  }


  /**
   * Creates, runs and drains one job for the config, throwing ALREADY_EXISTS as a
   * StatusRuntimeException if the config ID already has an entry in jobs. The returned list holds
   * one debug response per result event, in arrival order, and is partial when the wait ran out.
   */
  private List<IndexPipelineClientResource.IndexPipelineDebugResponse> getSamplesDebug(
      ConnectorConfig connectorConfig,
      int inputWaitSec,
      int inputLimit) throws TimeoutException {

    String configId = connectorConfig.getId();

    // The check and the insert run under the map's monitor, so two concurrent requests for the
    // same config ID cannot both create a job.
    synchronized (jobs) {
      if (jobs.containsKey(configId)) {
        // job already exists for source, fail the request
        throw new StatusRuntimeException(Status.ALREADY_EXISTS);
      }

      // Takes the first listener registered for the config's type; getConfigOrFail has already
      // checked hasPluginListener for that type.
      new GrpcConnector(
          ((ConnectorServerStreamObserver) activePlugins.getPluginListeners().get(connectorConfig.getType())
              .get(0))
              .getInfo());

      // The limit is written into the config data before the factory builds the job, so the job is
      // created with it.
      connectorConfig._data().put("limit", inputLimit);
      ConnectorJob job = jobFactory.build(connectorConfig);

      jobs.put(configId, job);
    }

    // The normalized value is passed to awaitTerminated as milliseconds and converted to seconds
    // only for the warning log.
    long waitSec = ConfigSampleHelpers.normalizeWait(inputWaitSec);

    ConnectorJob job = jobs.get(configId);

    List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults = new ArrayList<>();
    AtomicInteger counter = new AtomicInteger();


    // Registered before start so no result event is missed. Each event adds its document count to
    // counter and its result to previousResults; once the count reaches inputLimit the job is
    // asked to stop, e.g. limit 5 with events of 3 and 3 documents stops it after the second
    // event.
    job.registerEventHandler(event -> {
      if (event instanceof SampleDebugPipelineDocumentResultEvent) {
        SampleDebugPipelineDocumentResultEvent eventResult = (SampleDebugPipelineDocumentResultEvent) event;
        logger.info("Received a SampleDebugPipelineDocumentResultEvent: {}", eventResult);
        counter.set(counter.get() + eventResult.getPipelineDocuments().size());
        previousResults.add(eventResult.getResult());

        if (counter.get() >= inputLimit) {
          job.stop(StopParams.builder().build());
        }
      }
    });

    job.start(StartParams.builder().build());
    // The job must be running before the timed wait, so the wait time counts from the running
    // state.
    job.awaitRunning();

    try {
      // Returns normally when the job ends by itself or after the handler stopped it at the limit.
      job.awaitTerminated(waitSec, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      logger.warn(
          "Stopping sampling-debug since wait_time '{} seconds' was reached out",
          TimeUnit.MILLISECONDS.toSeconds(waitSec));
      // On timeout the job is stopped and then awaited without a bound, so partial results are
      // returned only after it has terminated.
      job.stop(StopParams.builder().build());
      job.awaitTerminated();
      return previousResults;
    } finally {
      // Runs on both the normal and the timeout path, after the job has terminated, so its data
      // store is cleared either way.
      job.clearDataStore();
    }

    return previousResults;
  }

  /**
   * Folds the results into a fresh response in arrival order and stops at the first one for which
   * collectDocDebugInfo returns true. Field trimming runs only when excludeBinaryFields is set;
   * maxFieldLength alone does not trigger it here.
   */
  private IndexPipelineClientResource.IndexPipelineDebugResponse transformResult(List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults, long limit, boolean excludeBinaryFields, int maxFieldLength) {
    IndexPipelineClientResource.IndexPipelineDebugResponse finalDebugResult = new IndexPipelineClientResource.IndexPipelineDebugResponse();

    for (IndexPipelineClientResource.IndexPipelineDebugResponse previous: previousResults) {
      if (ConfigSampleHelpers.collectDocDebugInfo(previous, finalDebugResult, limit)) break;
    }

    // exclude binary fields for docs
    if (excludeBinaryFields && finalDebugResult.output != null) {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> item: finalDebugResult.output.entrySet()) {
        for (IndexPipelineClientResource.ContextAndDoc val: item.getValue()) {
          // Each document is replaced by the one the helper returns.
          val.doc = ConfigSampleHelpers.transformPipelineDocumentFields(val.doc, excludeBinaryFields, maxFieldLength);
        }
      }
    }

    return finalDebugResult;
  }

  /**
   * Loads the stored config and fails with UNAVAILABLE when no plugin listener is registered for
   * its type; errors from the configuration service propagate to the caller.
   */
  private ConnectorConfig getConfigOrFail(SamplingProto.Req request) throws Exception {
    String configId = request.getConfigId();
    ConnectorConfig connectorConfig = this.configurationService.get(configId);
    String pluginType = connectorConfig.getType();

    if (!activePlugins.hasPluginListener(pluginType)) {
      throw Status.UNAVAILABLE
          .withDescription(String.format("The configuration references a connector type that is not available: %s", pluginType))
          .asRuntimeException();
    }

    return connectorConfig;
  }

  /**
   * When either ID is non-empty it is written into the loaded config's data, which changes that
   * config too, and a ConnectorConfig rebuilt from that data through its proto form is returned.
   */
  private ConnectorConfig setQueryParamsToConfig(ConnectorConfig connectorConfig,
                                                 String pipelineId,
                                                 String parserId
  ) throws IOException {

    if (Strings.isNullOrEmpty(pipelineId) && Strings.isNullOrEmpty(parserId)) {
      return connectorConfig;
    }

    if (!Strings.isNullOrEmpty(pipelineId)) {
      connectorConfig._data().put("pipelineId", pipelineId);
    }
    if (!Strings.isNullOrEmpty(parserId)) {
      connectorConfig._data().put("parserId", parserId);
    }

    ConnectorCommonProto.ConnectorConfig protoConnectorConfig = ConfigConverter
        .mapToProtoConnectorConfig(connectorConfig._data());
    ConnectorConfig copyConfig = ConfigConverter.toConnectorConfig(protoConnectorConfig);
    return copyConfig;
  }


}
