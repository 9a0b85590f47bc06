/*
 * Builds a sampling debug job for a config. It first takes the required limit out of the config
 * data, then creates a fresh Guice injector that wires DefaultConnectorJob with IndexParams set to
 * echo and simulate, a parser limit, an in-memory cache config factory and
 * SampleDebugDocumentEmitter as output. The shared services from the constructor go into the
 * per-job module, while the eager singletons are new for each call.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.InMemoryCacheConfigFactory;
import com.ixsadex.fusion.connector.plugin.api.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.api.job.DefaultConnectorJob;
import com.ixsadex.fusion.connector.plugin.logging.ThreadContextManager;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.controller.emitter.SampleDebugDocumentEmitter;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.helper.IndexParams;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

public class GrpcConnectorSamplingDebugJobFactory implements ConnectorJobFactory {

  private final ControllerPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorIgniteNode connectorIgniteNode;
  private final JobHistoryClient jobHistoryClient;
  private final IgniteCacheConfigFactory igniteCacheConfigFactory;

  @Inject
  public GrpcConnectorSamplingDebugJobFactory(
      ControllerPlugin plugin,
      ConnectorServerStreamObserverRegistry pluginListeners,
      FusionClient fusionClient,
      CuratorFramework curatorFramework,
      ConnectorIgniteNode connectorIgniteNode,
      JobHistoryClient jobHistoryClient,
      IgniteCacheConfigFactory igniteCacheConfigFactory
  ) {
    this.plugin = plugin;
    this.pluginListeners = pluginListeners;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.connectorIgniteNode = connectorIgniteNode;
    this.jobHistoryClient = jobHistoryClient;
    this.igniteCacheConfigFactory = igniteCacheConfigFactory;
  }

  @Override
  public ConnectorJob build(ConnectorConfig<?> connectorConfig) {

    // The "limit" entry must be present and must be an Integer. A missing entry makes the unboxing
    // cast throw NullPointerException, and any other type throws ClassCastException, both before
    // any module is built. remove reads the entry and also deletes it from the map that _data()
    // returns.
    final int limit = (int) connectorConfig._data().remove("limit");

    final Module module = new AbstractModule() {
      @Override
      protected void configure() {
        install(new CommonConnectorJobModule(pluginListeners, plugin.getProcessors(), fusionClient, curatorFramework, connectorIgniteNode, connectorConfig));
        bind(ConnectorJob.class).to(DefaultConnectorJob.class).asEagerSingleton();
        // Echo and simulate are set here and not in the ordinary job factory, whose IndexParams
        // buffers for Solr and keeps stats instead.
        bind(IndexParams.class).toInstance(IndexParams.builder().withEcho(true).withSimulate(true).build());
        bind(FusionParsersClient.ParserParams.class).toInstance(FusionParsersClient.ParserParams.builder().withLimit(limit).build());
        // The in-memory cache config factory is bound as its own eager singleton, so this job gets
        // a fresh instance rather than the cache configuration that jobs from the ordinary factory
        // share.
        bind(IgniteCacheConfigFactory.class).to(InMemoryCacheConfigFactory.class).asEagerSingleton();
        bind(new TypeLiteral<OutputEmitter<?>>() {}).to(SampleDebugDocumentEmitter.class).asEagerSingleton();
        bind(JobHistoryClient.class).toInstance(jobHistoryClient);
      }
    };

    // As in the other factories, the thread context values come first so that eager singletons
    // built inside createInjector see the config's type and id.
    ThreadContextManager.addThreadContextValues(connectorConfig.getType(), connectorConfig.getId());

    final Injector injector = Guice.createInjector(module);
    return injector.getInstance(ConnectorJob.class);
  }
}
