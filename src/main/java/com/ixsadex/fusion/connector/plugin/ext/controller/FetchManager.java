/*
 * Runs one connector config's fetchers inside a plugin, with one controller per phase, keyed by
 * phase name in the order the connector lists its fetcher definitions. start builds every
 * controller first, then starts and awaits each in turn; on failure or timeout it stops what is in
 * the map and rethrows. Fetch calls are routed by the context's phase and fall back to the first
 * controller. stop ends the controllers still running and empties the map, after which routing
 * fails until start runs again. All controllers share one metric registry and one parsing
 * provider.
 */
package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.fusion.connector.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.ext.retryer.failsafe.DefaultFailsafeRetryerProvider;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the fetchers of one connector config inside a plugin: one fetcher controller per phase of
 * the connector, started together and stopped together. Pre-fetch, fetch and post-fetch calls go
 * to the controller of the call's phase.
 */
public class FetchManager {

  private static final Logger logger = LoggerFactory.getLogger(FetchManager.class);
  /**
   * Limit in seconds applied to each controller separately, both for reaching the running state
   * and for terminating.
   */
  private static final long STATE_TIMEOUT_SECONDS = 60;

  private final Connector connector;
  private final ConnectorConfig connectorConfig;
  private final PluginParsingComponentProvider parsingComponentProvider;
  private final MetricRegistry metricRegistry = new MetricRegistry();
  /** Phase name to controller, in the connector's phase order. */
  private final Map<String, FetcherController> controllers = new LinkedHashMap<>();

  FetchManager(Connector connector, ConnectorConfig connectorConfig, PluginParsingComponentProvider parsingComponentProvider) {
    this.connector = connector;
    this.connectorConfig = connectorConfig;
    this.parsingComponentProvider = parsingComponentProvider;
  }

  public ConnectorConfig getConnectorConfig() {
    return connectorConfig;
  }

  /**
   * Builds and starts a controller for every phase; returns once all of them run. A controller that
   * fails to start stops the ones already started and fails the call.
   */
  public synchronized void start(FetcherContext.StartContext context) {
    Provider<Optional<ParsingComponent>> parsing = parsingComponent(context.getParserConfigContainer());
    for (com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin.FetcherDef def : connector.getFetcherDefs()) {
      // A later definition with the same phase name replaces the earlier controller in the map. An
      // unsupported fetcher type throws here, before any controller is started.
      controllers.put(def.getPhase().getName(), newController(def.getFetcherClass(), def.getModules(), parsing));
    }
    try {
      for (FetcherController controller : controllers.values()) {
        controller.start(context);
        // Each controller must be running before the next one starts; awaitRunning can throw the
        // TimeoutException handled below.
        controller.awaitRunning(STATE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (controller.hasFailed()) {
          throw new IllegalStateException("Fetcher " + controller.getServiceName() + " failed to start", controller.getFailureCause());
        }
      }
    } catch (TimeoutException | RuntimeException e) {
      // A null context is passed because no stop was requested; stopAll also clears the map.
      stopAll(null);
      throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException("Fetcher start timed out", e);
    }
  }

  public PreFetchResult doPreFetch(FetcherContext.PreFetchContext context, Consumer<EmittedItem> consumer) {
    return controllerFor(context.getPhase()).preFetch(context, consumer);
  }

  public FetchResult doFetch(FetcherContext.FetchContext context, Consumer<EmittedItem> consumer) {
    return controllerFor(context.getPhase()).fetch(context, consumer);
  }

  public PostFetchResult doPostFetch(FetcherContext.PostFetchContext context, Consumer<EmittedItem> consumer) {
    return controllerFor(context.getPhase()).postFetch(context, consumer);
  }

  /**
   * Stops every controller and waits for them to end; the result is the first phase's stop result.
   */
  public synchronized StopResult stop(FetcherContext.StopContext context) {
    StopResult result = stopAll(context);
    // When no controller gives a stop result, for instance when none was started, the context
    // builds a default one.
    return result != null ? result : context.newResult();
  }

  private StopResult stopAll(FetcherContext.StopContext context) {
    StopResult first = null;
    for (FetcherController controller : controllers.values()) {
      // Controllers that have already terminated or failed are not stopped again, but they are
      // still asked for a stop result.
      if (!controller.isTerminated() && !controller.hasFailed()) {
        controller.stop(context);
        // A controller that does not stop in time is only logged, so the remaining controllers
        // still get stopped.
        if (!controller.waitUntilTerminated(STATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          logger.warn("Fetcher {} of config {} did not stop in time", controller.getServiceName(), connectorConfig.id());
        }
      }
      if (first == null) {
        first = controller.getStopResult().orElse(null);
      }
    }
    controllers.clear();
    return first;
  }

  /**
   * Synchronized with start and stop, so a fetch call waits while they run and never sees a
   * half-built map. Example: a phase missing from the map, or a null phase, goes to the first
   * controller.
   */
  private synchronized FetcherController controllerFor(Phase phase) {
    FetcherController controller = phase == null ? null : controllers.get(phase.getName());
    if (controller == null) {
      // a call without a known phase goes to the first phase
      controller = controllers.values().stream().findFirst()
          .orElseThrow(() -> new IllegalStateException("Fetcher of config " + connectorConfig.id() + " is not started"));
    }
    return controller;
  }

  private Provider<Optional<ParsingComponent>> parsingComponent(ParserConfigContainer container) {
    // Without a parser config the provider yields an empty Optional, so no parsing component is
    // built.
    if (container == null || container.getConfig() == null || container.getConfig().isEmpty()) {
      return Optional::empty;
    }
    return parsingComponentProvider.build(container.getConfig());
  }

  private FetcherController newController(Class<? extends Fetcher> fetcherClass, java.util.List<com.google.inject.Module> modules,
                                          Provider<Optional<ParsingComponent>> parsing) {
    // The fetcher is created through the connector's injector with the definition's own modules.
    Fetcher fetcher = connector.injector(connectorConfig, modules).getInstance(fetcherClass);
    // ContentFetcher is tested first, so a fetcher that is both kinds gets a content controller
    // with a retryer.
    if (fetcher instanceof ContentFetcher) {
      return new ContentFetcherController((ContentFetcher) fetcher, connectorConfig,
          new DefaultFailsafeRetryerProvider(connectorConfig), parsing, metricRegistry);
    }
    if (fetcher instanceof AccessControlFetcher) {
      return new AccessControlFetcherController((AccessControlFetcher) fetcher, connectorConfig, metricRegistry);
    }
    throw new IllegalArgumentException("Unsupported fetcher type: " + fetcherClass.getName());
  }
}
