/*
 * Turns a ConnectorConfig into a ConnectorJob by building a new standalone Guice injector for each
 * call. The services held in the fields come from the outer injector and are handed to
 * CommonConnectorJobModule, so every job built by one factory shares the same plugin registry,
 * client, Curator, config service and crypto objects. The job itself, its index parameters, its
 * history and its emitter are bound fresh in each job's injector.
 */
package com.ixsadex.fusion.service.connectors.job.factory;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.job.JobHistory;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.job.CommonConnectorJobModule;
import com.ixsadex.fusion.service.connectors.job.ServerConnectorJob;
import com.ixsadex.fusion.service.connectors.job.emitter.IndexPipelineEmitter;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.helper.IndexParams;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

/**
 * Builds the crawl jobs of connector configs: each job gets its own injector, in which the plugin
 * connected for the config's type fetches, and the documents go to the config's index pipeline.
 */
public class GrpcConnectorJobFactory implements ConnectorJobFactory {

  private final ConnectorServicesPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorConfigService configurationService;
  private final StringEncryptor stringEncryptor;
  private final StringDecryptor stringDecryptor;

  /**
   * Each argument is kept only so that build can pass it to CommonConnectorJobModule.
   */
  @Inject
  public GrpcConnectorJobFactory(ConnectorServicesPlugin plugin,
                                 ConnectorServerStreamObserverRegistry pluginListeners,
                                 FusionClient fusionClient,
                                 CuratorFramework curatorFramework,
                                 ConnectorConfigService configurationService,
                                 StringEncryptor stringEncryptor,
                                 StringDecryptor stringDecryptor) {
    this.plugin = plugin;
    this.pluginListeners = pluginListeners;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.configurationService = configurationService;
    this.stringEncryptor = stringEncryptor;
    this.stringDecryptor = stringDecryptor;
  }

  @Override
  public ConnectorJob build(ConnectorConfig<?> connectorConfig) {
    // The injector has no parent, so bindings made for one job never reach another; the only
    // things it sees from outside are the instances passed in below.
    return Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // getApiServiceProcessors is called on every build, not once at construction.
        install(new CommonConnectorJobModule(pluginListeners, plugin.getApiServiceProcessors(), fusionClient,
            curatorFramework, connectorConfig, configurationService, stringEncryptor, stringDecryptor));
        // An eager singleton is constructed while the injector is created, so wiring errors in
        // ServerConnectorJob are thrown from build itself, and getInstance below returns that same
        // instance.
        bind(ConnectorJob.class).to(ServerConnectorJob.class).asEagerSingleton();
        // Parsing is skipped when the config names no parser.
        bind(IndexParams.class).toInstance(IndexParams.builder().withBufferDocsForSolr(true).withStats(true)
            .withSkipParsing(connectorConfig.parserId() == null).build());
        // Every job built here starts with an empty history, whatever earlier runs of the same
        // config did.
        bind(JobHistory.class).toInstance(JobHistory.empty());
        // Bound as a singleton, so the job and anything else in this injector that asks for
        // OutputEmitter share one IndexPipelineEmitter.
        bind(OutputEmitter.class).to(IndexPipelineEmitter.class).asEagerSingleton();
      }
    }).getInstance(ConnectorJob.class);
  }
}
