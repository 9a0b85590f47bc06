/*
 * Builds a sampling job. The required limit is taken from the config data and passed to the parser
 * as ParserParams, and a fresh Guice injector wires DefaultConnectorJob with an in-memory cache
 * config factory and SampleParserEmitter as output. Unlike the two other factories, this module
 * binds no IndexParams. The injected shared services are passed to the per-job module, and each
 * build call gets its own eager singletons.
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
import com.ixsadex.fusion.service.connector.controller.emitter.SampleParserEmitter;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

public class GrpcConnectorSamplingJobFactory implements ConnectorJobFactory {

  private final ControllerPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorIgniteNode connectorIgniteNode;
  private final JobHistoryClient jobHistoryClient;
  private final IgniteCacheConfigFactory igniteCacheConfigFactory;

  @Inject
  public GrpcConnectorSamplingJobFactory(ControllerPlugin plugin, ConnectorServerStreamObserverRegistry pluginListeners, FusionClient fusionClient, CuratorFramework curatorFramework, ConnectorIgniteNode connectorIgniteNode, JobHistoryClient jobHistoryClient, IgniteCacheConfigFactory igniteCacheConfigFactory) {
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

    // The same precondition as in the debug factory applies: "limit" must be an Integer in the map
    // from _data(). A null value fails unboxing with NullPointerException, another type fails with
    // ClassCastException, and remove also deletes the entry from that map.
    final int limit = (int) connectorConfig._data().remove("limit");

    final Module module = new AbstractModule() {
      @Override
      protected void configure() {
        install(new CommonConnectorJobModule(pluginListeners, plugin.getProcessors(), fusionClient, curatorFramework, connectorIgniteNode, connectorConfig));
        bind(ConnectorJob.class).to(DefaultConnectorJob.class).asEagerSingleton();
        // The extracted value is used only here, so a config carrying a limit of 10 yields
        // ParserParams built withLimit(10).
        bind(FusionParsersClient.ParserParams.class).toInstance(FusionParsersClient.ParserParams.builder().withLimit(limit).build());
        bind(IgniteCacheConfigFactory.class).to(InMemoryCacheConfigFactory.class).asEagerSingleton();
        // SampleParserEmitter receives this job's output instead of the IndexPipelineEmitter that
        // the ordinary factory binds.
        bind(new TypeLiteral<OutputEmitter<?>>() {}).to(SampleParserEmitter.class).asEagerSingleton();
        bind(JobHistoryClient.class).toInstance(jobHistoryClient);
      }
    };

    // The thread context is set before createInjector so that eager singletons constructed during
    // that call run with the config's type and id already present.
    ThreadContextManager.addThreadContextValues(connectorConfig.getType(), connectorConfig.getId());

    // Each call creates a separate injector, so two sampling jobs never share the singletons bound
    // in this module.
    final Injector injector = Guice.createInjector(module);
    return injector.getInstance(ConnectorJob.class);
  }
}
