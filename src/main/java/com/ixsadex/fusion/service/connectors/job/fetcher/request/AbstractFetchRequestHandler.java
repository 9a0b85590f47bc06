/*
 * Sends one fetch-phase request to each plugin stream that a subclass selects, then blocks until
 * all of them finish or the fetcher stops. sendRequest collects the clients and creates a latch
 * sized to their count. For each client it builds a request and a response handler that share that
 * latch and hold a per-client result reference, with meters and timers wrapped around the stream
 * callback. The wait loop awaits the latch in rounds of checkInterval milliseconds, rechecks the
 * controller, logs progress at debug level, and aborts on a cancelled stream or a stored send
 * failure. Results are read from the references in client order.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.request;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.connectors.CancelledClientStreamException;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchResponseHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.response.FetchResponseHandler;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply getClients here, plus buildRequest and buildResponseHandler from
 * FetchRequestHandler; the last two are called once per client.
 */
public abstract class AbstractFetchRequestHandler<T extends FetcherContext> implements FetchRequestHandler<T> {
  private static final Logger logger = LoggerFactory.getLogger(AbstractFetchRequestHandler.class);

  protected final ConnectorServerStreamObserverRegistry pluginListeners;
  protected final ConnectorConfig connectorConfig;
  protected final FetchResponseHandlerFactory responseHandlerFactory;
  private final FetcherController fetcherController;
  /**
   * Length of one latch wait round, in milliseconds, read once at construction.
   */
  private final long checkInterval;
  private final ConnectorJob job;

  public AbstractFetchRequestHandler(
      final ConnectorJob job,
      final FetcherController fetcherController,
      final ConnectorServerStreamObserverRegistry pluginListeners,
      final ConnectorConfig connectorConfig,
      final FetchResponseHandlerFactory responseHandlerFactory
  ) {
    this.job = job;
    this.fetcherController = fetcherController;
    this.pluginListeners = pluginListeners;
    this.connectorConfig = connectorConfig;
    this.responseHandlerFactory = responseHandlerFactory;

    // A null at any step (the config, its core properties, its fetch settings or the interval)
    // falls back to 15_000 ms, so a null config does not fail here.
    this.checkInterval = Optional.ofNullable(connectorConfig)
        .map(ConnectorConfig::coreProperties)
        .map(CoreConfig::fetchSettings)
        .map(CoreConfig.FetchSystemSettings::fetchRequestCheckInterval)
        .orElse(15_000L);
  }

  @Override
  public List<PluginProtos.PluginCall> sendRequest(final T context, final Consumer<EmittedItem> consumer) {

    // getClients may return null; the stream is collected once so that the count and the iteration
    // see the same clients.
    final Collection<ConnectorServerStreamObserver> clients =
        Optional.ofNullable(getClients(context))
            .map(s -> s.collect(Collectors.toList()))
            .orElse(null);

    // With no clients, nothing is sent, no metrics are touched, and an empty list is returned.
    if (clients == null || clients.isEmpty()) return Collections.emptyList();

    final Instant startTime = Instant.now();

    // One count per client; with three clients the count starts at 3, and await returns true only
    // once it reaches zero.
    final CountDownLatch countDownLatch = new CountDownLatch(clients.size());

    // Requests go out one client at a time on this thread before any waiting; collecting into a
    // list forces every send, because the stream is lazy.
    final List<SingleClientProcessingResult> result = clients
        .stream()
        .map(x -> processSingleRequest(context, consumer, x, countDownLatch))
        .collect(Collectors.toList());

    boolean finished = false;

    // Each round waits at most checkInterval; with the default 15_000 ms, a fetch that completes
    // after 40 s takes three rounds, with logging and checks after each.
    while (!finished) {
      if (fetcherController.isRunning() && !fetcherController.isStopping()) {
        try {
          finished = countDownLatch.await(checkInterval, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
          logger.debug("Interrupted while waiting on request result");
        }
      } else {
        // stop waiting, but still report and validate what has been received so far
        finished = true;
      }

      // Lists every client on each round, with how long since its handler's last update and since
      // the start.
      if (logger.isDebugEnabled()) {
        final Instant now = Instant.now();

        for (final SingleClientProcessingResult singleResult : result) {
          logger.debug(
              "WAITING on fetch completion; " +
                  "startedAt={}, lastUpdatedAt={}, sinceLastUpdatedMs={}, totalMs={}, id={}",
              startTime,
              singleResult.getFetchResponseHandler().getLastUpdateTime(),
              Duration.between(
                  singleResult.getFetchResponseHandler().getLastUpdateTime(),
                  now
              ).toMillis(),
              Duration.between(
                  startTime,
                  now
              ).toMillis(),
              singleResult.getItemId()
          );
        }
      }

      // These checks run after every round, including the last, so a cancelled stream or a send
      // failure wins over a latch that has completed.
      for (final SingleClientProcessingResult singleResult : result) {
        if (singleResult.getClient().isCancelled()) {
          throw new CancelledClientStreamException(singleResult.getClient());
        }
        if (singleResult.getEx() != null) {
          final Exception e = singleResult.getEx();

          // Unchecked exceptions are rethrown as they are; checked ones are wrapped in a
          // RuntimeException.
          throw RuntimeException.class.isInstance(e) ? (RuntimeException) e : new RuntimeException(e);
        }
      }
    }

    // One entry per client, in client order; an entry is null if its handler never set the
    // reference, for example when the loop ended because the controller stopped.
    return
        result
            .stream()
            .map(SingleClientProcessingResult::getPluginCall)
            .map(AtomicReference::get)
            .collect(Collectors.toList())
    ;
  }

  /**
   * Does the per-client work: builds the request and the handler, starts the timers, and sends.
   */
  private SingleClientProcessingResult processSingleRequest(
      final T context,
      final Consumer<EmittedItem> consumer,
      final ConnectorServerStreamObserver client,
      final CountDownLatch countDownLatch
  ) {
    final AtomicReference<PluginProtos.PluginCall> result = new AtomicReference<>();

    final PluginProtos.ApiCall request = buildRequest(client, context);

    // Used only to label the debug progress lines.
    final String itemId = getItemId(request);

    final FetchResponseHandler fetchResponseHandler = buildResponseHandler(
        fetcherController,
        context,
        consumer,
        countDownLatch,
        result);

    // For message case FETCHERFETCHREQ this gives "fetcherfetchreq.item.received" and
    // "fetcherfetchreq.request.call", plus per-node variants prefixed with "node.<nodeId>.".
    final String messageTypeName = request.getMessageCase().name().toLowerCase();
    final Meter responseReceivedMeter =
        job.getMetricRegistry().meter(String.format("%s.item.received", messageTypeName));
    final String timerKey = String.format("%s.request.call", messageTypeName);
    // Both request timers start before sending and stop only when the handler reports done or
    // throws, so they span the whole exchange.
    final Timer.Context timerContext = job.getMetricRegistry().timer(timerKey).time();

    final Meter nodeResponseReceivedMeter =
        job
            .getMetricRegistry()
            .meter(String.format("node.%s.%s.item.received", client.getNodeId(), messageTypeName));
    final String nodeTimerKey = String.format("node.%s.%s.request.call", client.getNodeId(), messageTypeName);
    final Timer.Context nodeTimerContext = job.getMetricRegistry().timer(nodeTimerKey).time();
    try {
      client.sendRequest(
          request, msg -> {
            responseReceivedMeter.mark();
            nodeResponseReceivedMeter.mark();

            final Timer.Context receivedTimer = job.getMetricRegistry()
                .timer(String.format("%s.item.accepted", messageTypeName))
                .time();
            final Timer.Context nodeReceivedTimer = job.getMetricRegistry()
                .timer(
                    String.format("node.%s.%s.item.accepted",
                    client.getNodeId(),
                    messageTypeName
                ))
                .time();
            try {
              final boolean isDone = fetchResponseHandler.handleResponse(msg);

              if (isDone) {
                timerContext.stop();
                nodeTimerContext.stop();
              }

              return isDone;
            } catch (final Exception e) {
              nodeTimerContext.stop();
              timerContext.stop();
              throw e;
            } finally {
              nodeReceivedTimer.stop();
              receivedTimer.stop();
            }
          }
      );

      return new SingleClientProcessingResult(result, client, fetchResponseHandler, itemId, null);
    } catch (final Exception e) {
      logger.debug("Interrupted while waiting on request result");
      return new SingleClientProcessingResult(result, client, fetchResponseHandler, itemId, e);
    }
  }

  /**
   * Yields the item id only for fetcher-fetch requests; any other message case, or a null request,
   * gives "UNKNOWN".
   */
  private String getItemId(final PluginProtos.ApiCall request) {
    final String id = Optional.ofNullable(request)
        .filter(req -> PluginProtos.ApiCall.MessageCase.FETCHERFETCHREQ.equals(req.getMessageCase()))
        .map(PluginProtos.ApiCall::getFetcherFetchReq)
        .map(PluginProtos.FetcherFetchReq::getInput)
        .map(CommonProtos.PluginFetch.Input::getItem)
        .map(CommonProtos.PluginFetch.Item::getId)
        .orElse("UNKNOWN");
    return id;
  }

  /**
   * A null or empty stream makes sendRequest return an empty list without waiting.
   */
  public abstract Stream<ConnectorServerStreamObserver> getClients(T context);

  /**
   * Per-client bundle read by the wait loop; ex is non-null only when sending to that client
   * threw.
   */
  private static class SingleClientProcessingResult {
    private final AtomicReference<PluginProtos.PluginCall> pluginCall;
    private final ConnectorServerStreamObserver client;
    private final FetchResponseHandler fetchResponseHandler;
    private final String itemId;
    private final Exception ex;

    public SingleClientProcessingResult(
        final AtomicReference<PluginProtos.PluginCall> pluginCall,
        final ConnectorServerStreamObserver client,
        final FetchResponseHandler fetchResponseHandler,
        final String itemId,
        final Exception ex
    ) {
      this.pluginCall = pluginCall;
      this.client = client;
      this.fetchResponseHandler = fetchResponseHandler;
      this.itemId = itemId;
      this.ex = ex;
    }

    public AtomicReference<PluginProtos.PluginCall> getPluginCall() {
      return pluginCall;
    }

    public ConnectorServerStreamObserver getClient() {
      return client;
    }

    public FetchResponseHandler getFetchResponseHandler() {
      return fetchResponseHandler;
    }

    public String getItemId() {
      return itemId;
    }

    public Exception getEx() {
      return ex;
    }
  }
}
