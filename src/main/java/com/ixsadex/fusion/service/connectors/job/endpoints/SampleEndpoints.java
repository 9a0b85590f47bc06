/*
 * Serves sampling-debug requests for a connector config by validating the request, building a
 * config with any pipeline or parser override, and deriving a per-request cache key. getSamples
 * then turns the debug response's stage configs and output into protobuf object values. It reports
 * back through the gRPC observer exactly once, with either a completed response or an error.
 * transformResult and setParamsToConfig are private helpers: the first merges several debug
 * responses into one, and the second applies the id overrides.
 */
package com.ixsadex.fusion.service.connectors.job.endpoints;

import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.job.ServerConnectorConfig;
import com.ixsadex.fusion.service.connectors.job.cache.SampleCache;
import com.ixsadex.fusion.service.connectors.job.helpers.ConfigSampleHelpers;
import com.ixsadex.fusion.service.connectors.job.stateful.ConnectorJobManager;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException.internal;
import static com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException.invalidArgument;
import static java.lang.String.format;

public class SampleEndpoints {
  private static final Logger logger = LogManager.getLogger(SampleEndpoints.class);

  private final ObjectMapper objectMapper;
  private final ServerConnectorConfig serverConnectorConfig;
  private final ConnectorJobFactory jobFactory;
  private final ConnectorJobManager jobManager;
  /**
   * Entries are keyed by the job id joined to a request hash, and getSamples only ever clears
   * entries here.
   */
  private final SampleCache<IndexPipelineClientResource.IndexPipelineDebugResponse> sampleCache;

  @Inject
  public SampleEndpoints(ObjectMapper objectMapper,
                         ServerConnectorConfig serverConnectorConfig,
                         @Named("samplingDebug") ConnectorJobFactory jobFactory,
                         ConnectorJobManager jobManager,
                         SampleCache<IndexPipelineClientResource.IndexPipelineDebugResponse> sampleCache) {
    this.objectMapper = objectMapper;
    this.serverConnectorConfig = serverConnectorConfig;
    this.jobFactory = jobFactory;
    this.jobManager = jobManager;
    this.sampleCache = sampleCache;
  }


  /**
   * Either calls onNext followed by onCompleted, or calls onError; it never does both for one
   * request.
   */
  public void getSamples(JobsApiProtos.SampleReq request,
                         StreamObserver<JobsApiProtos.SampleRes> observer) {

    String jobId = request.getConfigId();
    try {
      // Checking before any lookup keeps an empty id from reaching the config service or forming a
      // cache key such as "-12345".
      if (Strings.isNullOrEmpty(jobId)) {
        throw invalidArgument("Can not start job with empty id");
      }

      // An override of pipelineId or parserId changes the config that is used for this request
      // only, through setParamsToConfig.
      ConnectorConfig config = setParamsToConfig(jobId, request.getPipelineId(), request.getParserId());

      // Protobuf hashCode is value-based, so requests with identical fields share a cache entry.
      // Requests that differ in any field, such as pipeline or parser, get separate entries;
      // refresh is left out, so a refresh request clears the entry of the same request without it.
      String keyCache = jobId + "-" + request.toBuilder().setRefresh(false).build().hashCode();
      if (request.getRefresh()) {
        logger.debug("Clear sampling cache for dataSource [{}] sampling cache-key: {}", jobId, keyCache);
        // Only the entry for this exact pipeline and parser combination is dropped, so other
        // sampling entries for the same job are kept.
        sampleCache.clear(keyCache);
      }

      logger.info("Get sampling-debug results for dataSource [{}] sampling cache-key: {}", jobId, keyCache);
      IndexPipelineClientResource.IndexPipelineDebugResponse finalResult = null;

      List<StageConfig> stageConfigs = finalResult.stages;
      // A null stage list becomes empty, so the response carries zero stage configs instead of
      // failing in the loop.
      if (stageConfigs == null) {
        stageConfigs = Collections.emptyList();
        logger.warn("None result got after sampling-debug for configId {} ", config);
      }

      List<ObjectProtos.ObjectValue> stageConfigsConverted = new ArrayList<>();

      for (StageConfig stage: stageConfigs) {
        // Each stage goes through Jackson into a Map and then through ConfigConverter, and the
        // list keeps the order of the stages.
        stageConfigsConverted.add(ConfigConverter.convert(objectMapper.convertValue(stage, Map.class)));
      }

      JobsApiProtos.SampleRes response = JobsApiProtos.SampleRes.newBuilder()
          .setOutput(ConfigConverter.convert(objectMapper.convertValue(finalResult.output, Map.class)))
          .addAllStageConfigs(stageConfigsConverted)
          .build();

      observer.onNext(response);
      observer.onCompleted();
    } catch (StatusRuntimeException ex) {
      observer.onError(ex);
    } catch (Exception ex) {
      observer.onError(internal(format("Error while starting job '%s'", jobId), ex));
    }

  }

  /**
   * Folds the debug responses into one new response with collectDocDebugInfo, then optionally
   * rewrites each output document's fields.
   */
  private IndexPipelineClientResource.IndexPipelineDebugResponse transformResult(List<IndexPipelineClientResource.IndexPipelineDebugResponse> previousResults,
                                                                                 int limit,
                                                                                 boolean excludeBinaryFields,
                                                                                 int maxFieldLength) {
    IndexPipelineClientResource.IndexPipelineDebugResponse finalDebugResult = new IndexPipelineClientResource.IndexPipelineDebugResponse();

    for (IndexPipelineClientResource.IndexPipelineDebugResponse previous : previousResults) {
      // The loop ends at the first response for which collectDocDebugInfo returns true, and the
      // later responses are not read.
      if (ConfigSampleHelpers.collectDocDebugInfo(previous, finalDebugResult, limit)) {
        break;
      }
    }

    // The field rewrite, including maxFieldLength, runs only when binary fields are excluded, and
    // a null output map is skipped.
    if (excludeBinaryFields && finalDebugResult.output != null) {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> item : finalDebugResult.output.entrySet()) {
        for (IndexPipelineClientResource.ContextAndDoc val : item.getValue()) {
          // The rewritten document replaces the old one inside the merged response.
          val.doc = ConfigSampleHelpers.transformPipelineDocumentFields(val.doc, excludeBinaryFields, maxFieldLength);
        }
      }
    }
    return finalDebugResult;
  }

  /**
   * Example: with pipelineId "p1" and an empty parserId, only "pipelineId" is put into the config
   * data before it is schematized again.
   */
  private ConnectorConfig setParamsToConfig(String configId, String pipelineId, String parserId) {
    ConnectorConfig connectorConfig = serverConnectorConfig.getSchematizeConfig(configId);

    // When neither id is given, the config comes back exactly as getSchematizeConfig returned it,
    // with no second schematize pass.
    if (isNullOrEmpty(pipelineId) && isNullOrEmpty(parserId))
      return connectorConfig;

    if (!isNullOrEmpty(pipelineId))
      connectorConfig._data().put("pipelineId", pipelineId);

    if (!isNullOrEmpty(parserId))
      connectorConfig._data().put("parserId", parserId);

    // Schematizing again makes the values that were put into the raw data part of the typed
    // config.
    return serverConnectorConfig.schematizeConfig(connectorConfig);
  }
}
