/*
 * Orchestrates the fetcher phases for one connector by talking to plugin client nodes over gRPC
 * streams. For start and stop, it sends one request to a single stream per client node, each
 * inside doCall and a logging context that carries the connector config. The call runs through the
 * TaskManager and is waited on, and only the first reply becomes the result. The preFetch, fetch
 * and postFetch phases are handed to request handlers built from the factory with this controller,
 * and emitted items go to the caller's consumer. checkIn() is called after each start or stop
 * reply arrives.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.protobuf.Any;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.AbstractFetcherController;
import com.ixsadex.fusion.connector.plugin.ext.logging.ConnectorContextHelper;
import com.ixsadex.fusion.connector.plugin.ext.parsing.server.ConnectorsParserConfigFactory;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchRequestHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.request.FetchRequestHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import io.grpc.Context;
import io.grpc.Status;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher Controller implementation Handles all orchestration of Fetcher phases
 */
public class GrpcFetcherController extends AbstractFetcherController {

  private static final Logger logger = LoggerFactory.getLogger(GrpcFetcherController.class);

  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final ConnectorConfig connectorConfig;
  private final TaskManager taskManager;
  private final FetchRequestHandlerFactory handlerFactory;
  private final ConnectorsParserConfigFactory parserConfigFactory;

  @Inject
  public GrpcFetcherController(ConnectorConfig connectorConfig,
                               ConnectorServerStreamObserverRegistry pluginListeners,
                               TaskManager taskManager,
                               FetchRequestHandlerFactory handlerFactory,
                               ConnectorsParserConfigFactory parserConfigFactory,
                               MetricRegistry metricRegistry) {
    // The base class gets the simple class name, the config and the metric registry from the
    // constructor.
    super(GrpcFetcherController.class.getSimpleName(), connectorConfig, metricRegistry);
    this.connectorConfig = connectorConfig;
    this.pluginListeners = pluginListeners;
    this.taskManager = taskManager;
    this.handlerFactory = handlerFactory;
    this.parserConfigFactory = parserConfigFactory;
  }

  /**
   * Startup all associated connectors
   */
  @Override
  protected StartResult startup(FetcherContext.StartContext context) {
    //Add config to start Fetcher context
    Context ctx = ConnectorContextHelper.withConfig(connectorConfig);

    // we send the start() request to one stream of every client node
    Stream<ConnectorServerStreamObserver> clientStreams = getSingleStreamForEachClientNode();
    // collect() drives the per-node calls, and each call blocks on get() until its node replies or
    // fails, so one failure stops the calls to the nodes after it.
    List<PluginProtos.PluginCall> results = clientStreams
        .map(client -> {
          try {
            return Logging.call(ctx, () -> doCall(CallType.START, () -> {
              try {
                // The request comes from the base class's getStartRequest(), not from the context
                // parameter, with this node's info attached before conversion.
                PluginProtos.ApiCall pluginStartReq = newStartRequestProto(client, getStartRequest());
                logger.info("Sending start() call for connector [{} / {}] to client node [{}]",
                    connectorConfig.type(), connectorConfig.id(), client.getNodeId());
                PluginProtos.PluginCall result =
                    taskManager.supplyAsync(() -> {
                      try {
                        return client.sendAndReceiveOne(pluginStartReq, 5, TimeUnit.MINUTES);
                      } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                      } catch (TimeoutException e) {
                        throw new RuntimeException(e);
                      }
                    }).get();
                checkIn();
                logger.debug("StartResult.status = [{}] for connector [{} / {}] to client node [{}]",
                    result.getStatus(), connectorConfig.type(), connectorConfig.id(), client.getNodeId());

                // The reply's numeric code is mapped to a gRPC Status. Code 0 (OK) returns the
                // reply. Any other code, for example 5, gets the reply message and then each
                // detail's value appended to its description and is thrown as a
                // StatusRuntimeException.
                Status status = Status.fromCodeValue(result.getStatus().getCode());
                if (!status.isOk()) {
                  status = status.augmentDescription(result.getStatus().getMessage());
                  for (Any d : result.getStatus().getDetailsList()) {
                    status = status.augmentDescription(d.getValue().toString());
                  }
                  throw status.asRuntimeException();
                }
                return result;
              } catch (Throwable t) {
                // The interrupt flag is restored before rethrowing. Unchecked exceptions such as
                // the StatusRuntimeException above pass through unchanged, and checked ones such
                // as ExecutionException are wrapped in a RuntimeException.
                if (t instanceof InterruptedException)
                  Thread.currentThread().interrupt();

                Throwables.throwIfUnchecked(t);
                throw new RuntimeException(t);
              }
            }));
          } catch (Exception exc) {
            // Checked exceptions thrown from Logging.call or doCall are wrapped the same way,
            // because a stream lambda cannot throw them.
            Throwables.throwIfUnchecked(exc);
            throw new RuntimeException(exc);
          }
        })
        .collect(Collectors.toList());


    // An empty list means the registry offered no client node for this connector type.
    if (results.isEmpty())
      throw new RuntimeException("There were no results returned during the job start request.");


    // The other nodes' replies are only checked for an OK status, and the start result comes from
    // the first node alone.
    logger.debug("Using first startResult: {}", results.get(0));
    return ConfigConverter.toStartResult(results.get(0));
  }

  /**
   * Get a single ConnectorStreamObserver for each Client Node.
   */
  private Stream<ConnectorServerStreamObserver> getSingleStreamForEachClientNode() {
    // Asks the registry for one stream per node that serves this connector type, so a node with
    // several streams gets only one request.
    return pluginListeners.getSingleStreamForEachNode(connectorConfig.type());
  }

  /**
   * Convert typed StopRequest to Proto
   */
  private PluginProtos.ApiCall newStopRequestProto(ConnectorServerStreamObserver client,
                                                   FetcherContext.StopContext context) {
    // The stop context is given the target node's info before it is converted to the proto call.
    return ConfigConverter.toFetcherStopRequestProto(context.withNodeInfo(client.getNodeInfo()));
  }

  /**
   * Convert typed startRequest to Proto
   */
  private PluginProtos.ApiCall newStartRequestProto(ConnectorServerStreamObserver client,
                                                    FetcherContext.StartContext request) {
    // This local variable hides the field, so the parser config is looked up by the parserId of
    // the request's own config.
    ConnectorConfig connectorConfig = request.getConnectorConfig();
    return ConfigConverter.toFetcherStartRequestProto(
        request.withNodeInfo(client.getNodeInfo()),
        parserConfigFactory.get(connectorConfig.parserId()));
  }

  /**
   * Shutdown all associated connectors
   */
  @Override
  protected StopResult shutdown(FetcherContext.StopContext stopRequest) {
    //Add config to Fetcher context
    Context ctx = ConnectorContextHelper.withConfig(connectorConfig);

    // Same per-node pattern as startup, but the request is built inside the async task and each
    // node is given 30 seconds to reply.
    List<PluginProtos.PluginCall> results = getSingleStreamForEachClientNode().map(
        client -> {
          try {
            return Logging.call(ctx, () -> doCall(CallType.STOP, () -> {
              try {

                Future<PluginProtos.PluginCall> future = taskManager.supplyAsync(() -> {
                  PluginProtos.ApiCall stopRequestProto = newStopRequestProto(client, getStopRequest());
                  logger.info("Sending stop() request for connector [{} / {}] to client node [{}]",
                      connectorConfig.type(), connectorConfig.id(), client.getNodeId());
                  PluginProtos.PluginCall pluginResponse = null;

                  try {
                    pluginResponse = client.sendAndReceiveOne(stopRequestProto, 30, TimeUnit.SECONDS);
                  } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                  } catch (TimeoutException e) {
                    throw new RuntimeException(e);
                  }

                  checkIn();
                  logger.trace("Received stop response from plugin: {}", pluginResponse);
                  return pluginResponse;

                });
                return future.get();
              } catch (Exception e) {
                // Every failure, whether a timeout, an interrupt or an error from the plugin, is
                // replaced by one RuntimeException whose message names the client.
                if (e instanceof InterruptedException)
                  Thread.currentThread().interrupt();

                throw new RuntimeException(String
                    .format("Problem when sending stop() request to connector plugin: %s", client));
              }
            }));
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
    ).filter(Objects::nonNull).collect(Collectors.toList());

    // The non-null filter drops any null entries before they are counted.
    logger.debug("Total stopResults: {}", results.size());
    // With no client nodes, this throws IllegalStateException, and only the first node's stop
    // response is converted.
    Preconditions.checkState(!results.isEmpty(), "Expected results from stop call, but received 0.");
    // TODO: not sure this works as expected when controller is being cluster-izied
    return ConfigConverter.toStopResponse(results.get(0));
  }

  /**
   * PreFetch Phase
   */
  public PreFetchResult preFetch(FetcherContext.PreFetchContext context,
                                 Consumer<EmittedItem> consumer) {
    // A new handler is built for each call and given this controller; the handler sends the
    // request and forwards emitted items to the consumer.
    return doCall(CallType.PREFETCH, () -> {
      FetchRequestHandler<FetcherContext.PreFetchContext> preFetchHandler =
          handlerFactory.createPreFetchRequestHandler(this);
      List<PluginProtos.PluginCall> results = preFetchHandler.sendRequest(context, consumer);

      // An empty result list throws IllegalStateException; with several instances only the first
      // reply is converted, and the log shows how many replied.
      Preconditions.checkState(!results.isEmpty(), "Expected results from preFetch call, but received 0.");
      logger.info("preFetch finished on {} Connector instances", results.size());

      return ConfigConverter.toFetcherPreFetchResult(results.get(0));
    });
  }

  /**
   * Fetch Phase
   */
  public FetchResult fetch(FetcherContext.FetchContext context, Consumer<EmittedItem> consumer) {
    return doCall(CallType.FETCH, () -> {
      // TODO: potentially support splitting up fetch calls to multiple client for parallelization
      FetchRequestHandler<FetcherContext.FetchContext> fetchHandler =
          handlerFactory.createFetchRequestHandler(this);
      // A null or empty result gives a FetchResult with no id; any other result gives one whose id
      // is the fetch input's id.
      List<PluginProtos.PluginCall> results = fetchHandler.sendRequest(context, consumer);
      if (results == null || results.isEmpty())
        return new FetchResult();

      // results are not merged; the result only carries the id of the fetch input
      FetchResult result = new FetchResult();
      result.setId(context.getFetchInput().getId());
      return result;
    });
  }

  /**
   * PostFetch Phase
   */
  public PostFetchResult postFetch(FetcherContext.PostFetchContext context, Consumer<EmittedItem> consumer) {
    return doCall(CallType.POSTFETCH, () -> {
      FetchRequestHandler<FetcherContext.PostFetchContext> postFetchHandler =
          handlerFactory.createPostFetchRequestHandler(this);
      // Works like preFetch: a new handler per call, a non-empty check, and conversion of the
      // first reply only.
      List<PluginProtos.PluginCall> results = postFetchHandler.sendRequest(context, consumer);

      Preconditions.checkState(!results.isEmpty(), "Expected results from postFetch call, but received 0.");
      logger.info("postFetch finished on {} Connector instances", results.size());

      return ConfigConverter.toFetcherPostFetchResult(results.get(0));
    });
  }
}
