/*
 * Builds one connector job per config by creating a fresh Guice injector and asking it for
 * ConnectorJob, which resolves to ServerConnectorJob. The shared services given to the factory at
 * construction are passed into the per-job module, so every job reuses the same instances.
 * Everything bound inside the module as an eager singleton is new for each build call. The job's
 * output goes through IndexPipelineEmitter.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.plugin.api.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.logging.ThreadContextManager;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.controller.emitter.IndexPipelineEmitter;
import com.ixsadex.fusion.service.connector.controller.endpoints.ServerConnectorJob;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.helper.IndexParams;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

public class GrpcConnectorJobFactory implements ConnectorJobFactory {

  /**
   * These fields are set once and only read in build, so the same instances reach every job this
   * factory creates.
   */
  private final ControllerPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorIgniteNode connectorIgniteNode;
  private final JobHistoryClient jobHistoryClient;
  private final IgniteCacheConfigFactory igniteCacheConfigFactory;

  @Inject
  public GrpcConnectorJobFactory(ControllerPlugin plugin, ConnectorServerStreamObserverRegistry pluginListeners, FusionClient fusionClient, CuratorFramework curatorFramework, ConnectorIgniteNode connectorIgniteNode, JobHistoryClient jobHistoryClient, IgniteCacheConfigFactory igniteCacheConfigFactory) {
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

    final Module module = new AbstractModule() {
      @Override
      protected void configure() {
        install(new CommonConnectorJobModule(pluginListeners, plugin.getProcessors(), fusionClient, curatorFramework, connectorIgniteNode, connectorConfig));
        bind(ConnectorJob.class).to(ServerConnectorJob.class).asEagerSingleton();
        // Parsing is skipped exactly when the config has no parser id: a config whose
        // getParserId() returns null gets withSkipParsing(true), and one that names a parser gets
        // false. Buffering for Solr and stats are always on.
        bind(IndexParams.class).toInstance(IndexParams.builder().withBufferDocsForSolr(true).withStats(true).withSkipParsing(connectorConfig.getParserId() == null).build());
        bind(IgniteCacheConfigFactory.class).toInstance(igniteCacheConfigFactory);
        bind(new TypeLiteral<OutputEmitter<?>>() {}).to(IndexPipelineEmitter.class).asEagerSingleton();
        bind(JobHistoryClient.class).toInstance(jobHistoryClient);
      }
    };

    // This runs before createInjector because eager singletons, the job among them, are
    // constructed inside that call on the current thread. The config's type and id are therefore
    // already in the thread context while they are built.
    ThreadContextManager.addThreadContextValues(connectorConfig.getType(), connectorConfig.getId());

    // A new injector for each call keeps one job's singletons apart from another's.
    final Injector injector = Guice.createInjector(module);
    return injector.getInstance(ConnectorJob.class);
  }
}
