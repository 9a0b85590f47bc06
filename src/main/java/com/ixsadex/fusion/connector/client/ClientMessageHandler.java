/*
 * Connects a connector plugin to the connector service by exchanging protobuf messages. connect()
 * announces the plugin, its JSON schema and its fetcher phases. handleServerCall then routes each
 * incoming ApiCall to one private handler, and that handler answers through the supplied Consumer,
 * reusing the request id. The fetch handlers share the FetchManagerRegistry, keyed by config id:
 * start registers a FetchManager, pre-fetch, fetch and post-fetch look it up, and stop stops and
 * unregisters it. The suggest, directory, security-filter and validation handlers ask the
 * connector's factory for a component on each request, and they reply with an empty response when
 * there is none.
 */
package com.ixsadex.fusion.connector.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.protobuf.Timestamp;
import com.ixsadex.fusion.connector.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItem;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemResults;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemsComponent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.ext.Constants;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetchManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetchManagerRegistry;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.proto.security.SecurityProtos;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;
import com.ixsadex.fusion.service.client.connectors.SecurityFilterConverter;

import io.grpc.Status;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the messages exchanged between a connector plugin and the connector service by pure
 * message passing.
 * <p>
 * Responses are handled and returned to connector service via Java Functions. The
 * cleanest/safest way to write a response is to call the {@link Consumer} function within "handleServerCall".
 * There are two ways to write responses to the connector service:
 *
 * <ol>
 * <li>call one function in response to one request (synchronous)</li>
 * <li>call multiple functions for each response to one request (streaming style)</li>
 * </ol>
 *
 * Support for either is controlled by the message protocol.
 * <p>
 * Note that handleServerCall is treated as synchronous; you should call the {@link Consumer}
 * at the appropriate point in your logic to send a callback to connector service when you are
 * ready. If you call it in blocking code, then it will behave as if it is synchronous code.
 */
public class ClientMessageHandler {

  private static final Logger logger = LoggerFactory.getLogger(ClientMessageHandler.class);
  /**
   * A single shared Jackson mapper, used only by the constructor to serialize the connector
   * schema.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final ConnectorPluginModule pluginModule;
  private final FetchManagerRegistry fetchManagerRegistry;
  private final Connector connector;
  /**
   * JSON text of connector.getSchema(), computed once at construction and sent unchanged with
   * every connect request.
   */
  private final String schema;
  private final String tag;

  /**
   * Create a {@link ClientMessageHandler} for a Fusion connector plugin.
   * @param tag identifier for connection
   * @param pluginModule the {@link ConnectorPluginModule} of the plugin
   */
  public ClientMessageHandler(String tag, ConnectorPluginModule pluginModule, FetchManagerRegistry fetchManagerRegistry) {
    this.tag = tag;
    this.pluginModule = pluginModule;
    this.fetchManagerRegistry = fetchManagerRegistry;
    this.connector = pluginModule.getConnector();
    try {
      // The schema is serialized eagerly, so a schema Jackson cannot write makes construction fail
      // with a RuntimeException instead of failing later in connect().
      this.schema = OBJECT_MAPPER.writeValueAsString(connector.getSchema());
    } catch (IOException e) {
      logger.error("Error serializing schema", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * This method should be called right after a connection to the backend is made.
   * The caller should then wait for the {@link com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ConnectRes}
   * before enabling the connection by passing messages to {@link #handleServerCall(PluginProtos.ApiCall, Consumer)}.
   * @param output Consumer function that sends a callback to the backend.
   */
  public void connect(Consumer<PluginProtos.PluginCall> output) {
    // A new random UUID on every call, separate from the request id, so each connect() advertises
    // a different plugin id.
    String connectionId = UUID.randomUUID().toString();
    // Builds the ConnectReq. Each FetcherDef phase type is mapped to CommonProtos.FetcherType by
    // enum constant name, so a phase type whose name has no matching proto constant makes valueOf
    // throw IllegalArgumentException and nothing is sent.
    output.accept(PluginProtos.PluginCall.newBuilder()
        .setRequestId(UUID.randomUUID().toString())
        .setConnectReq(PluginProtos.ConnectReq.newBuilder()
            .setInfo(CommonProtos.PluginInfo.newBuilder()
                .setSchema(schema)
                .setId(connectionId)
                .setNodeId(Constants.CONNECTOR_VM_ID)
                .setPluginVersion(pluginModule.getPluginVersion())
                .setSdkVersion(pluginModule.getSDKVersion())
                .setType(pluginModule.getType())
                // Set each fetcher phase available in this plugin
                .setFetcherInfo(CommonProtos.FetcherInfo.newBuilder()
                    .setRunConcurrently(pluginModule.getConnector().concurrentFetchers())
                    .addAllPhases(connector.getFetcherDefs().stream()
                        .map(
                            fetcherDef -> CommonProtos.Phase.newBuilder()
                                .setType(
                                    CommonProtos.FetcherType.valueOf(fetcherDef.getPhase().getType().name()))
                                .setName(
                                    fetcherDef.getPhase().getName()).build()
                        )
                        .collect(Collectors.toList())
                    ))
            )
        ).build()
    );
  }

  /**
   * Pass messages to the client plugin. Callback responses are made by calling the {@link Consumer}.
   * To pass responses to the backend, you should create a function that translates messages
   * bi-directionally from the target client system to Fusion's connector system.
   *
   * @param apiCall message to pass into the plugin
   * @param output function for writing responses back
   */
  public void handleServerCall(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> output) throws Exception {
    logger.trace("Received ApiCall: {}", apiCall.getMessageCase());
    // Every handler copies the request id into its reply, so a call without one is rejected before
    // dispatch with an INVALID_ARGUMENT StatusRuntimeException. Protobuf string getters return an
    // empty string when a field is unset, so an unset id is caught here as well.
    if (Strings.isNullOrEmpty(apiCall.getRequestId())) {
      throw Status.INVALID_ARGUMENT.withDescription(
            String.format("%s message is missing a 'requestId'", apiCall.getMessageCase())
          ).asRuntimeException();
    }
    // CONNECTRES and DISCONNECTRES are replies to calls this plugin made, so their handlers write
    // nothing back. An unrecognised message case is only logged, so the caller receives no reply
    // for it.
    switch (apiCall.getMessageCase()) {
      case CONNECTRES:
        logger.info("Received connect reply.");
        handleConnectRes(apiCall);
        break;
      case INFOREQ:
        logger.info("Received info request");
        handleInfoReq(apiCall, output);
        break;
      case FETCHERSTARTREQ:
        logger.info("Received fetcher start request");
        handleFetcherStartReq(apiCall, output);
        break;
      case FETCHERPREFETCHREQ:
        logger.debug("Received fetcher pre-fetch request");
        handlePreFetchReq(apiCall, output);
        break;
      case FETCHERFETCHREQ:
        if (logger.isDebugEnabled()) {
          logger.debug("Received fetcher fetch request for item: {}", apiCall.getFetcherFetchReq().getInput().getItem());
        }
        else if (apiCall.getFetcherFetchReq().getInput().getItem() != null) {
          logger.debug("Received fetcher fetch request for item: {}", apiCall.getFetcherFetchReq().getInput().getItem().getId());
        }

        handleFetchReq(apiCall, output);
        break;
      case FETCHERPOSTFETCHREQ:
        logger.debug("Received fetcher post-fetch request");
        handleFetcherPostFetchReq(apiCall, output);
        break;
      case FETCHERSTOPREQ:
        logger.info("Received fetcher stop request");
        handleFetcherStopReq(apiCall, output);
        break;
      case STATUSREQ:
        logger.info("Received status request");
        handleStatusReq(apiCall, output);
        break;
      case SECURITYFILTERREQ:
        // The whole subject proto goes into the log, not only its user id.
        logger.info("Received security-filter request for subject: {}", apiCall.getSecurityFilterReq().getSubject());
        handleSecurityFilterReq(apiCall, output);
        break;
      case DIRECTORYITEMSREQ:
        logger.info("Received directory-items request for page / path: {} / {}", apiCall.getDirectoryItemsReq().getPageStart(),
            apiCall.getDirectoryItemsReq().getPath());
        handleDirectoryItemsReq(apiCall, output);
        break;
      case SUGGESTCONFIGREQ:
        logger.info("Received config-suggest request for input: {}", apiCall.getSuggestConfigReq().getInput());
        handleSuggestConfigReq(apiCall, output);
        break;
      case VALIDATECONFIGREQ:
        logger.info("Received validate-config request");
        handleValidateConfigReq(apiCall, output);
        break;
      case DISCONNECTRES:
        logger.info("Received disconnect reply");
        // The disconnect reply is passed to handleDisconnectReq, which only logs the reported
        // status.
        handleDisconnectReq(apiCall, output);
        break;
      default:
        logger.error("Unhandled ApiCall: " + apiCall);
        break;
    }
  }

  /**
   * Only a SUCCESS status is accepted. Any other status throws an UNKNOWN status exception out of
   * handleServerCall, and no output is written in either case.
   */
  private void handleConnectRes(PluginProtos.ApiCall apiCall) {
    if (apiCall.getConnectRes().getStatus().equals(CommonProtos.ConnectStatus.SUCCESS)) {
      String connectionId = "";
      logger.debug("Client for plugin {}/{} is now connected to Fusion", pluginModule.getType(), connectionId);
    } else {
      throw Status.UNKNOWN.withDescription(
          String.format("Client connect() error for plugin '%s'", pluginModule.getType())
      ).asRuntimeException();
    }
  }

  /**
   * Only logs the status name; no reply is produced.
   */
  private void handleDisconnectReq(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> output) {
    CommonProtos.ConnectStatus disconnectStatus = apiCall.getDisconnectRes().getStatus();
    logger.info("Server disconnect response: {}", disconnectStatus.name());
  }

  private void handleInfoReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {
  }

  /**
   * The factory may offer no suggester. In that case the reply carries a suggestion flagged
   * null=true, so the receiver can tell a missing suggester apart from an empty suggestion.
   */
  private void handleSuggestConfigReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {
    Optional<ConfigSuggesterComponent> suggesterComponent = connector.getFactory().newConfigSuggester();
    PluginProtos.SuggestConfigRes.Builder builder = PluginProtos.SuggestConfigRes.newBuilder();

    if (!suggesterComponent.isPresent()) {
      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setSuggestConfigRes(builder
                  .setSuggestion(
                      CommonProtos.ConnectorConfigSuggestion.newBuilder().setNull(true).build()
                  ).build())
              .build()
      );
      return;
    }

    // The suggester receives the raw input string from the request unchanged.
    com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion suggestion =
        suggesterComponent.get().suggest(request.getSuggestConfigReq().getInput());

    // The suggestion's config is converted to proto form, and the reply always marks it valid and
    // installed.
    output.accept(
        PluginProtos.PluginCall.newBuilder()
            .setRequestId(request.getRequestId())
            .setSuggestConfigRes(builder
                .setSuggestion(CommonProtos.ConnectorConfigSuggestion.newBuilder()
                    .setConfig(ConfigConverter.convert(suggestion.getConfig()))
                    .setTitle(suggestion.getTitle())
                    .setType(suggestion.getType())
                    .setValid(true)
                    .setInstalled(true)
                    .build()).build())
            .build()
    );
  }

  /**
   * The factory builds the component from the config carried in this request, so the answer
   * depends on that config and not on any registered FetchManager. There are three outcomes: no
   * component gives an empty DirectoryItemsRes, a null result from the component also gives an
   * empty response, and otherwise the items are sent.
   */
  private void handleDirectoryItemsReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {
    logger.info("Getting directory using path: {}", request.getDirectoryItemsReq().getPath());
    DirectoryItemResults directoryItemsResults = null;
    // The pageStart string is passed to the component as an opaque page token.
    String pageToken = request.getDirectoryItemsReq().getPageStart();
    com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig dirItemsConnectorConfig = ConfigConverter.toConnectorConfig(
        request.getDirectoryItemsReq().getConnectorConfig());
    String dirConfigId = request.getDirectoryItemsReq().getConnectorConfig().getId();
    Optional<DirectoryItemsComponent> dirItemsConfigIdComponent = connector.getFactory().newDirectoryItemsComponent(dirItemsConnectorConfig);
    if (dirItemsConfigIdComponent.isPresent()) {
      DirectoryItemsComponent directoryItemsComponent = dirItemsConfigIdComponent.get();
      // The arguments go in this order: page token, limit, maximum wait in milliseconds, path.
      directoryItemsResults = directoryItemsComponent.getDirectoryItems(pageToken, request.getDirectoryItemsReq().getLimit(),
          request.getDirectoryItemsReq().getMaxWaitTimeMs(), request.getDirectoryItemsReq().getPath());
      if (directoryItemsResults == null) {
        output.accept(
            PluginProtos.PluginCall.newBuilder()
                .setRequestId(request.getRequestId())
                .setDirectoryItemsRes(PluginProtos.DirectoryItemsRes.newBuilder().build())
                .build()
        );
      } else {
        CommonProtos.DirectoryItems.Builder directoryItemsBuilder = CommonProtos.DirectoryItems.newBuilder();

        // Only id and name are copied from each result, and every entry is tagged as DIRECTORY
        // whatever it is in the source.
        for (int i = 0; i < directoryItemsResults.getItems().size(); i++) {
          directoryItemsBuilder = directoryItemsBuilder.addDirItem(CommonProtos.DirectoryItem.newBuilder()
              .setId(directoryItemsResults.getItems().get(i).getId())
              .setName(directoryItemsResults.getItems().get(i).getName())
              .setDirType(CommonProtos.DirectoryItem.DirectoryType.DIRECTORY));
        }
        // The limit repeats the request's value, not the count returned. For example, limit 50
        // with 12 results sends limit 50 and 12 dirItems.
        directoryItemsBuilder.setLimit(request.getDirectoryItemsReq().getLimit());
        // The next page is set only when it is present, because protobuf setters reject null, and
        // an empty string is already the field's default.
        if (!Strings.isNullOrEmpty(directoryItemsResults.getNextPage())) {
          directoryItemsBuilder.setNextPage(directoryItemsResults.getNextPage());
        }
        directoryItemsBuilder.build();
        // setResults accepts the builder directly and builds it when the response is built.
        output.accept(
            PluginProtos.PluginCall.newBuilder()
                .setRequestId(request.getRequestId())
                .setDirectoryItemsRes(PluginProtos.DirectoryItemsRes.newBuilder()
                    .setResults(directoryItemsBuilder)
                    .build())
                .build()
        );
      }
    } else {
      logger.debug("Connector [{}] has no directory items component", dirItemsConnectorConfig.type());
      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setDirectoryItemsRes(PluginProtos.DirectoryItemsRes.newBuilder().build())
              .build()
      );
    }
  }

  private void handleStatusReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {
    // connectedAt is filled with a freshly built default Timestamp; no connection time is recorded
    // in this class.
    output.accept(
        PluginProtos.PluginCall.newBuilder()
            .setRequestId(request.getRequestId())
            .setStatusRes(PluginProtos.StatusRes.newBuilder().setConnectedAt(Timestamp.newBuilder().build()).build())
            .build()
    );
  }

  /**
   * Starts a fetch job for one config id. If a manager is already registered under that id, it is
   * stopped and unregistered first, so a repeated start acts as a restart. On any failure the id
   * is unregistered and the exception is rethrown unchecked, and the start reply is written only
   * after start() returns normally.
   */
  private void handleFetcherStartReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) throws Exception {

    PluginProtos.FetcherStartReq fetcherStartReq = request.getFetcherStartReq();
    String cid = fetcherStartReq.getConfig().getId();

    // The id is checked on the proto before conversion and raises IllegalStateException. The
    // converted type and id are then checked again below and raise a gRPC INVALID_ARGUMENT.
    Preconditions.checkState(!Strings.isNullOrEmpty(cid), "Invalid 'config' property - missing 'id' field");

    ConnectorConfig config = ConfigConverter.toConnectorConfig(fetcherStartReq.getConfig());


    if (Strings.isNullOrEmpty(config.type()) || Strings.isNullOrEmpty(config.id())) {
      throw Status.INVALID_ARGUMENT.withDescription("Invalid 'configId' property").asRuntimeException();
    }

    FetchManager fm;
    try {
      if (fetchManagerRegistry.exists(config.id())) {
        FetchManager existingFetchManager = fetchManagerRegistry.getInstance(config.id());
        logger.warn("Configuration [{}] already started; restarting", config.id());
        try {
          // The stop context for the old manager is built from the new start request's job run
          // info and node info, and it reuses this request's id.
          existingFetchManager.stop(new FetcherContext.DefaultStopContext(
              config,
              ConfigConverter.toJobRunInfo(request.getFetcherStartReq().getJobRunInfo()),
              ConfigConverter.toNodeInfo(request.getNodeInfo()),
              new RequestInfo(request.getRequestId())
          ));
        } finally {
          // Unregistering runs even if stop() throws, so the old entry is always gone. An
          // exception from stop() still goes on to the outer catch, which unregisters again.
          fetchManagerRegistry.unregisterInstance(config.id());
        }
      }
      logger.info("Registering new instance for id: {}", config.id());
      // The new manager is registered before start() runs, so if start() throws, the catch below
      // has an entry to remove.
      fm = fetchManagerRegistry.registerInstance(config);
      fm.start(ConfigConverter.toStartContext(request, config));
    } catch (Exception e) {
      // The original exception is logged first because, if unregistering also fails, that second
      // exception is the one thrown and the original is lost.
      logger.error("Problem starting connector; unregistering now.", e);
      try {
        fetchManagerRegistry.unregisterInstance(config.id());
      } catch(Exception e1) {
        // throwIfUnchecked rethrows a RuntimeException or Error as it is; only a checked exception
        // gets wrapped in a new RuntimeException.
        Throwables.throwIfUnchecked(e1);
        throw new RuntimeException(e1);
      }
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }

    request.getFetcherStartReq();
    // The start reply is sent only when register and start have both succeeded.
    output.accept(
        PluginProtos.PluginCall.newBuilder()
            .setRequestId(request.getRequestId())
            .setFetcherStartRes(PluginProtos.FetcherStartRes.newBuilder()
                .setState(CommonProtos.JobState.valueOf(0)).build())
            .build()
    );
  }

  /**
   * Looks up the manager by config id and runs doFetch. Each emitted item becomes its own
   * PluginCall through the consumer, and a final FetchRes follows once doFetch returns. When no
   * manager is registered, only an empty FetchRes is sent. No exception leaves this method:
   * failures are reported in-band.
   */
  private void handleFetchReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {

    try {
      String configId = request.getFetcherFetchReq().getConfigId();

      // Convert the emitted items of the plugin-api to fetch item result messages
      java.util.function.Consumer<EmittedItem> consumer = resultItem -> {
        try {
          output.accept(
              ConfigConverter.toFetchItemResProto(request, resultItem)
          );
        } catch (Exception e) {
          logger.error("Problem while fetching", e);
          throw new RuntimeException(e);
        }
      };

      FetchManager manager = fetchManagerRegistry.getInstance(configId);
      PluginProtos.FetcherFetchRes.Builder fetchRes;
      if (manager == null) {
        fetchRes = PluginProtos.FetcherFetchRes.newBuilder();
      } else {
        FetcherContext.FetchContext fetchContext = ConfigConverter.toFetchContext(request, manager.getConnectorConfig());
        // The manager's stored config is used for the fetch context, not any config carried in the
        // request.
        FetchResult fetchResponse = manager.doFetch(fetchContext, consumer);
        fetchRes = ConfigConverter.toProtoFetchRes(fetchResponse);
      }

      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setFetchRes(fetchRes)
              .build()
      );
    } catch (Exception e) {
      logger.error("Problem while calling client fetch()", e);
      // write a fetch item result with an error in it
      Throwable rootCause = Throwables.getRootCause(e);
      output.accept(PluginProtos.PluginCall.newBuilder().setRequestId(request.getRequestId()).setFetchItemRes(PluginProtos.FetcherFetchItemRes.newBuilder()
          .setItem(CommonProtos.FetchItem.newBuilder().setError(CommonProtos.PluginFetch.Error.newBuilder().setItem(CommonProtos.PluginFetch.Item.newBuilder().setId(request.getFetcherFetchReq().getInput().getItem().getId()))
              .setError(String.format("%s: %s", rootCause.getClass().getName(), rootCause.getMessage())).build()))).build());
      // finish w/ an empty fetch result

      output.accept(PluginProtos.PluginCall.newBuilder().setRequestId(request.getRequestId()).setFetchRes(PluginProtos.FetcherFetchRes.newBuilder().build()).build());
    }
  }

  /**
   * Every pre-fetch item is written as its own PluginCall, and then the final result follows. Any
   * exception, whether from the registry lookup, the conversions or the plugin, is wrapped and
   * propagates out of handleServerCall with no error reply written.
   */
  public void handlePreFetchReq(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> output) {
    try {
      PluginProtos.FetcherPreFetchReq request = apiCall.getFetcherPreFetchReq();
      String configId = request.getConfigId();
      FetchManager manager = fetchManagerRegistry.getInstance(configId);
      FetcherContext.PreFetchContext preFetchContext = ConfigConverter.toPreFetchContext(apiCall, manager.getConnectorConfig());
      PreFetchResult preFetchResult = manager.doPreFetch(preFetchContext,
          item -> {
            output.accept(ConfigConverter.toFetcherPreFetchItemResProto(apiCall, item));
          });
      output.accept(ConfigConverter.toFetcherPreFetchResProto(apiCall, preFetchResult));
    } catch (Exception e) {
      throw new RuntimeException("Problem while handling preFetch call", e);
    }
  }

  /**
   * Mirrors handlePreFetchReq for the post-fetch phase: each item is streamed, then the final
   * result is sent, and every exception is wrapped and rethrown to the caller.
   */
  private void handleFetcherPostFetchReq(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> output) {
    try {
      PluginProtos.FetcherPostFetchReq request = apiCall.getFetcherPostFetchReq();
      FetchManager manager = fetchManagerRegistry.getInstance(request.getConfigId());
      FetcherContext.PostFetchContext ctx = ConfigConverter.toPostFetchContext(apiCall, manager.getConnectorConfig());
      PostFetchResult result = manager.doPostFetch(ctx, item -> {
        output.accept(ConfigConverter.toFetcherPostFetchItemResProto(apiCall, item));
      });
      output.accept(ConfigConverter.toFetcherPostFetchResProto(apiCall, result));
    } catch (Exception e) {
      throw new RuntimeException("Problem while handling postFetch call", e);
    }
  }

  /**
   * The stop context is built from the stop request and the config held by the registered manager.
   */
  private void handleFetcherStopReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) throws Exception {
    String fetchConfigId = request.getFetcherStopReq().getConfigId();
    FetchManager fm = fetchManagerRegistry.getInstance(fetchConfigId);
    StopResult stopResult = fm.stop(ConfigConverter.toFetcherStopReq(request, fm.getConnectorConfig()));
    // A null stop result fails here, before unregistering, so the manager stays registered and no
    // reply is sent.
    Preconditions.checkState(stopResult != null, "Expected a stop result but received null");
    // unregisterInstance must report success. Otherwise an IllegalStateException is thrown and the
    // stop reply is never written.
    boolean unregistered = fetchManagerRegistry.unregisterInstance(fetchConfigId);
    Preconditions.checkState(unregistered, "Failed to unregister");
    output.accept(ConfigConverter.toFetcherStopResProto(request, stopResult));
  }

  private void handleSecurityFilterReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {
    // Only the subject's user id is logged here.
    logger.info("Building security filter for user: [{}]", request.getSecurityFilterReq().getSubject().getUserId());
    SecurityProtos.Subject subjectProto = request.getSecurityFilterReq().getSubject();
    com.ixsadex.fusion.connector.plugin.api.security.Subject subject = SecurityFilterConverter.fromGrpcSubject(subjectProto);
    com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig connectorConfig = ConfigConverter.toConnectorConfig(
        request.getSecurityFilterReq().getConnectorConfig());
    // The component comes from the config carried in the request, not from a registered fetch
    // manager. Without a component the reply holds an empty SecurityFilterRes.
    Optional<SecurityFilterComponent> securityFilterComponent = connector.getFactory().newSecurityFilterComponent(connectorConfig);
    if (securityFilterComponent.isPresent()) {
      // The filter string and the nested-clause map are copied into the proto reply unchanged.
      SecurityFilter securityFilter = securityFilterComponent.get().buildSecurityFilter(subject);
      PluginProtos.SecurityFilterRes securityFilterRes = PluginProtos.SecurityFilterRes.newBuilder()
          .setSecurityFilter(com.ixsadex.fusion.proto.connectors.common.CommonProtos.SecurityFilter.newBuilder()
              .setFilter(securityFilter.getFilter())
              .putAllNestedClauses(securityFilter.getNestedClauses())
          )
          .build();

      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setSecurityFilterRes(securityFilterRes)
              .build()
      );
    } else {
      logger.debug("Connector [{}] has no security filter component", connectorConfig.type());
      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setSecurityFilterRes(PluginProtos.SecurityFilterRes.newBuilder().build())
              .build()
      );
    }
  }

  /**
   * Validate the connector config provided in the validate config request.
   */
  private void handleValidateConfigReq(PluginProtos.ApiCall request, Consumer<PluginProtos.PluginCall> output) {

    // Creates equivalent internal config object
    CommonProtos.ConnectorConfig protoConfig = request.getValidateConfigReq().getConnectorConfig();
    // This converted config is used only for the factory lookup and for logging. The validator is
    // called with a context built solely from the request's operation name.
    com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig config = ConfigConverter.toConnectorConfig(protoConfig);

    // Find validator and run it with the config
    Connector connectorRegistry = pluginModule.getConnector();
    Optional<ValidationComponent> validation = connectorRegistry.getFactory().newValidationComponent(config);

    logger.info("validating configuration: [{},{}]", config.id(), config.type());

    // Without a validation component the reply is an empty ValidateConfigRes, with no config and
    // no errors.
    if (!validation.isPresent()) {
      logger.debug("Connector [{}] has no validation component", config.type());
      output.accept(
          PluginProtos.PluginCall.newBuilder()
              .setRequestId(request.getRequestId())
              .setValidateConfigRes(PluginProtos.ValidateConfigRes.newBuilder().build()).build()
      );
      return;
    }

    ValidationComponent validationComponent = validation.get();
    PluginProtos.PluginCall.Builder builder = PluginProtos.PluginCall.newBuilder();
    builder.setRequestId(request.getRequestId());

    // Run the validation for the operation given in the request
    ConnectorConfigValidationResult validationResult = validationComponent.validateConfig(getValidationContextFromRequest(request));
    // An invalid result is only logged. The reply below still goes out with its errors, and no
    // exception is thrown.
    if (!validationResult.isValid()) {
      logger.info("Configuration ID [{}] was determined to be invalid: {}", config.id(), validationResult.getErrors());
    }

    // The reply carries the config returned by the validation result, which the validator may have
    // changed from the request's config.
    ConnectorConfig validatedConfig = validationResult.getConnectorConfig();

    com.ixsadex.fusion.proto.connectors.common.CommonProtos.ConnectorConfig responseProtoConfig = ConfigConverter.toConnectorConfigProto(validatedConfig);

    // Errors are converted field by field; warnings are added as they are.
    builder.setValidateConfigRes(
        PluginProtos.ValidateConfigRes.newBuilder()
            .setConnectorConfig(responseProtoConfig)
            .addAllErrors(getErrorsProtoSet(validationResult.getErrors()))
            .addAllWarnings(validationResult.getWarnings())
            .build()
    );

    output.accept(builder.build());
  }


  /**
   * Return the ValidationContext built from the ValidationContext received in the request.
   *
   * @param request The request
   *
   * @return ValidationContext
   */
  private ValidationContext getValidationContextFromRequest(PluginProtos.ApiCall request) {
    PluginProtos.ValidateContext protoValidationContext = request.getValidateConfigReq().getValidationContext();
    // Takes the proto enum constant's name for the requested operation as a string.
    String configOpName = protoValidationContext.getOperation().getValueDescriptor().getName();

    return ValidationContext.createValidationContext(configOpName);
  }

  /**
   * Transform the provided error set in a list of protobuf ValidationError objects.
   *
   * @param errors The errors set
   *
   * @return A list of protobuf ValidationError objects
   */
  private List<CommonProtos.ValidationError> getErrorsProtoSet(Set<ValidationError> errors) {
    // The list follows the set's iteration order. Null fields are skipped because protobuf setters
    // reject null, and the error value is converted to a proto Value.
    final List<CommonProtos.ValidationError> protoErrors = errors.stream().map(error -> {
      CommonProtos.ValidationError.Builder protoValidationError = CommonProtos.ValidationError.newBuilder();

      if (error.getField() != null) {
        protoValidationError.setField(error.getField());
      }

      if (error.getCode() != null) {
        protoValidationError.setCode(error.getCode());
      }

      if (error.getMessage() != null) {
        protoValidationError.setMessage(error.getMessage());
      }

      if (error.getValue() != null) {
        protoValidationError.setValue(ObjectProtosConverter.toValue(error.getValue()));
      }

      return protoValidationError.build();
    }).collect(Collectors.toList());
    return protoErrors;
  }
}
