/*
 * Runs a one-off sampling job for a stored connector configuration and returns the parsed
 * documents over gRPC. getSamples loads the config and checks that a plugin of its type is
 * registered. The private overload then registers a job in the jobs map keyed by config ID,
 * gathers documents from parser result events until the limit or the wait time is reached, and
 * returns them. Each document is then copied, field-transformed and converted to a proto map
 * before a single response is sent.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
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
import com.ixsadex.fusion.service.connector.controller.emitter.SampleParserResultEvent;
import com.ixsadex.fusion.service.connector.controller.endpoints.helpers.ConfigSampleHelpers;
import com.ixsadex.fusion.service.exception.GrpcServiceException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SamplingEndpoints {
  private static final Logger logger = LogManager.getLogger(SamplingEndpoints.class);
  private final ConnectorJobFactory jobFactory;
  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigurationService configurationService;
  /**
   * Running jobs keyed by config ID, used as a busy marker: a request for an ID that already has
   * an entry fails with ALREADY_EXISTS.
   */
  private final ConcurrentMap<String, ConnectorJob> jobs;

  @Inject
  public SamplingEndpoints(
      @Named("sampling") ConnectorJobFactory jobFactory,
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
   * Sends one response or one error. Status exceptions pass through unchanged; any other exception
   * becomes an UNKNOWN status through GrpcServiceException, with the config ID in the message.
   */
  public void getSamples(
      SamplingProto.Req request,
      StreamObserver<SamplingProto.Res> responseObserver
  ) {
    String configId = request.getConfigId();
    boolean ownsJob = true;
    try {
      ConnectorConfig connectorConfig = getConfigOrFail(request);

      List<PipelineDocument> results = getSamples(
          connectorConfig,
          request.getWaitSec(),
          request.getLimit());

      List<PipelineDocument> transformedResults = transformResults(results, request.getExcludeBinaryFields(), request.getMaxFieldLength());

      SamplingProto.Res response = SamplingProto.Res.newBuilder()
          .addAllPipelineDocuments(transformedResults.stream()
              .map(pd -> ConfigConverter.convert(PipelineDocumentUtils.toMap(pd)))
              .filter(Objects::nonNull)
              .collect(Collectors.toList()))
          .build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();

    } catch (StatusRuntimeException e) {
      // ownsJob turns false only for ALREADY_EXISTS, the status the private getSamples throws when
      // another request's job is registered for this config ID.
      ownsJob = e.getStatus().getCode() != Status.Code.ALREADY_EXISTS;
      responseObserver.onError(e);
    } catch (Exception e) {
      responseObserver.onError(GrpcServiceException.logAndCreateException(logger,
          Status.UNKNOWN, e, String.format("Error while creating/running sampling job" + "for configId: '%s'", configId)));
    } finally {
      // Runs on every exit path except a request rejected as already running, so a later request
      // for the same config ID is not rejected once this job is done.
      if (ownsJob) {
        jobs.remove(configId);
      }
    }
  }


  /**
   * Limit and wait are normalized here, and the returned documents are not trimmed to the limit:
   * limit 5 with parser responses of 3 and 4 documents stops the job but returns 7.
   */
  private List<PipelineDocument> getSamples(
      ConnectorConfig connectorConfig,
      int inputWaitSec,
      int inputLimit) throws TimeoutException {

    String configId = connectorConfig.getId();
    long waitSec = ConfigSampleHelpers.normalizeWait(inputWaitSec);
    int limit = ConfigSampleHelpers.normalizeLimit(inputLimit);

    // The check and the insert run under the map's monitor, so only one caller creates a job for a
    // config ID.
    synchronized (jobs) {
      if (jobs.containsKey(configId)) {
        // job already exists for source, fail the request
        throw new StatusRuntimeException(Status.ALREADY_EXISTS);
      }

      new GrpcConnector(
          ((ConnectorServerStreamObserver) activePlugins.getPluginListeners().get(connectorConfig.getType())
              .get(0))
              .getInfo());

      // Written before build so the job is created with the normalized limit.
      connectorConfig._data().put("limit", limit);
      ConnectorJob job = jobFactory.build(connectorConfig);

      jobs.put(configId, job);
    }

    List<PipelineDocument> results = Lists.newArrayList();
    ConnectorJob job = jobs.get(configId);
    // Registered before start so early events are kept. Each parser response's documents are
    // appended, and the job is asked to stop once at least limit documents have arrived.
    job.registerEventHandler(event -> {
      if (event instanceof SampleParserResultEvent) {
        SampleParserResultEvent resultEvent = (SampleParserResultEvent) event;
        logger.info("Received a SampleParserResultEvent: {}", resultEvent);
        results.addAll(((ParserClientResource.ParserResponse) resultEvent.getResponse().get()).documents);

        if (results.size() >= limit) {
          job.stop(StopParams.builder().build());
        }
      }
    });

    job.start(StartParams.builder().build());
    // The timed wait starts once the job is running, and the normalized wait is applied in
    // milliseconds.
    job.awaitRunning();
    try {
      job.awaitTerminated(waitSec, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      logger.warn(
          "Stopping sampling since wait_time '{} seconds' was reached out",
          TimeUnit.MILLISECONDS.toSeconds(waitSec));
      // After a timeout the job is stopped and awaited without a bound before the partial results
      // are returned.
      job.stop(StopParams.builder().build());
      job.awaitTerminated();
      return results;
    } finally {
      // Clears the job's data store on both the finished and the timed-out path, after
      // termination.
      job.clearDataStore();
    }

    return results;
  }

  /**
   * Transforms a new PipelineDocument built from each input rather than the input itself, keeping
   * order and count.
   */
  private List<PipelineDocument> transformResults(
      List<PipelineDocument> results,
      boolean excludeBinaryFields,
      int maxFieldLength) {
    List<PipelineDocument> resultsFieldsTransformed = new ArrayList<>();
    results.forEach(pipelineDocument -> {
      PipelineDocument transformed = new PipelineDocument(pipelineDocument);
      ConfigSampleHelpers.transformPipelineDocumentFields(transformed, excludeBinaryFields, maxFieldLength);
      resultsFieldsTransformed.add(transformed);
    });
    return resultsFieldsTransformed;
  }

  /**
   * Fails with UNAVAILABLE when no listener is registered for the config's type; errors from the
   * configuration service propagate.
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
}
