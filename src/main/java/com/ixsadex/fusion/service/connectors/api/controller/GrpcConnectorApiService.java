/*
 * Answers the connector API gRPC calls. Most methods do their work inside respond, which turns an
 * exception into a gRPC error and otherwise sends one message and completes. Security filter,
 * suggestion and directory calls go straight to their endpoints, which write to the observer
 * themselves. Plugin infos come from the registry of connected plugin streams. Configs go through
 * the config service, and both add and update pass through store, so validation comes before any
 * write. Removing a config, or only its content, can send a delete-by-query through the config's
 * index pipeline.
 */
package com.ixsadex.fusion.service.connectors.api.controller;

import com.google.common.base.Strings;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.ErrorConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.DirectoryItemsEndpoint;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.SecurityFilterEndpoint;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.SuggesterEndpoint;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.job.helpers.FusionFieldsHelper;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.helper.IndexParams;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connector API of the connectors service: the infos of the connected plugins, the configs
 * (validated by their plugin before they are stored), their indexed content, security filters,
 * suggestions and directory listings.
 */
public class GrpcConnectorApiService extends ConnectorApiServiceGrpc.ConnectorApiServiceImplBase {

  private static final Logger logger = LoggerFactory.getLogger(GrpcConnectorApiService.class);

  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigService configService;
  /**
   * Used only by deleteOutput to send delete-by-query documents.
   */
  private final FusionGenericProxyIndexPipelines indexPipelines;
  private final SecurityFilterEndpoint securityFilterEndpoint;
  private final SuggesterEndpoint suggesterEndpoint;
  private final DirectoryItemsEndpoint directoryItemsEndpoint;

  @Inject
  public GrpcConnectorApiService(ConnectorServerStreamObserverRegistry activePlugins,
                                 ConnectorConfigService configService,
                                 FusionGenericProxyIndexPipelines indexPipelines,
                                 SecurityFilterEndpoint securityFilterEndpoint,
                                 SuggesterEndpoint suggesterEndpoint,
                                 DirectoryItemsEndpoint directoryItemsEndpoint) {
    this.activePlugins = activePlugins;
    this.configService = configService;
    this.indexPipelines = indexPipelines;
    this.securityFilterEndpoint = securityFilterEndpoint;
    this.suggesterEndpoint = suggesterEndpoint;
    this.directoryItemsEndpoint = directoryItemsEndpoint;
  }

  @Override
  public void getInfo(ApiProtos.InfoReq request, StreamObserver<ApiProtos.InfoRes> observer) {
    respond(observer, () -> {
      // Checked before selecting a listener, so a type with no connected plugin fails with a
      // not-found ServiceException that names the type.
      if (!activePlugins.hasPluginListener(request.getType())) {
        throw ServiceException.notFound(String.format("No plugin of type '%s' is connected.", request.getType()));
      }
      return ApiProtos.InfoRes.newBuilder()
          .setPluginInfo(activePlugins.selectPluginListenerByType(request.getType()).getInfo())
          .build();
    });
  }

  /**
   * One info per connected plugin type.
   */
  @Override
  public void getInfos(ApiProtos.InfosReq request, StreamObserver<ApiProtos.InfosRes> observer) {
    // Empty listener lists are skipped and only the first listener of each list is asked. A list
    // with several listeners therefore adds one info.
    respond(observer, () -> ApiProtos.InfosRes.newBuilder()
        .addAllPluginInfo(activePlugins.getPluginListeners().values().stream()
            .filter(listeners -> !listeners.isEmpty())
            .map(listeners -> listeners.get(0).getInfo())
            .collect(Collectors.toList()))
        .build());
  }

  @Override
  public void addConfig(ApiProtos.AddConfigReq request, StreamObserver<ApiProtos.GetConfigRes> observer) {
    // Create mode. validateOnly makes store stop after validation.
    respond(observer, () -> store(request.getConfig(), true, request.getValidateOnly()));
  }

  @Override
  public void updateConfig(ApiProtos.UpdateConfigReq request, StreamObserver<ApiProtos.GetConfigRes> observer) {
    respond(observer, () -> {
      CommonProtos.ConnectorConfig config = request.getConfig();
      // A non-empty id in the request overrides the id inside the config. For example, configId
      // "b" with a config whose id is "a" updates "b", while an empty request id keeps "a".
      if (!Strings.isNullOrEmpty(request.getConfigId()) && !request.getConfigId().equals(config.getId())) {
        config = config.toBuilder().setId(request.getConfigId()).build();
      }
      // Checked before store so that an update never creates a config. Updates always run with
      // validateOnly false, so they cannot be a dry run.
      if (!configService.hasConfig(config.getId())) {
        throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", config.getId()));
      }
      return store(config, false, false);
    });
  }

  /**
   * A config with validation errors is answered with them and not stored; the validator refuses a
   * type no connected plugin has.
   */
  private ApiProtos.GetConfigRes store(CommonProtos.ConnectorConfig config, boolean create, boolean validateOnly) {
    // Checked before validation, so a config without an id is rejected even when validateOnly is
    // set.
    if (Strings.isNullOrEmpty(config.getId())) {
      throw ServiceException.invalidArgument("A configuration needs an id.");
    }
    ConnectorConfigValidationResult result = configService.validateCreateOrUpdate(config);
    // Validation errors come back in a normal response together with the config as it was sent,
    // not as a gRPC error.
    if (!result.getErrors().isEmpty()) {
      return ApiProtos.GetConfigRes.newBuilder()
          .setConfig(config)
          .addAllErrors(result.getErrors().stream().map(ErrorConverter::fromValidationError).collect(Collectors.toList()))
          .build();
    }
    // A dry run echoes the input config, not a converted or stored form.
    if (validateOnly) {
      return ApiProtos.GetConfigRes.newBuilder().setConfig(config).build();
    }
    ConnectorConfig model = ConfigConverter.toConnectorConfig(config);
    // The response holds the config that create or update returned, converted back to proto,
    // rather than the request's config.
    ConnectorConfig stored = create ? configService.create(model) : configService.update(model);
    return ApiProtos.GetConfigRes.newBuilder().setConfig(ConfigConverter.toConnectorConfigProto(stored)).build();
  }

  @Override
  public void getConfig(ApiProtos.GetConfigReq request, StreamObserver<ApiProtos.GetConfigRes> observer) {
    respond(observer, () -> ApiProtos.GetConfigRes.newBuilder()
        .setConfig(ConfigConverter.toConnectorConfigProto(configService.get(request.getConfigId())))
        .build());
  }

  @Override
  public void getConfigs(ApiProtos.GetConfigsReq request, StreamObserver<ApiProtos.GetConfigsRes> observer) {
    // An empty collection in the request matches every config.
    respond(observer, () -> ApiProtos.GetConfigsRes.newBuilder()
        .addAllConfig(configService.getConfigs(config -> inCollection(config, request.getCollection()))
            .map(ConfigConverter::toConnectorConfigProto)
            .collect(Collectors.toList()))
        .build());
  }

  @Override
  public void removeConfig(ApiProtos.RemoveConfigReq request, StreamObserver<ApiProtos.RemoveConfigRes> observer) {
    respond(observer, () -> {
      // The config is loaded first so its collection and pipeline are known. Its content is
      // deleted before the config, so a failed delete leaves the config in place.
      ConnectorConfig config = configService.get(request.getConfigId());
      if (request.getRemoveOutput()) {
        deleteOutput(config);
      }
      configService.delete(config.id());
      return ApiProtos.RemoveConfigRes.getDefaultInstance();
    });
  }

  @Override
  public void removeConfigs(ApiProtos.RemoveConfigsReq request, StreamObserver<ApiProtos.RemoveConfigsRes> observer) {
    respond(observer, () -> {
      // The content of every matching config is deleted before any config is removed. If one
      // delete fails, respond reports the error and no config is removed, but content already
      // deleted for earlier configs stays deleted.
      if (request.getRemoveOutput()) {
        configService.getConfigs(config -> inCollection(config, request.getCollection())).forEach(this::deleteOutput);
      }
      // The ids returned are the ones the config service reports as removed under the same
      // collection filter.
      return ApiProtos.RemoveConfigsRes.newBuilder()
          .addAllRemovedConfigIds(configService.delete(config -> inCollection(config, request.getCollection())))
          .build();
    });
  }

  @Override
  public void deleteContent(ApiProtos.DeleteContentReq request, StreamObserver<ApiProtos.DeleteContentRes> observer) {
    respond(observer, () -> {
      // Deletes only the indexed documents; the config itself stays.
      deleteOutput(configService.get(request.getConfigId()));
      return ApiProtos.DeleteContentRes.getDefaultInstance();
    });
  }

  /**
   * Deletes the documents the config's jobs indexed (those carrying its datasource field) through
   * its index pipeline.
   */
  private void deleteOutput(ConnectorConfig config) {
    // For example, config id "web1" gives the datasource field name, a colon, then "web1" in
    // double quotes, so the whole id is matched as one phrase.
    String query = String.format("%s:\"%s\"", FusionFieldsHelper.DATA_SOURCE_FIELD, config.id());
    List<PipelineDocument> delete = Collections.singletonList(PipelineDocument.newDeleteByQuery(query, true));
    // Sent with default index params and no extra headers, to the config's own collection and
    // pipeline.
    FusionResponse response = indexPipelines.addDocument(config.collectionId(), config.pipelineId(),
        IndexParams.builder().build(), delete, Collections.emptyMap());
    // the pipeline answers a delete without a body, which the target reports as a NullResponse error
    if (response.hasError() && !Errors.NullResponse.equals(response.getError().getErrorType())) {
      // Any error other than the empty-body case aborts the caller with an internal
      // ServiceException that carries the API error.
      throw ServiceException.internal(String.format("Could not delete the content of configuration '%s'.", config.id()),
          response.getError());
    }
    logger.info("Deleted the content of configuration '{}' from collection '{}'", config.id(), config.collectionId());
  }

  @Override
  public void getSecurityFilter(ApiProtos.GetSecurityFilterReq request, StreamObserver<ApiProtos.GetSecurityFilterRes> observer) {
    // The endpoint answers the observer itself, outside respond, so its own error handling
    // applies.
    securityFilterEndpoint.getSecurityFilter(request, observer);
  }

  @Override
  public void suggestConfig(ApiProtos.SuggestConfigReq request, StreamObserver<ApiProtos.SuggestConfigRes> observer) {
    suggesterEndpoint.suggestConfig(request, observer);
  }

  /**
   * The number of configs of each plugin type.
   */
  @Override
  public void getUsageNumbers(ApiProtos.GetUsageNumbersReq request, StreamObserver<ApiProtos.GetUsageNumbersRes> observer) {
    respond(observer, () -> {
      // Every config is counted and grouped by type. For example, two configs of type "web" and
      // one of type "jdbc" give web=2 and jdbc=1, and a type without configs does not appear.
      Map<String, Long> counts = configService.getConfigs(config -> true)
          .collect(Collectors.groupingBy(ConnectorConfig::type, Collectors.counting()));
      return ApiProtos.GetUsageNumbersRes.newBuilder().putAllUsageNumbers(counts).build();
    });
  }

  @Override
  public void getDirectoryItems(ApiProtos.GetDirectoryItemsReq request, StreamObserver<ApiProtos.GetDirectoryItemsRes> observer) {
    directoryItemsEndpoint.getDirectoryListing(request, observer);
  }

  private static boolean inCollection(ConnectorConfig config, String collection) {
    // A null or empty collection matches all configs; otherwise collectionId must be exactly
    // equal, including case.
    return Strings.isNullOrEmpty(collection) || collection.equals(config.collectionId());
  }

  /**
   * Sends exactly one outcome: onError with a status built from the exception, or onNext followed
   * by onCompleted.
   */
  private static <T> void respond(StreamObserver<T> observer, Supplier<T> response) {
    final T result;
    try {
      // Only the supplier runs inside the try, so an exception thrown by onNext or onCompleted is
      // not turned into onError after a value was already sent.
      result = response.get();
    } catch (Exception e) {
      logger.warn("Connector API request failed", e);
      // Status.fromThrowable uses a gRPC status found in the exception's cause chain and otherwise
      // gives UNKNOWN. The description is then replaced by the exception's message.
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
      return;
    }
    observer.onNext(result);
    observer.onCompleted();
  }
}
