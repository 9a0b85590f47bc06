/*
 * connect wraps the plugin's outbound observer in a ConnectorServerStreamObserver and wires its
 * three callbacks to the shared registry. Connecting registers the stream through the synchronized
 * register. Completion and failure both unregister it; a cancel is logged as a warning and any
 * other error as an error.
 */
package com.ixsadex.fusion.service.connectors.plugin;

import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;

import io.grpc.Status;
import io.grpc.StatusException;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a connector plugin connects: its stream is registered once it sends its connect request
 * and unregistered when it completes or fails.
 */
public class ConnectEndpoint {

  private static final Logger logger = LoggerFactory.getLogger(ConnectEndpoint.class);
  private final ConnectorServerStreamObserverRegistry activePlugins;

  @Inject
  public ConnectEndpoint(ConnectorServerStreamObserverRegistry activePlugins) {
    this.activePlugins = activePlugins;
  }

  public StreamObserver<PluginProtos.PluginCall> connect(StreamObserver<PluginProtos.ApiCall> pluginResponseObserver) {
    return new ConnectorServerStreamObserver(pluginResponseObserver, activePlugins,
        this::register,
        activePlugins::unregister,
        (listener, throwable) -> {
          if (isCancel(throwable)) {
            logger.warn("connect(): received CANCEL from plugin: {}", listener);
          } else {
            logger.error("connect() error: received error from plugin: {}", listener, throwable);
          }
          // Runs for cancels and errors alike, so a stream that fails for any reason leaves the
          // registry.
          activePlugins.unregister(listener);
        });
  }

  /**
   * Only gRPC status exceptions carry a code; any other throwable, and null, yields false and is
   * logged as an error above.
   */
  private static boolean isCancel(Throwable t) {
    Status status = t instanceof StatusException ? ((StatusException) t).getStatus()
        : t instanceof StatusRuntimeException ? ((StatusRuntimeException) t).getStatus() : null;
    return status != null && status.getCode() == Status.Code.CANCELLED;
  }

  /**
   * Registrations are serialized on this endpoint.
   */
  private synchronized void register(ConnectorServerStreamObserver listener) {
    activePlugins.register(listener);
  }
}
