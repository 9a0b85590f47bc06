/*
 * Connector data store whose start and stop are handled by a stateful-service base, with storage
 * work delegated to a Solr backend created in the constructor. startUp is passed as the start
 * callback and creates the backend store; shutDown closes it. Clear, create, destroy and new-phase
 * checks forward directly to the backend. newPhaseRunner hands the same backend and circuit
 * breaker to each runner it builds.
 */
package com.ixsadex.fusion.connector.datastore;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorStore extends AbstractStatefulService<StartParams, Void, StopParams, Void> implements ConnectorDataStore {
  private final static Logger logger = LoggerFactory.getLogger(DefaultConnectorStore.class);

  private final ConnectorConfig connectorConfig;
  private final CircuitBreaker circuitBreaker;
  private final StoreBackend backend;

  @Inject
  public DefaultConnectorStore(ConnectorConfig connectorConfig, CircuitBreaker circuitBreaker, FusionClient fusionClient) {
    // The callbacks receive the service as the base type, so they cast it back to reach the
    // private startUp and shutDown methods.
    super(DefaultConnectorStore.class.getSimpleName(), self -> ((DefaultConnectorStore)self).startUp(), self -> ((DefaultConnectorStore)self).shutDown());
    this.connectorConfig = connectorConfig;
    this.circuitBreaker = circuitBreaker;
    this.backend = new SolrConnectorStoreBackend(connectorConfig, fusionClient);
  }

  @Override
  public void start(StartParams params) {
    super.start(params);
  }

  private void startUp() {
    create();
  }

  /**
   * Creates a new phase runner for the current store and phase.
   *
   * @param connectorConfig The configuration instance
   * @param job The current active job executor
   * @param phase The phase to pull items from
   * @param output The output queue for newly discovered items
   *
   * @return a PhaseRunner implementation
   */
  public PhaseRunner newPhaseRunner(ConnectorConfig connectorConfig, ConnectorJob job, Phase phase, BlockingQueue<InputItem> output) {
    // Threads for one runner share a name pattern built from connector id and phase name;
    // connector "c1" and phase "fetch" give "conn-phase-runner-c1-fetch-%d".
    ThreadFactory threadFactory = new ThreadFactoryMDC("conn-phase-runner-" + connectorConfig.id() + "-" + phase.getName() + "-%d");
    // Every call creates two new pools, two threads for new items and nine scheduled threads; the
    // store keeps no reference to them, so they belong to the returned runner.
    ExecutorService newItemsExcecutor = Executors.newFixedThreadPool(2, threadFactory);
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(9, threadFactory);

    return new DefaultPhaseRunner(output, phase, connectorConfig, job, backend, circuitBreaker, newItemsExcecutor, scheduledExecutorService);
  }

  private void shutDown() {
    backend.close();
  }

  public boolean isNew(Phase phase) {
    return backend.isNew(phase);
  }

  /**
   * destroy, clear and create act on the backend directly, whatever the service's lifecycle state.
   */
  public void destroy() {
    backend.destroy();
  }

  @Override
  public void clear() {
    backend.clear();
    logger.info("Connector store for {} cleared!", connectorConfig.id());
  }

  public void create() {
    backend.create();
  }
}
