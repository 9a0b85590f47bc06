/*
 * Connects connector plugins to a server over one bidirectional gRPC stream per start and tears
 * them down by plugin type. start reuses or creates a message handler keyed by connector type,
 * then connect opens the stream, whose incoming ApiCalls go to a ConnectorClientResponseObserver.
 * connect also records the outgoing PluginCall observer under the plugin type. stop removes and
 * completes those observers and drops the handler. The two concurrent maps are the only state
 * shared between these calls.
 */
package com.ixsadex.fusion.connector.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.grpc.ConnectorPluginClientInterceptor;
import com.ixsadex.fusion.connector.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetchManagerRegistry;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.proto.connectors.service.plugin.ConnectorPluginServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;

import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.Metadata;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorClientManager implements ConnectorClientManager {

  private final static Logger logger = LoggerFactory.getLogger(DefaultConnectorClientManager.class);

  private static final String MAX_INBOUND_MESSAGE_SIZE_PROPERTY = "com.ixsadex.fusion.server.maxInboundMessageSize";
  /**
   * Read once when the class loads, defaulting to 500; a non-numeric property makes parseInt throw
   * and fails class initialisation. The value is used as megabytes at the stub, so 500 gives 500 *
   * 1024 * 1024 = 524288000 bytes, and the int product holds only for values up to 2047.
   */
  public static final int SERVER_MAX_INBOUND_MESSAGE_SIZE = Integer.parseInt(System.getProperty(MAX_INBOUND_MESSAGE_SIZE_PROPERTY, "500"));
  private final static int MAX_OUTBOUND_MESSAGE_SIZE_MB = SERVER_MAX_INBOUND_MESSAGE_SIZE;

  private final boolean isRemote;
  /**
   * Keyed by connector type, so every start for a type after the first reuses the handler created
   * by the first.
   */
  private final ConcurrentMap<String, ClientMessageHandler> messageHandlers;
  /**
   * Keyed by plugin type, holding one outgoing stream observer per connect, so several live
   * streams can share a type and are all completed together by stop.
   */
  private final ConcurrentMap<String, List<StreamObserver<PluginProtos.PluginCall>>> responseObservers;

  /**
   * Non-remote client manager
   */
  @Inject
  public DefaultConnectorClientManager() {
    // isRemote is passed to each response observer created in connect.
    this.isRemote = false;
    messageHandlers = Maps.newConcurrentMap();
    responseObservers = Maps.newConcurrentMap();
  }

  public DefaultConnectorClientManager(boolean isRemote) {
    this.isRemote = isRemote;
    messageHandlers = Maps.newConcurrentMap();
    responseObservers = Maps.newConcurrentMap();
  }

  @Override public boolean isRemote() {
    return isRemote;
  }

  @Override
  public void start(ConnectorPluginModule pluginModule, ExecutorService executorService, Channel channel,
                    BiConsumer<PluginModule, Throwable> onErrorListener, Consumer<PluginModule> onCompletedListener,
                    PluginParsingComponentProvider parsingComponentProvider) {
    Connector connector = pluginModule.getConnector();
    // A fresh id for each start, sent through the interceptor. A handler reused from an earlier
    // start keeps the tag it was created with, so the handler's tag and this connection's id can
    // differ.
    String tag = UUID.randomUUID().toString();

    ClientMessageHandler messageHandler = messageHandlers.computeIfAbsent(connector.getType(), k ->
        new ClientMessageHandler(tag, pluginModule, new FetchManagerRegistry(pluginModule, parsingComponentProvider)));

    logger.debug("Initializing plugin: {} with id '{}'", pluginModule.getType(), tag);
    logger.debug("Preparing to connect to server '{}' for plugin type: {}", channel.authority(),
        connector.getType());

    // Failures while opening the stream are only logged, so the caller gets no exception and
    // neither listener is called for them.
    try {
      connect(messageHandler, executorService, channel, pluginModule, tag, onErrorListener, onCompletedListener);
    } catch (Exception e) {
      logger.error("Error while connecting to Fusion", e);
    }
  }

  private void connect(ClientMessageHandler messageHandler, ExecutorService executorService, Channel channel,
                       ConnectorPluginModule pluginModule, String connectionId,
                       BiConsumer<PluginModule, Throwable> onErrorListener,
                       Consumer<PluginModule> onCompletedListener) {
    logger.debug("Beginning client connect for Connector type '{}' with id: '{}'", pluginModule.getType(),
        connectionId);

    ClientResponseObserver<PluginProtos.PluginCall, PluginProtos.ApiCall> responseObserver = new ConnectorClientResponseObserver(
        isRemote, pluginModule, messageHandler, onErrorListener, onCompletedListener);

    // withWaitForReady makes the call wait for the channel to become ready rather than fail at
    // once, and withExecutor runs the stream callbacks on the given executor.
    ConnectorPluginServiceGrpc.ConnectorPluginServiceFutureStub stub = ConnectorPluginServiceGrpc.newFutureStub(channel)
        .withMaxOutboundMessageSize(MAX_OUTBOUND_MESSAGE_SIZE_MB * 1024 * 1024)
        .withExecutor(executorService)
        .withInterceptors(new ConnectorPluginClientInterceptor(pluginModule, connectionId))
        .withWaitForReady();
    // The channel from stub.getChannel() already carries the interceptor. The stub's call options
    // carry the size limit, the executor and wait-for-ready.
    ClientCall<PluginProtos.PluginCall, PluginProtos.ApiCall> call =
        stub.getChannel().newCall(ConnectorPluginServiceGrpc.getConnectMethod(),
            stub.getCallOptions());
    // Forwards each method to the raw call unchanged.
    ClientCall<PluginProtos.PluginCall, PluginProtos.ApiCall> wrappedCall =
        new ClientCall<PluginProtos.PluginCall, PluginProtos.ApiCall>() {
          @Override
          public void start(Listener<PluginProtos.ApiCall> responseListener, Metadata headers) {
            call.start(responseListener, headers);
          }

          @Override
          public void request(int numMessages) {
            call.request(numMessages);
          }

          @Override
          public void cancel(String message, Throwable cause) {
            call.cancel(message, cause);
          }

          @Override
          public void halfClose() {
            call.halfClose();
          }

          @Override
          public boolean isReady() {
            return call.isReady();
          }

          @Override
          public void sendMessage(PluginProtos.PluginCall message) {
            call.sendMessage(message);
          }
        };

    // Starts the call and returns the observer used to send PluginCalls to the server. Responses
    // and errors reach responseObserver.
    ClientCallStreamObserver<PluginProtos.PluginCall> bidiCall =
        (ClientCallStreamObserver<PluginProtos.PluginCall>) ClientCalls.asyncBidiStreamingCall(
            wrappedCall, responseObserver);

    // allow for deregistration
    String pluginType = pluginModule.getType();
    // compute runs atomically per key, so concurrent connects for one type each append to the same
    // list without losing entries.
    responseObservers.compute(pluginType, (k, v) -> {
      List<StreamObserver<PluginProtos.PluginCall>> ls = v == null ? Lists.newArrayList() : v;
      ls.add(bidiCall);
      return ls;
    });
  }

  @Override
  public synchronized void stop(String pluginType) {
    logger.info("Finalizing plugin type: {} ", pluginType);

    try {
      List<StreamObserver<PluginProtos.PluginCall>> observers = responseObservers.remove(pluginType);

      // Null when the type was never started or is already stopped.
      if (observers == null || observers.isEmpty()) {
        logger.info("No plugins registered for plugin type: {}", pluginType);
        return;
      }

      // Completing each observer half-closes its stream from the client side.
      observers.forEach(StreamObserver::onCompleted);
    } finally {
      // Runs even on the early return or when onCompleted throws, so the handler for this key is
      // always dropped.
      messageHandlers.remove(pluginType);
    }
  }
}
