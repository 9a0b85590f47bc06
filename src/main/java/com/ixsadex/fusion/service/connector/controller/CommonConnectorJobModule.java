/*
 * Guice module that wires the object graph for a single connector job. It binds the objects passed
 * to its constructor (stream observer registry, Curator client, Ignite node, Fusion client,
 * connector config) as fixed instances, and maps the remaining interfaces to default
 * implementations, mostly as eager singletons. The TaskManager is the one object built by hand: an
 * assisted-inject factory installed in configure receives a bounded thread pool named after the
 * connector type and id.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.data.processors.module.ProcessorModule;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteStore;
import com.ixsadex.fusion.connector.plugin.api.DefaultEventBus;
import com.ixsadex.fusion.connector.plugin.api.DefaultTaskManager;
import com.ixsadex.fusion.connector.plugin.api.EventBus;
import com.ixsadex.fusion.connector.plugin.api.TaskManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.controller.FetchController;
import com.ixsadex.fusion.connector.plugin.api.metrics.DefaultMetrics;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.connector.plugin.api.processor.DataProcessor;
import com.ixsadex.fusion.connector.plugin.api.processor.DefaultDataProcessor;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.logging.LoggerProvider;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.CircuitBreaker;

import org.apache.curator.framework.CuratorFramework;
import org.apache.logging.log4j.Logger;

public class CommonConnectorJobModule extends AbstractModule {

  /**
   * Processor extensions keyed by name; they are only handed to ProcessorModule during configure.
   */
  private final Map<String, ProcessorExtension> extensions;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorIgniteNode connectorIgniteNode;
  private final ConnectorConfig<?> connectorConfig;

  public CommonConnectorJobModule(
      final ConnectorServerStreamObserverRegistry pluginListeners,
      final Map<String, ProcessorExtension> extensions,
      final FusionClient fusionClient,
      final CuratorFramework curatorFramework,
      final ConnectorIgniteNode connectorIgniteNode,
      final ConnectorConfig<?> connectorConfig) {
    this.pluginListeners = pluginListeners;
    this.extensions = extensions;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.connectorIgniteNode = connectorIgniteNode;
    this.connectorConfig = connectorConfig;
  }

  /**
   * As a singleton, each injector built from this module gets one TaskManager and one pool. The
   * factory comes from the FactoryModuleBuilder binding in configure, and its create(executor)
   * yields a DefaultTaskManager that runs work on this pool.
   */
  @Provides
  @Singleton
  TaskManager provideControllerTaskManager(final TaskManager.TaskManagerFactory factory) {

    //e.g. lw-conn-job-connector-c-1-2
    final ThreadFactory ef = new ThreadFactoryBuilder()
        .setNameFormat("lw-conn-job-" + connectorConfig.getType() + "-" + connectorConfig.getId() + "-%d")
        .build();
    // Bounded queue: a standard ThreadPoolExecutor queues tasks once its 25 core threads are busy,
    // and adds threads beyond 25 only after these 100000 slots are full.
    final BlockingQueue<Runnable> q = new ArrayBlockingQueue<Runnable>(100000);
    // Once 100 threads are running and the queue is full, a further submit throws
    // RejectedExecutionException instead of blocking.
    final ThreadPoolExecutor.AbortPolicy rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

    // Example: with 30 busy tasks, 25 run and 5 wait in the queue, and no 26th thread starts.
    // Threads above the core count end after one idle minute.
    final ExecutorService executor = new ThreadPoolExecutor(25, 100, 1, TimeUnit.MINUTES, q, ef, rejectedExecutionHandler);
    return factory.create(executor);
  }

  protected void configure() {
    install(new ProcessorModule(extensions));
    bind(ConnectorServerStreamObserverRegistry.class).toInstance(pluginListeners);
    bind(CuratorFramework.class).toInstance(curatorFramework);
    // Supplies TaskManager.TaskManagerFactory for provideControllerTaskManager, implementing
    // TaskManager with DefaultTaskManager.
    install(new FactoryModuleBuilder().implement(TaskManager.class, DefaultTaskManager.class).build(TaskManager.TaskManagerFactory.class));
    bind(EventBus.class).to(DefaultEventBus.class).asEagerSingleton();
    bind(CircuitBreaker.class).toInstance(createCircuitBreaker());
    bind(ConnectorIgniteNode.class).toInstance(connectorIgniteNode);
    // Each configure call creates a new registry, so metrics are not shared between injectors
    // built from separate module instances.
    bind(MetricRegistry.class).toInstance(new MetricRegistry());
    bind(Metrics.class).to(DefaultMetrics.class).asEagerSingleton();
    bind(FusionClient.class).toInstance(fusionClient);
    bind(FetchController.class).to(GrpcFetchController.class).asEagerSingleton();
    bind(DataProcessor.class).to(DefaultDataProcessor.class).asEagerSingleton();
    // Bound as the raw ConnectorConfig type, so injection points must ask for ConnectorConfig
    // without a type argument.
    bind(ConnectorConfig.class).toInstance(connectorConfig);
    bind(ConnectorDataStore.class).to(IgniteStore.class).asEagerSingleton();
    bind(Logger.class).toProvider(LoggerProvider.class).in(Singleton.class);
  }

  /**
   * Builds a CircuitBreaker with its library defaults. The single instance created in configure is
   * shared by every injection point.
   */
  private static CircuitBreaker createCircuitBreaker() {
    return new CircuitBreaker();
  }

}
