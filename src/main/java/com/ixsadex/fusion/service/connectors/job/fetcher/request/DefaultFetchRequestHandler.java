/*
 * Picks one plugin stream for a main-phase fetch, and builds its request and response handler.
 * Streams of the connector's type are read from the registry once, at construction. They are
 * grouped by node id for affinity routing and also split into local streams (node id equal to
 * CONNECTOR_VM_ID) and remote ones. Input with an affinity key goes to a node chosen by weighted
 * rendezvous hashing over the node ids, then to a random stream on that node. Input without one
 * goes to a random remote stream, or to a local stream when there is no remote one.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.request;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.Constants;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchResponseHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.util.hash.WeightedRendezvousHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultFetchRequestHandler extends AbstractFetchRequestHandler<FetcherContext.FetchContext> {
  /**
   * Node id to that node's streams, as found when this instance was built.
   */
  private final Map<String, List<ConnectorServerStreamObserver>> listeners;

  private final List<WeightedRendezvousHash.Node> wrhNodes;

  /**
   * Every node gets this same weight, so no node is favoured by weight.
   */
  private final double weight = 1.0;

  private final WeightedRendezvousHash wrh = new WeightedRendezvousHash();
  private final String keyBase;
  private final List<ConnectorServerStreamObserver> localStreams;
  private final List<ConnectorServerStreamObserver> remoteStreams;


  public DefaultFetchRequestHandler(
      final ConnectorJob job,
      final FetcherController fetcherController,
      final ConnectorServerStreamObserverRegistry pluginListeners,
      final ConnectorConfig connectorConfig,
      final FetchResponseHandlerFactory responseHandlerFactory
  ) {
    super(job, fetcherController, pluginListeners, connectorConfig, responseHandlerFactory);
    listeners =
        pluginListeners
            .getByType(connectorConfig.type())
            .stream()
            .collect(Collectors.groupingBy(ConnectorServerStreamObserver::getNodeId))
    ;

    wrhNodes = listeners.keySet().stream().map(k -> WeightedRendezvousHash.node(k, weight)).collect(Collectors.toList());

    // For type "web" and id "c1", affinity key "k" becomes "web.c1.k", so the same affinity key
    // under different connectors forms a different hash key.
    keyBase = connectorConfig.type() + "." + connectorConfig.id() + ".";

    final List<ConnectorServerStreamObserver> byType = pluginListeners.getByType(connectorConfig.type());

    final Map<Boolean, List<ConnectorServerStreamObserver>> results = byType.stream()
        .collect(Collectors.groupingBy(v -> v.getNodeId().equals(Constants.CONNECTOR_VM_ID)));

    localStreams = results.getOrDefault(true, Collections.emptyList());
    remoteStreams = results.getOrDefault(false, Collections.emptyList());
  }

  @Override
  public Stream<ConnectorServerStreamObserver> getClients(final FetcherContext.FetchContext context) {
    // Whichever path is taken, exactly one client is returned, so sendRequest waits on a latch of
    // one.
    if (context.getFetchInput().hasAffinityKey()) {
      return Stream.of(selectConsistentListener(context));
    }

    // Copied so that the shuffle does not reorder the field; if both lists are empty, get(0)
    // throws IndexOutOfBoundsException.
    final List<ConnectorServerStreamObserver> source = new ArrayList<>(remoteStreams.isEmpty() ? localStreams : remoteStreams);

    Collections.shuffle(source);

    return Stream.of(source.get(0));
  }

  private ConnectorServerStreamObserver selectConsistentListener(final FetcherContext.FetchContext context) {
    final String key = keyBase + context.getFetchInput().getAffinityKey();

    // The node is chosen from the node ids taken from the listeners keys, so the lookup below
    // finds an entry for it.
    final String nodeId = wrh.getNode(wrhNodes.iterator(), key).getId();

    final List<ConnectorServerStreamObserver> nodeStreams = listeners.get(nodeId);

    // The shuffle reorders the list held in listeners, and the first element after it is the
    // stream chosen.
    Collections.shuffle(nodeStreams);

    return nodeStreams.get(0);
  }

  @Override
  public PluginProtos.ApiCall buildRequest(final ConnectorServerStreamObserver client, final FetcherContext.FetchContext context) {
    // The request carries the chosen client's node info, taken from the context.
    return ConfigConverter.toFetcherFetchRequestProto(
        context.withNodeInfo(client.getNodeInfo())
    );
  }

  @Override
  public FetchResponseHandler buildResponseHandler(
      final FetcherController fetcherController,
      final FetcherContext.FetchContext context,
      final Consumer<EmittedItem> consumer,
      final CountDownLatch countDownLatch,
      final AtomicReference<PluginProtos.PluginCall> result
  ) {
    // Passes the shared latch and this client's result holder on to the factory.
    return responseHandlerFactory.createFetchResponseHandler(
        fetcherController,
        context,
        consumer,
        countDownLatch,
        result
    );
  }
}
