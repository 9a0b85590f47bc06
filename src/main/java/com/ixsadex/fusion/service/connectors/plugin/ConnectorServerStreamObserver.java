/*
 * Wraps one plugin's bidirectional gRPC stream on the server. Inbound flow control is manual: one
 * message is requested when the stream first becomes ready and one more after each handled
 * message, so messages are handled one at a time. A CONNECTREQ parses the schema, stores the info,
 * calls the connect listener and answers SUCCESS; any other message goes by request id to the
 * consumer that sendRequest registered. Every write to the outbound observer holds that observer's
 * lock, because gRPC stream observers may not be called from several threads at once.
 */
package com.ixsadex.fusion.service.connectors.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.schema.types.ObjectType;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of one plugin's bidirectional stream. The plugin's first message is its connect
 * request (type, id, node, schema); after that, each PluginCall goes to the consumer registered for
 * its request id, and ApiCalls are written to the plugin one at a time.
 */
public class ConnectorServerStreamObserver implements StreamObserver<PluginProtos.PluginCall> {
  private static final Logger logger = LoggerFactory.getLogger(ConnectorServerStreamObserver.class);
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final ServerCallStreamObserver<PluginProtos.ApiCall> pluginStreamObserver;
  private final ConnectorServerStreamObserverRegistry registry;
  private final Consumer<ConnectorServerStreamObserver> connectListener;
  private final Consumer<ConnectorServerStreamObserver> completedListener;
  private final BiConsumer<ConnectorServerStreamObserver, Throwable> errorListener;
  private final ConcurrentMap<String, Function<PluginProtos.PluginCall, Boolean>> pluginResponseConsumers = Maps.newConcurrentMap();
  private final AtomicInteger outstandingRequests = new AtomicInteger();
  /**
   * Set when the ready handler issues a request, and cleared in onNext when the stream is not
   * ready after a message, so that the next ready callback requests again instead of the inbound
   * flow stalling.
   */
  private final AtomicBoolean wasReady = new AtomicBoolean(false);

  /**
   * Volatile, so threads that call the getters see the values set on the gRPC thread in
   * handleConnect.
   */
  private volatile CommonProtos.PluginInfo info;
  private volatile ObjectType schema;

  public ConnectorServerStreamObserver(StreamObserver<PluginProtos.ApiCall> so,
                                       ConnectorServerStreamObserverRegistry registry,
                                       Consumer<ConnectorServerStreamObserver> connectListener,
                                       Consumer<ConnectorServerStreamObserver> completedListener,
                                       BiConsumer<ConnectorServerStreamObserver, Throwable> errorListener) {
    // gRPC hands server stream methods a ServerCallStreamObserver; any other observer fails this
    // cast with a ClassCastException.
    this.pluginStreamObserver = (ServerCallStreamObserver<PluginProtos.ApiCall>) so;
    this.registry = registry;
    this.connectListener = connectListener;
    this.completedListener = completedListener;
    this.errorListener = errorListener;
    // inbound messages are requested one by one: first when the stream gets ready, then after each
    this.pluginStreamObserver.disableAutoInboundFlowControl();
    this.pluginStreamObserver.setOnReadyHandler(() -> {
      // The compareAndSet lets only one of several ready callbacks issue the request until onNext
      // clears the flag again.
      if (pluginStreamObserver.isReady() && wasReady.compareAndSet(false, true)) {
        pluginStreamObserver.request(1);
      }
    });
  }

  /**
   * The plugin's connect info; null until the plugin has sent its connect request.
   */
  public CommonProtos.PluginInfo getInfo() {
    return info;
  }

  public String getPluginType() {
    // This getter, getConnectionId and getNodeId read info directly, so they throw a
    // NullPointerException before the connect request has arrived.
    return info.getType();
  }

  public String getConnectionId() {
    return info.getId();
  }

  public String getNodeId() {
    return info.getNodeId();
  }

  public ObjectType getSchema() {
    return schema;
  }

  public int getOutstandingRequests() {
    return outstandingRequests.get();
  }

  /**
   * This stream's place among the streams of its plugin type: its node (of how many nodes) and
   * its connection id (of how many streams).
   */
  public NodeInfo getNodeInfo() {
    String type = getPluginType();
    // The counts are read from the shared registry at call time; for example, a stream whose type
    // has streams on 2 nodes and 3 streams in all gets NodeInfo(its node, 2, its id, 3).
    return new NodeInfo(getNodeId(), registry.getNodeCountByType(type), getConnectionId(), registry.getStreamCountByType(type));
  }

  /**
   * Sends a request to the plugin. Every response with the request's id goes to the consumer
   * until it returns true (or throws).
   */
  public void sendRequest(PluginProtos.ApiCall apiCall, Function<PluginProtos.PluginCall, Boolean> consumer) throws InterruptedException {
    // Checked first, so an interrupted caller registers nothing and sends nothing.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
    synchronized (pluginStreamObserver) {
      outstandingRequests.incrementAndGet();
      // The consumer is put in the map before the call is written, so a response that comes back
      // at once already finds it. With a duplicate request id the consumer already there is kept
      // and gets the responses, and the request is still sent.
      if (pluginResponseConsumers.putIfAbsent(apiCall.getRequestId(), consumer) != null) {
        logger.warn("A consumer for requestId [{}] is already registered", apiCall.getRequestId());
      }
      pluginStreamObserver.onNext(apiCall);
    }
  }

  /**
   * Sends a request and waits for its first response.
   */
  public PluginProtos.PluginCall sendAndReceiveOne(PluginProtos.ApiCall apiCall, long timeout, TimeUnit timeUnit)
      throws InterruptedException, TimeoutException {
    CompletableFuture<PluginProtos.PluginCall> response = new CompletableFuture<>();
    // complete returns true only the first time, so the consumer is removed after the first
    // response; later responses with this id find no consumer in dispatch and are dropped.
    sendRequest(apiCall, msg -> response.complete(msg));
    try {
      return response.get(timeout, timeUnit);
    } catch (ExecutionException e) {
      throw new IllegalStateException(e.getCause());
    } catch (TimeoutException e) {
      // The consumer is removed so that a late response is dropped; the null check keeps the
      // counter from being decremented twice if dispatch removed the consumer at the same moment.
      if (pluginResponseConsumers.remove(apiCall.getRequestId()) != null) {
        outstandingRequests.decrementAndGet();
      }
      throw new TimeoutException(String.format("No response from plugin %s to %s within %d %s", this,
          apiCall.getMessageCase(), timeout, timeUnit));
    }
  }

  /**
   * True once the plugin's stream was cancelled (the plugin went away).
   */
  public boolean isCancelled() {
    return pluginStreamObserver.isCancelled();
  }

  @Override
  public void onNext(PluginProtos.PluginCall pluginCall) {
    if (Strings.isNullOrEmpty(pluginCall.getRequestId())) {
      // The message is only logged here and is still handled.
      logger.warn("{} message is missing a 'requestId'", pluginCall.getMessageCase());
    }
    try {
      if (pluginCall.getMessageCase() == PluginProtos.PluginCall.MessageCase.CONNECTREQ) {
        handleConnect(pluginCall.getConnectReq());
      } else {
        dispatch(pluginCall);
      }
    } catch (Exception e) {
      // Any failure, such as a schema that does not parse, is sent back to the plugin as an
      // UNKNOWN status under a fresh random request id, not under the id of the failing message.
      logger.warn("Problem while handling a plugin message", e);
      synchronized (pluginStreamObserver) {
        pluginStreamObserver.onNext(PluginProtos.ApiCall.newBuilder()
            .setRequestId(UUID.randomUUID().toString())
            .setStatus(Status.newBuilder().setCode(Code.UNKNOWN.getNumber()).setMessage(String.valueOf(e.getMessage())))
            .build());
      }
    } finally {
      // Runs after success or failure alike: the next message is requested now if the stream is
      // ready, otherwise wasReady is cleared so that the ready handler requests it later.
      if (pluginStreamObserver.isReady()) {
        pluginStreamObserver.request(1);
      } else {
        wasReady.set(false);
      }
    }
  }

  private void handleConnect(PluginProtos.ConnectReq connectReq) throws IOException {
    logger.debug("Received connect() call from plugin client: {}/{}", connectReq.getInfo().getType(), connectReq.getInfo().getId());
    // the schema is read first: a plugin with a bad schema is never registered
    this.schema = OBJECT_MAPPER.readValue(connectReq.getInfo().getSchema(), ObjectType.class);
    // info is set only after the schema has parsed, so a failed connect leaves the stream
    // unidentified and unregistered; a second CONNECTREQ overwrites both and calls the listener
    // again.
    this.info = connectReq.getInfo();
    // Registration through the listener happens before the SUCCESS reply is written.
    connectListener.accept(this);
    synchronized (pluginStreamObserver) {
      pluginStreamObserver.onNext(PluginProtos.ApiCall.newBuilder()
          .setRequestId(UUID.randomUUID().toString())
          .setConnectRes(PluginProtos.ConnectRes.newBuilder().setStatus(CommonProtos.ConnectStatus.SUCCESS))
          .build());
    }
  }

  private void dispatch(PluginProtos.PluginCall pluginCall) {
    Function<PluginProtos.PluginCall, Boolean> consumer = pluginResponseConsumers.get(pluginCall.getRequestId());
    if (consumer == null) {
      logger.debug("Received plugin message without a consumer: {}", pluginCall.getMessageCase());
      return;
    }
    boolean done;
    try {
      // Only Boolean.TRUE ends the request; false or null keeps the consumer for further
      // responses.
      done = Boolean.TRUE.equals(consumer.apply(pluginCall));
    } catch (Exception e) {
      logger.error("Problem while accepting plugin message", e);
      // A consumer that throws is removed, so one bad response ends its request.
      done = true;
    }
    if (done && pluginResponseConsumers.remove(pluginCall.getRequestId()) != null) {
      outstandingRequests.decrementAndGet();
    }
  }

  @Override
  public void onError(Throwable t) {
    errorListener.accept(this, t);
  }

  @Override
  public void onCompleted() {
    // The completed listener, which unregisters the stream, runs before the server closes its own
    // side.
    completedListener.accept(this);
    synchronized (pluginStreamObserver) {
      pluginStreamObserver.onCompleted();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ConnectorServerStreamObserver)) return false;
    ConnectorServerStreamObserver that = (ConnectorServerStreamObserver) o;
    // a reconnect with the same connection id and type replaces the old entry in the registry
    return info != null && that.info != null
        && getConnectionId().equals(that.getConnectionId()) && getPluginType().equals(that.getPluginType());
  }

  @Override
  public int hashCode() {
    // Before connect the identity hash matches equals, which makes an unconnected observer equal
    // only to itself. The hash changes once info is set, so an observer should not be a key in a
    // hash set or map before it connects.
    return info == null ? System.identityHashCode(this) : Objects.hash(getConnectionId(), getPluginType());
  }

  @Override
  public String toString() {
    return info == null ? "ConnectorServerStreamObserver{not connected}"
        : "ConnectorServerStreamObserver{type=" + getPluginType() + ", id=" + getConnectionId() + ", node=" + getNodeId() + "}";
  }
}
