/*
 * Keeps the open plugin streams grouped by plugin type and sends API calls to one of them. Each
 * type maps to a list of streams. register and unregister change that list while holding a lock on
 * the map, and each posts a register or unregister event on the event bus. sendAndReceive picks a
 * random stream for the type and passes it the request with a response callback. sendAndGetOne
 * builds on that and blocks for up to two minutes until the first response arrives.
 */
package com.ixsadex.fusion.service.connectors.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorServerStreamObserverRegistry {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorServerStreamObserverRegistry.class);
  /**
   * register creates a key with a non-empty list, and doUnregister removes the key once its list
   * is empty. The inner lists are plain ArrayLists, so changes to them rely on holding the lock on
   * this map.
   */
  private final ConcurrentMap<String, List<ConnectorServerStreamObserver>> pluginListeners = Maps.newConcurrentMap();
  private final EventBus eventBus;

  public ConnectorServerStreamObserverRegistry(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public void sendAndReceive(String pluginType, PluginProtos.ApiCall request, Function<PluginProtos.PluginCall, Boolean> pluginResponseConsumer) {
    // This call is outside the try, so an unknown type raises its own RuntimeException rather than
    // PluginRequestFailedException.
    ConnectorServerStreamObserver pluginConnection = selectPluginListenerByType(pluginType);
    logger.debug("Selected plugin connection: {} for request: {}", pluginConnection, request.getMessageCase());
    try {
      pluginConnection.sendRequest(request, pluginResponseConsumer);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (Exception e) {
      throw new PluginRequestFailedException(e);
    }
  }

  public PluginProtos.PluginCall sendAndGetOne(String pluginType, PluginProtos.ApiCall request) {
    // The callback sets the result before counting down the latch. Once await returns true, result
    // therefore holds the message, even though it arrived on another thread.
    AtomicReference<PluginProtos.PluginCall> result = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch(1);
    sendAndReceive(
        pluginType,
        request,
        msg -> {
          result.set(msg);
          latch.countDown();
          return true;
        });

    try {
      // await returns false if no response arrives within two minutes, and that case is reported
      // as a timeout naming the type and the message case.
      if (!latch.await(2, TimeUnit.MINUTES)) {
        throw new RuntimeException(String.format("Timeout Exception plugin type '%s' - '%s'", pluginType, request.getMessageCase()));
      }
      return result.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  public Stream<List<ConnectorServerStreamObserver>> getNodeGroupedStreamsByType(String type) {
    synchronized (pluginListeners) {
      List<ConnectorServerStreamObserver> byType = getPluginListeners().get(type);
      if (byType == null) {
        return Stream.empty();
      }
      // groupingBy copies the streams into new lists while the lock is held, so later changes to
      // the registry do not affect the returned groups. Group order comes from a hash map, while
      // order within a group follows registration order.
      return byType
          .stream()
          .collect(Collectors.groupingBy(ConnectorServerStreamObserver::getNodeId))
          .entrySet()
          .stream()
          .map(Map.Entry::getValue);
    }
  }

  public Stream<ConnectorServerStreamObserver> getSingleStreamForEachNode(String type) {
    // groupingBy never produces an empty group, so get(0) always finds the earliest-registered
    // stream of each node.
    return getNodeGroupedStreamsByType(type).map(nodeClientStreams -> nodeClientStreams.get(0));
  }

  public List<ConnectorServerStreamObserver> getByType(String type) {
    synchronized (pluginListeners) {
      // Returns the live list, or null for an unknown type. The lock covers only the lookup, not
      // how the caller uses the list.
      return pluginListeners.get(type);
    }
  }

  public ConnectorServerStreamObserver selectPluginListenerByType(String pluginType) {
    synchronized (pluginListeners){
      List<ConnectorServerStreamObserver> byType = pluginListeners.get(pluginType);
      int size = byType == null ? 0 : byType.size();
      if (size == 0) {
        throw new RuntimeException(String.format("Invalid number of plugin listeners for type %s", pluginType));
      }
      // nextInt(size) already falls in [0, size), so % size leaves it unchanged. For example, with
      // size 3 the result is 0, 1 or 2 with equal chance.
      return byType.get(ThreadLocalRandom.current().nextInt(size) % size);
    }
  }

  public boolean hasPluginListener(String pluginType) {
    synchronized (pluginListeners) {
      return pluginListeners.containsKey(pluginType) && !pluginListeners.get(pluginType).isEmpty();
    }
  }

  int getStreamCountByType(String type) {
    synchronized (pluginListeners) {
      // Java monitors are reentrant, so calling hasPluginListener while this thread already holds
      // the lock does not block.
      return hasPluginListener(type) ?
          pluginListeners.get(type).size() :
          0;
    }
  }

  int getNodeCountByType(String type) {
    synchronized (pluginListeners) {
      if (!hasPluginListener(type)) {
        return 0;
      }
      Map<?, List<ConnectorServerStreamObserver>> streamsByNode = pluginListeners.get(type)
          .stream()
          .collect(Collectors.groupingBy(stream -> stream.getInfo().getNodeId()));
      // Counts distinct node ids. For example, streams on nodes A, A and B give 2.
      return streamsByNode.size();
    }
  }

  public ConcurrentMap<String, List<ConnectorServerStreamObserver>> getPluginListeners() {
    synchronized (pluginListeners) {
      // Returns the live map, not a copy, so callers must lock on it themselves if they need
      // consistency.
      return pluginListeners;
    }
  }

  public Optional<ObjectType> getSchema(String type) {
    synchronized (pluginListeners) {
      if (hasPluginListener(type)) {
        // The schema is taken from the first registered stream of the type. A type with no streams
        // falls through to the exception below.
        return Optional.of(pluginListeners.get(type).get(0).getSchema());
      }
    }
    throw new RuntimeException(String.format("Plugin for type [%s] is not available.", type));
  }

  public static class PluginRequestFailedException extends RuntimeException {
    public PluginRequestFailedException(Exception e) {
      super(e);
    }
  }

  @Override
  public String toString() {
    // Takes no lock of its own. For example, two streams of type x and one of type y print as
    // {x=[2], y=[1]}.
    return getPluginListeners().entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> "[" + e.getValue().size() + "]"))
        .toString();
  }

  void unregister(ConnectorServerStreamObserver listener) {
    synchronized (pluginListeners) {
      String type = listener.getPluginType();
      logger.info("Preparing to unregister Connector: {}", type);
      // An unknown type or an unregistered listener only logs a warning and returns, and no event
      // is posted.
      if (!getPluginListeners().containsKey(type)) {
        logger.warn("Connector plugin of type '{}' is not registered, can't unregister", type);
        return;
      }
      List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
      if (!listeners.contains(listener)) {
        logger.warn("Not registered: {} -- can't unregister", listener);
        return;
      }
      doUnregister(listener);
      logger.info("Un-registered {}", listener);
    }
  }

  private void doUnregister(ConnectorServerStreamObserver listener) {
    String type = listener.getPluginType();
    List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
    // Both callers check contains under the lock first, so the unregister event below always
    // follows an actual removal.
    if (listeners.remove(listener)) {
      logger.debug("Unregistered connector stream: {} ... remaining set of Connectors is: {}", listener, this);
    }
    if (listeners.isEmpty()) {
      getPluginListeners().remove(type);
    }
    eventBus.post(ConnectorPluginEvent.unregister(listener));
  }

  public void register(ConnectorServerStreamObserver listener) {
    synchronized (pluginListeners) {
      String type = listener.getPluginType();
      // Check if it's the same connector, then remove it and add the new one
      if (getPluginListeners().containsKey(type)) {
        List<ConnectorServerStreamObserver> listeners = getPluginListeners().get(listener.getPluginType());
        // contains and remove compare with equals, so an equal stream already in the list is
        // removed, with its unregister event, before the new one is appended.
        if (listeners.contains(listener)) {
          doUnregister(listener);
        }
      }
      logger.info("Registering connector stream: {}", listener);
      getPluginListeners().compute(
          listener.getPluginType(),
          (k, v) -> {
            // Creates the list when the type has no entry yet, and otherwise appends to the
            // existing list.
            List<ConnectorServerStreamObserver> listenersForType = v == null ? Lists.newArrayList() : v;
            listenersForType.add(listener);
            return listenersForType;
          }
      );
      logger.info("Done registering ... new set of Connectors is: {}", this);
      // Posting while the lock is held means events are posted in the same order as the registry
      // changes.
      eventBus.post(ConnectorPluginEvent.register(listener));
    }
  }
}
