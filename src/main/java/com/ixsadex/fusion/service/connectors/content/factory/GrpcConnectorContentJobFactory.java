/*
 * Each call to build creates a new Guice injector and returns its ServerConnectorJob. The injector
 * installs the common connector job module with the factory's own injected dependencies and the
 * given config. It adds fixed index parameters, an empty job history and an emitter of pipeline
 * results. Parser parameters are read at build time from the shared ThreadLocal, so they come from
 * whichever thread calls build.
 */
package com.ixsadex.fusion.service.connectors.content.factory;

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
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.content.ConnectorPipelineResultEmitter;
import com.ixsadex.fusion.service.connectors.job.CommonConnectorJobModule;
import com.ixsadex.fusion.service.connectors.job.ServerConnectorJob;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.helper.IndexParams;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

/**
 * Builds the jobs that show a config's pipeline results: the documents go through the pipeline's
 * debug endpoint in simulate mode (nothing is indexed), and their results are posted on the job's
 * event bus. The parser limit is the one the caller set on this thread.
 */
public class GrpcConnectorContentJobFactory implements ConnectorJobFactory {

  private final ConnectorServicesPlugin plugin;
  private final ConnectorServerStreamObserverRegistry pluginListeners;
  private final FusionClient fusionClient;
  private final CuratorFramework curatorFramework;
  private final ConnectorConfigService configurationService;
  private final StringEncryptor stringEncryptor;
  private final StringDecryptor stringDecryptor;
  /**
   * This ThreadLocal is shared with the code that sets parser parameters. Only a value set on the
   * thread that calls build is seen.
   */
  private final ThreadLocal<FusionParsersClient.ParserParams> parserParams;

  @Inject
  public GrpcConnectorContentJobFactory(ConnectorServicesPlugin plugin,
                                        ConnectorServerStreamObserverRegistry pluginListeners,
                                        FusionClient fusionClient,
                                        CuratorFramework curatorFramework,
                                        ConnectorConfigService configurationService,
                                        StringEncryptor stringEncryptor,
                                        StringDecryptor stringDecryptor,
                                        ThreadLocal<FusionParsersClient.ParserParams> parserParams) {
    this.plugin = plugin;
    this.pluginListeners = pluginListeners;
    this.fusionClient = fusionClient;
    this.curatorFramework = curatorFramework;
    this.configurationService = configurationService;
    this.stringEncryptor = stringEncryptor;
    this.stringDecryptor = stringDecryptor;
    this.parserParams = parserParams;
  }

  @Override
  public ConnectorJob build(ConnectorConfig<?> connectorConfig) {
    // If nothing is set on this thread, a builder with no settings supplies the parameters, so
    // every job gets a non-null ParserParams.
    FusionParsersClient.ParserParams params = parserParams.get() != null
        ? parserParams.get() : FusionParsersClient.ParserParams.builder().build();
    // A separate injector per call gives each job its own singletons, including its emitter, with
    // no state carried between jobs.
    return Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // The plugin's API service processors are read at each build, so a job gets the processors
        // present at that moment.
        install(new CommonConnectorJobModule(pluginListeners, plugin.getApiServiceProcessors(), fusionClient,
            curatorFramework, connectorConfig, configurationService, stringEncryptor, stringDecryptor));
        // Eager singletons are created while the injector is built. The job and its emitter
        // therefore exist before getInstance returns, and getInstance hands back that same job.
        bind(ConnectorJob.class).to(ServerConnectorJob.class).asEagerSingleton();
        // These index parameters are fixed for every job this factory builds; neither the config
        // nor the request changes them.
        bind(IndexParams.class).toInstance(IndexParams.builder().withEcho(true).withSimulate(true).build());
        bind(FusionParsersClient.ParserParams.class).toInstance(params);
        bind(JobHistory.class).toInstance(JobHistory.empty());
        // One emitter per job injector is bound as the job's output, so each job's results go to
        // its own ConnectorPipelineResultEmitter.
        bind(OutputEmitter.class).to(ConnectorPipelineResultEmitter.class).asEagerSingleton();
      }
    }).getInstance(ConnectorJob.class);
  }
}
