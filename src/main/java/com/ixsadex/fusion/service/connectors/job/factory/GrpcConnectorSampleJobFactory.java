/*
 * Creates sampling connector jobs, giving each call its own Guice injector. That injector merges
 * the shared job module with sampling bindings. The bindings fix the job type, echo and simulate
 * indexing, the parser document limit, in-memory caching, an empty history and a sample document
 * emitter. The injected services are held in fields and passed into the shared module on every
 * build.
 */
package com.ixsadex.fusion.service.connectors.job.factory;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.InMemoryCacheConfigFactory;
import com.ixsadex.fusion.connector.plugin.api.config.ConfigurationValidator;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.job.DefaultConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.JobHistory;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.job.CommonConnectorJobModule;
import com.ixsadex.fusion.service.connectors.job.ServerConnectorJob;
import com.ixsadex.fusion.service.connectors.job.emitter.SampleDocumentEmitter;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.helper.IndexParams;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

/**
 * Builds sampling jobs that index in echo/simulate mode with an in-memory cache and a sample document emitter.
 */
public class GrpcConnectorSampleJobFactory implements ConnectorJobFactory {
  /**
   * These fields are passed unchanged into CommonConnectorJobModule for every job that is built.
   */
  private final ConnectorServicesPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorIgniteNode connectorIgniteNode;
  private final ConnectorConfigService configurationService;

  @Inject
  public GrpcConnectorSampleJobFactory(ConnectorServicesPlugin plugin,
                                       ConnectorServerStreamObserverRegistry pluginListeners,
                                       FusionClient fusionClient,
                                       CuratorFramework curatorFramework,
                                       ConnectorIgniteNode connectorIgniteNode,
                                       ConnectorConfigService configurationService) {
    this.plugin = plugin;
    this.pluginListeners = pluginListeners;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.connectorIgniteNode = connectorIgniteNode;
    this.configurationService = configurationService;
  }

  @Override
  @SuppressWarnings("all")
  public ConnectorJob build(ConnectorConfig<?> connectorConfig) {
    // The config's data must hold "limit" as an Integer, or this cast throws. Removing the key
    // changes the caller's config, so the job module never sees it.
    int limit = (int) connectorConfig._data().remove("limit");

    // The anonymous module captures connectorConfig and limit, which makes its bindings specific
    // to this one job.
    Module module = new AbstractModule() {
      @Override
      protected void configure() {
        install(new CommonConnectorJobModule(
            pluginListeners,
            plugin.getApiServiceProcessors(),
            fusionClient,
            curatorFramework,
            connectorIgniteNode,
            connectorConfig,
            configurationService));

        // The validator checks this job's config against the config service.
        bind(ConfigurationValidator.class).toInstance(new ServerConnectorJob.ConfigValidator(connectorConfig, configurationService));
        bind(ConnectorJob.class).to(DefaultConnectorJob.class).asEagerSingleton();
        // With echo and simulate set, indexing returns what it would index rather than writing it.
        bind(IndexParams.class).toInstance(IndexParams.builder().withEcho(true).withSimulate(true).build());

        // A limit of 10, for example, gives the parser a ParserParams limit of 10.
        bind(FusionParsersClient.ParserParams.class).toInstance(FusionParsersClient.ParserParams.builder().withLimit(limit).build());

        // The eager singleton is created along with the injector, and its in-memory cache
        // configuration applies only to this job's injector.
        bind(IgniteCacheConfigFactory.class).to(InMemoryCacheConfigFactory.class).asEagerSingleton();

        // An empty history means each sampling job starts without earlier run data.
        bind(JobHistory.class).toInstance(JobHistory.empty());

        // A TypeLiteral is needed to bind the wildcard generic OutputEmitter type to
        // SampleDocumentEmitter.
        bind(new TypeLiteral<OutputEmitter<?>>() {
        }).to(SampleDocumentEmitter.class).asEagerSingleton();
      }
    };

    // A fresh injector on each call keeps eager singletons, such as the job and the emitter, from
    // being shared between sampling jobs.
    Injector injector = Guice.createInjector(module);
    return injector.getInstance(ConnectorJob.class);
  }
}
