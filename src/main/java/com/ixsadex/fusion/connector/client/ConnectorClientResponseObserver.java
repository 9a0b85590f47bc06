/*
 * Bridges a bidirectional gRPC stream: each ApiCall from the server arrives in onNext and is
 * passed to the ClientMessageHandler under a logging context, and every PluginCall the handler
 * emits is written back once the outbound stream is ready. beforeStart must run first, because it
 * stores the outbound stream that the other methods use and switches to manual inbound flow
 * control. A failure in the handler becomes a PluginCall that carries a status for the same
 * request id, and stream errors and completion are forwarded to the constructor's callbacks.
 */
package com.ixsadex.fusion.connector.client;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.ext.logging.ConnectorContextHelper;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.object.ObjectProtos;

import io.grpc.Context;
import io.grpc.StatusException;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorClientResponseObserver
    implements ClientResponseObserver<PluginCall, ApiCall> {

  private static final Logger logger = LoggerFactory
      .getLogger(ConnectorClientResponseObserver.class);

  private final ClientMessageHandler messageHandler;
  private final Consumer<PluginCall> pluginCallConsumer;
  private final BiConsumer<PluginModule, Throwable> onErrorCallback;
  private final Consumer<PluginModule> onCompletedCallback;
  private final PluginModule pluginModule;
  private final boolean isRemote;
  /**
   * Null until beforeStart assigns it, so onNext or the emit consumer would throw
   * NullPointerException before then.
   */
  private ClientCallStreamObserver<PluginCall> serverStream;
  /**
   * The on-ready handler fires each time the stream becomes writable again, and this flag limits
   * messageHandler.connect to the first of those signals.
   */
  private final AtomicBoolean connected = new AtomicBoolean();

  public ConnectorClientResponseObserver(boolean isRemote, PluginModule pluginModule,
                                         ClientMessageHandler messageHandler,
                                         BiConsumer<PluginModule, Throwable> onErrorCallback,
                                         Consumer<PluginModule> onCompletedCallback) {
    this.isRemote = isRemote;
    this.pluginModule = pluginModule;
    this.messageHandler = messageHandler;
    this.pluginCallConsumer = newMessageConsumer();
    this.onErrorCallback = onErrorCallback;
    this.onCompletedCallback = onCompletedCallback;
  }

  /**
   * Polls readiness in 5 ms sleeps. On interrupt it restores the flag, stops waiting and still
   * sends the message.
   */
  private Consumer<PluginCall> newMessageConsumer() {
    return pluginCall -> {
      // TODO: wait strategy
      while (!serverStream.isReady() && !Thread.currentThread().isInterrupted()) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          logger.debug("Interrupted - breaking out of client-side, server-ready wait loop...");
          Thread.currentThread().interrupt();
          break;
        }
      }
      serverStream.onNext(pluginCall);
    };
  }

  @Override
  public void onNext(ApiCall value) {
    // Because auto inbound flow control is off, requesting one message per message received is
    // what keeps further server messages arriving.
    serverStream.request(1);

    Context context = ConnectorContextHelper.withConnectorType(pluginModule.getPluginMetadata().getPluginId());

    Map<String, ObjectProtos.Value> metadata = value.getMetadata().getFieldsMap();

    if (!metadata.isEmpty()) {
      // Each metadata entry is added to the logging context as its key mapped to the value's
      // string form.
      context = Logging.with(context, metadata.entrySet().stream().collect(Collectors.toMap(Map.Entry<String, ObjectProtos.Value>::getKey, e -> e.getValue().getString())));
    }

    Logging.run(context, () -> {
      logger.debug("Received message type: {}", value.getMessageCase());
      _onNext(value);
    });
  }

  private void _onNext(ApiCall value) {
    try {
      messageHandler.handleServerCall(value, msg -> {
        logger.debug("Emitting message type: {}", msg.getMessageCase());
        pluginCallConsumer.accept(msg);
      });
    } catch (Throwable e) {
      // TODO: Pass along the values of context...
      // TODO: Should we return the full detail of the exception / stack trace or only root cause?
      logger.error("Connector error", e);
      String message = e.getMessage();
      Throwable rootCause = Throwables.getRootCause(e);
      // For example, a failure with message "call failed" whose root cause is an IOException
      // saying "reset" gives "call failed: reset", which is sent as "java.io.IOException: call
      // failed: reset".
      if (rootCause != e) {
        message += (": " + rootCause.getMessage());
      }
      // The status code stays UNKNOWN unless the failure is a StatusRuntimeException.
      int code = Code.UNKNOWN_VALUE;
      if (e instanceof StatusRuntimeException || e instanceof StatusException) {
        // gRPC status exceptions keep their own message; the code is taken from StatusRuntimeException only.
        if (!Strings.isNullOrEmpty(e.getMessage())) {
          message = e.getMessage();
        }

        if (e instanceof StatusRuntimeException) {
          code = ((StatusRuntimeException) e).getStatus().getCode().value();
        }
      }
      // The error reply is written directly, without the readiness wait that the emit consumer
      // applies.
      serverStream.onNext(PluginCall.newBuilder().setRequestId(value.getRequestId())
          .setStatus(Status.newBuilder().setMessage(String.format("%s: %s", rootCause.getClass().getName(), message)).setCode(code).build()).build());
    }

  }

  @Override
  public void onError(Throwable throwable) {

    if (logger.isDebugEnabled()) {
      logger.debug("onError() called in local-plugin stream observer: {}", throwable);
    } else {
      logger.error("onError() called in local-plugin stream observer: {}", throwable.getMessage());
    }

    // The callback runs before the INVALID_ARGUMENT check, so it is notified even when the process
    // is about to exit.
    onErrorCallback.accept(pluginModule, throwable);
    // A validation failure (INVALID_ARGUMENT) stops a remote plugin.
    if (throwable instanceof StatusRuntimeException) {
      final StatusRuntimeException statusRuntimeException = (StatusRuntimeException) throwable;
      if (statusRuntimeException.getStatus().getCode().equals(io.grpc.Status.Code.INVALID_ARGUMENT)) {
        logger.error("Stopping plugin, validation errors exists, {}", throwable);
        if(isRemote){
          // The exit status is the gRPC code value, which is 3 for INVALID_ARGUMENT.
          System.exit(statusRuntimeException.getStatus().getCode().value());
        }
      }
    }
  }

  @Override
  public void onCompleted() {
    logger.info("onCompleted() called in local-plugin stream observer");
    onCompletedCallback.accept(pluginModule);
  }

  @Override
  public void beforeStart(ClientCallStreamObserver<PluginCall> requestStream) {
    serverStream = requestStream;

    requestStream.disableAutoInboundFlowControl();
    requestStream.setOnReadyHandler(() -> {
      if (connected.compareAndSet(false, true)) {
        messageHandler.connect(pluginCallConsumer);
      }
    });
  }
}
