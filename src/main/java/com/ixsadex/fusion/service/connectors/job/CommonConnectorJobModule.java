/*
 * Guice module that wires one connector job's services into an injector. The constructor stores
 * the caller's shared objects and builds the connector metadata from the first plugin listener
 * registered for the configured connector type, so such a listener must exist before the module is
 * created. configure() binds those objects as instances and creates a default circuit breaker, a
 * bounded job thread pool sized from the fetch settings, and a fresh metric registry. It then
 * installs the processor, parsing and assisted-inject factory modules and maps interfaces such as
 * the fetcher controller, data processor, data store and access-control types to their default
 * classes, most as eager singletons built when the injector is created.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.fusion.connector.data.processors.accesscontrol.AccessControlStore;
import com.ixsadex.fusion.connector.data.processors.accesscontrol.DefaultAccessControlStore;
import com.ixsadex.fusion.connector.data.processors.module.ProcessorModule;
import com.ixsadex.fusion.connector.datastore.DefaultConnectorStore;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorMetadata;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlStoreFactory;
import com.ixsadex.fusion.connector.plugin.api.security.DefaultAccessControlInfo;
import com.ixsadex.fusion.connector.plugin.ext.DefaultEventBus;
import com.ixsadex.fusion.connector.plugin.ext.DefaultTaskManager;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.parsing.server.ConnectorsParsingModule;
import com.ixsadex.fusion.connector.plugin.ext.processor.DataProcessor;
import com.ixsadex.fusion.connector.plugin.ext.processor.DefaultDataProcessor;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.job.factory.DefaultAccessControlStoreFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.DefaultFetchRequestHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.DefaultFetchResponseHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchRequestHandlerFactory;
import com.ixsadex.fusion.service.connectors.job.fetcher.factory.FetchResponseHandlerFactory;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.CircuitBreaker;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonConnectorJobModule extends AbstractModule {

  private static final Logger logger = LoggerFactory.getLogger(CommonConnectorJobModule.class);

  private final Map<String, ProcessorExtension> extensions;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorConfig<?> connectorConfig;
  private final ConnectorMetadata connectorMetadata;
  private final ConnectorConfigService configurationService;
  private final StringEncryptor stringEncryptor;
  private final StringDecryptor stringDecryptor;

  public CommonConnectorJobModule(ConnectorServerStreamObserverRegistry pluginListeners,
                                  Map<String, ProcessorExtension> extensions,
                                  FusionClient fusionClient,
                                  CuratorFramework curatorFramework,
                                  ConnectorConfig<?> connectorConfig,
                                  ConnectorConfigService configurationService,
                                  StringEncryptor stringEncryptor,
                                  StringDecryptor stringDecryptor)
  {
    this.pluginListeners = pluginListeners;
    this.extensions = extensions;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.connectorConfig = connectorConfig;
    // Only element 0 of the listener list for this connector type is read, so every later listener
    // for the same type is ignored when building the metadata.
    this.connectorMetadata =
        new ConnectorMetadataWrapper(pluginListeners.getPluginListeners().get(connectorConfig.type()).get(0).getInfo());
    this.configurationService = configurationService;
    this.stringEncryptor = stringEncryptor;
    this.stringDecryptor = stringDecryptor;
  }

  /**
   * Uses Failsafe's default circuit breaker settings; the single instance is bound below and
   * shared by every class that injects it.
   */
  private static CircuitBreaker createCircuitBreaker() {
    return new CircuitBreaker();
  }

  @Override
  protected void configure() {
    bind(StringEncryptor.class).toInstance(stringEncryptor);
    bind(StringDecryptor.class).toInstance(stringDecryptor);
    bind(ConnectorConfigService.class).toInstance(configurationService);
    bind(ConnectorMetadata.class).toInstance(connectorMetadata);

    CircuitBreaker cb = createCircuitBreaker();
    bind(CircuitBreaker.class).toInstance(cb);

    // Thread names follow the pattern with %d replaced by a counter, so pool threads show up as
    // conn-rpc-server-job-0, conn-rpc-server-job-1 and so on.
    ThreadFactory threadFactory = new ThreadFactoryMDC("conn-rpc-server-job-%d");
    // ThreadPoolExecutor starts threads beyond corePoolSize only when this queue is full, so the
    // extra threads up to maximumPoolSize appear only once 100,000 tasks are already waiting.
    BlockingQueue<Runnable> q = new ArrayBlockingQueue<>(100_000);
    // Runs when the queue is full and all maximumPoolSize threads are busy. The task is logged and
    // rejected, and the submitter gets a RejectedExecutionException.
    RejectedExecutionHandler rejectedExecutionHandler = (r, pool) -> {
      RejectedExecutionException e = new RejectedExecutionException("Failed to accept new connector job task");
      logger.warn("ConnectorJob task failure!", e);
      throw e;
    };

    // A fetch setting of numFetchThreads = 5 gives a core size of 15 and a maximum of 55, so fetch
    // threads are added on top of the base 10/50 rather than replacing them.
    int corePoolSize = 10;
    int maximumPoolSize = 50;
    // Both null checks are needed because the core properties and their fetch settings are
    // optional; when either is missing, the pool keeps the base sizes of 10 and 50.
    if (connectorConfig.coreProperties() != null && connectorConfig.coreProperties().fetchSettings() != null) {
      int additional = connectorConfig.coreProperties().fetchSettings().numFetchThreads();
      corePoolSize += additional;
      maximumPoolSize += additional;
    }

    // Threads above the core size end after 1 second idle; because of the large queue they exist
    // only under heavy backlog.
    ExecutorService executor =
        new ThreadPoolExecutor(
            corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, q, threadFactory, rejectedExecutionHandler);
    bind(ExecutorService.class).toInstance(executor);

    install(new ProcessorModule(extensions));

    // Injecting TaskManager yields this one shared DefaultTaskManager, while TaskManagerFactory
    // below creates a new DefaultTaskManager on each call.
    bind(TaskManager.class).to(DefaultTaskManager.class).asEagerSingleton();

    bind(ConnectorServerStreamObserverRegistry.class).toInstance(pluginListeners);
    bind(CuratorFramework.class).toInstance(curatorFramework);
    install(new FactoryModuleBuilder()
        .implement(TaskManager.class, DefaultTaskManager.class)
        .build(TaskManager.TaskManagerFactory.class));

    // The event bus is a single eager instance, so every component that injects EventBus publishes
    // and listens on the same bus.
    bind(EventBus.class).to(DefaultEventBus.class).asEagerSingleton();

    // The registry is created fresh for each module instance, so metrics such as those of
    // GrpcFetcherController are kept per injector and are not shared across jobs.
    MetricRegistry metricRegistry = new MetricRegistry();
    bind(MetricRegistry.class).toInstance(metricRegistry);

    //Bind Clients
    bind(FusionClient.class).toInstance(fusionClient);

    // server-side parsing support
    install(new ConnectorsParsingModule());

    // No scope is given, so Guice builds a new factory at each injection point; the same holds for
    // the response handler factory below.
    bind(FetchRequestHandlerFactory.class).to(DefaultFetchRequestHandlerFactory.class); // the factory used to create fetch handlers

    // TODO: certain requests may be better handled by subclasses of fetch response handler?
    bind(FetchResponseHandlerFactory.class).to(DefaultFetchResponseHandlerFactory.class); // the factory used to create fetch response handlers

    //Bind Fetcher Handlers
    bind(FetcherController.class).to(GrpcFetcherController.class).asEagerSingleton();

    //Bind DataProcessor
    bind(DataProcessor.class).to(DefaultDataProcessor.class).asEagerSingleton();
    // Bound to the raw ConnectorConfig class, which is the type GrpcFetcherController asks for in
    // its constructor.
    bind(ConnectorConfig.class).toInstance(connectorConfig);
    bind(ConnectorDataStore.class).to(DefaultConnectorStore.class).asEagerSingleton();

    //AccessControl classes
    bind(AccessControlInfo.class).to(DefaultAccessControlInfo.class).asEagerSingleton();
    // The store factory and the store are separate eager singletons, so DefaultAccessControlStore
    // is built directly by Guice and not through this factory.
    bind(AccessControlStoreFactory.class).to(DefaultAccessControlStoreFactory.class).asEagerSingleton();
    bind(AccessControlStore.class).to(DefaultAccessControlStore.class).asEagerSingleton();
  }
}
