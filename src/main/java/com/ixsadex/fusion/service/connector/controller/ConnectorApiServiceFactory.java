/*
 * Builds the gRPC connector API service for a plugin. createService assembles a Guice module
 * binding the service context, plugin, Curator client, configuration store, encryption providers,
 * endpoints, job factories and a shared job map, then creates an injector from it. It then starts
 * the Ignite node from that injector and activates the cluster, and only afterwards obtains
 * GrpcConnectorApiService. Startup failures surface as RuntimeException.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.security.BaseKeyRingProvider;
import com.ixsadex.apollo.security.BaseKeyStoreProvider;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.SolrCacheConfigFactory;
import com.ixsadex.fusion.connector.plugin.api.DefaultEventBus;
import com.ixsadex.fusion.connector.plugin.api.EventBus;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.CuratorBasedFusionClientProvider;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.SchemaRegistry;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationServiceImpl;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationServiceStore;
import com.ixsadex.fusion.service.connector.configuration.ZKConfigurationStore;
import com.ixsadex.fusion.service.connector.controller.endpoints.ConfigEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.ConnectEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.CrawlDBEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.DeleteContentEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.DirectoryItemsEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.HistoryEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.JobEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SamplingDebugEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SamplingEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SecurityFilterEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SuggesterEndpoint;
import com.ixsadex.fusion.service.connector.history.ConnectorJobHistoryClient;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.connector.links.DefaultLinksService;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import io.grpc.BindableService;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.ignite.Ignite;

public class ConnectorApiServiceFactory implements ServiceFactory {

  private final ControllerPlugin plugin;
  /**
   * Holds the extra modules given to the constructor; each createService call also appends its
   * context module here.
   */
  private final List<Module> modules;

  @Inject
  ConnectorApiServiceFactory(final ControllerPlugin plugin, Module... extraModules) {
    this.plugin = plugin;
    // Copied into an ArrayList because the list returned by Arrays.asList cannot grow, and
    // createService adds to it.
    this.modules = new ArrayList<>(Arrays.asList(extraModules));
  }

  public BindableService createService(final ServiceContext context) {
    // Node properties are read using the class loader that loaded this factory.
    final ConnectorIgniteNode.ConnectorIgniteNodeProperties igniteNodeProperties = new ConnectorIgniteNode.DefaultConnectorIgniteNodeProperties(getClass().getClassLoader());
    final Module contextModule = new AbstractModule() {

      // One ServiceCache per injector, rooted at the "/services" path of the Curator client bound
      // below.
      @Provides
      @Singleton
      private ServiceCache getServiceCache(final CuratorFramework curator) {
        return new ServiceCache(curator, "/services");
      }

      protected void configure() {
        bind(EventBus.class).to(DefaultEventBus.class).asEagerSingleton();
        bind(ConnectorIgniteNode.ConnectorIgniteNodeProperties.class).toInstance(igniteNodeProperties);
        // Eager singleton, so the node is built during injector creation, and the same instance is
        // returned at getInstance below.
        bind(ConnectorIgniteNode.class).asEagerSingleton();
        bind(ConnectorDataStoreFactory.class).to(IgniteDataStoreFactory.class).asEagerSingleton();
        bind(IgniteCacheConfigFactory.class).to(SolrCacheConfigFactory.class).asEagerSingleton();
        bind(ServiceContext.class).toInstance(context);
        // Unbounded cached pool: it creates threads on demand and reuses idle ones.
        bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
        bind(ControllerPlugin.class).toInstance(plugin);
        // The unqualified binding serves regular jobs. The two bindings after it are selected by
        // @Named("sampling") and @Named("samplingDebug").
        bind(ConnectorJobFactory.class).to(GrpcConnectorJobFactory.class);
        bind(ConnectorJobFactory.class).annotatedWith(Names.named("sampling")).to(GrpcConnectorSamplingJobFactory.class);
        bind(ConnectorJobFactory.class).annotatedWith(Names.named("samplingDebug")).to(GrpcConnectorSamplingDebugJobFactory.class);
        bind(ConnectorServerStreamObserverRegistry.class).asEagerSingleton();
        // Taken from the service context at configure time, so the context must already hold its
        // Curator client when the injector is created.
        bind(CuratorFramework.class).toInstance(context.getCuratorFramework());
        bind(ConnectorConfigurationService.class).to(ConnectorConfigurationServiceImpl.class);
        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
        bind(KeyRing.class).toProvider(BaseKeyRingProvider.class);
        bind(KeyStore.class).toProvider(BaseKeyStoreProvider.class);
        bind(ConnectorConfigurationServiceStore.class).to(ZKConfigurationStore.class);
        bind(SchemaRegistry.class).to(GrpcPluginSchemaRegistry.class).asEagerSingleton();
        bind(ConfigEndpoints.class).asEagerSingleton();
        bind(HistoryEndpoints.class).asEagerSingleton();
        bind(JobEndpoints.class).asEagerSingleton();
        bind(SuggesterEndpoint.class).asEagerSingleton();
        bind(DirectoryItemsEndpoint.class).asEagerSingleton();
        bind(SecurityFilterEndpoints.class).asEagerSingleton();
        bind(CrawlDBEndpoints.class).asEagerSingleton();
        bind(ConnectEndpoint.class).asEagerSingleton();
        bind(DeleteContentEndpoint.class).asEagerSingleton();
        bind(SamplingEndpoints.class).asEagerSingleton();
        bind(SamplingDebugEndpoints.class).asEagerSingleton();
        bind(JobHistoryClient.class).to(ConnectorJobHistoryClient.class).asEagerSingleton();
        bind(FusionClient.class).toProvider(CuratorBasedFusionClientProvider.class).asEagerSingleton();
        // Every injection of @Named("jobs") ConcurrentMap<String, ConnectorJob> receives this one
        // map instance.
        bind(new TypeLiteral<ConcurrentMap<String, ConnectorJob>>() {
        }).annotatedWith(Names.named("jobs")).toInstance(Maps.newConcurrentMap());
        bind(LinkManager.class).to(DefaultLinksService.class).asEagerSingleton();
      }
    };

    modules.add(contextModule);
    // Eager singletons, including the endpoints, schema registry and Ignite node, are constructed
    // here, so their constructor failures surface from this call.
    final Injector injector = Guice.createInjector(contextModule);
    final ConnectorIgniteNode connectorIgniteNode = injector.getInstance(ConnectorIgniteNode.class);
    try {
      // The cluster is started and activated before the service is fetched, so the service and its
      // dependencies see an active Ignite.
      Ignite ignite = connectorIgniteNode.start();
      ignite.active(true);
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers up the stack can still observe the
      // interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
    return injector.getInstance(GrpcConnectorApiService.class);
  }

  /**
   * Fixed gRPC service name reported for the service this factory creates.
   */
  public String getServiceName() {
    return "ixsadex.connector.ConnectorApiService";
  }
}
