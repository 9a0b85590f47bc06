/*
 * Wires the connector services into the gRPC plugin host. One event bus and one stream-observer
 * registry are created per plugin instance. They are handed, together with a shared set of Guice
 * modules, to every service factory and service-definition factory this plugin returns. The
 * modules bind that same bus and registry as instances, so objects built from them share state
 * with the factories. Processor extensions registered for this plugin are exposed as a map keyed
 * by extension name.
 */
package com.ixsadex.fusion.service.connectors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.fusion.connector.plugin.ext.DefaultEventBus;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.service.CuratorBasedFusionClientProvider;
import com.ixsadex.fusion.service.connectors.api.config.ConfigModule;
import com.ixsadex.fusion.service.connectors.api.controller.ConnectorApiServiceFactory;
import com.ixsadex.fusion.service.connectors.content.factory.ContentApiServiceFactory;
import com.ixsadex.fusion.service.connectors.job.factory.JobsApiServiceFactory;
import com.ixsadex.fusion.service.connectors.module.CryptoModule;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorPluginServiceFactory;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ProcessorExtension;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.pf4j.PluginWrapper;

public class ConnectorServicesPlugin extends GrpcPluginModule  {

  /**
   * Initialized before the constructor body runs, so it exists when the registry below is built
   * around it.
   */
  private final EventBus eventBus = new DefaultEventBus();

  private final ConnectorServerStreamObserverRegistry pluginStreamRegistry;
  private final Set<Module> modules;

  @Inject
  public ConnectorServicesPlugin(PluginWrapper wrapper) {
    super(wrapper);
    this.pluginStreamRegistry = new ConnectorServerStreamObserverRegistry(eventBus);
    // The anonymous module binds the registry and bus with toInstance, so injected consumers
    // receive these exact objects rather than new ones. The FusionClient provider is an eager
    // singleton, built when the injector is created.
    this.modules = Sets.newHashSet(new ConfigModule(), new CryptoModule(), new AbstractModule() {

      // A single ServiceCache per injector, reading service entries under the /services path of
      // the injected Curator client.
      @Provides
      @Singleton
      private ServiceCache getServiceCache(CuratorFramework curator) {
        return new ServiceCache(curator, "/services");
      }

      @Override
      protected void configure() {
        bind(FusionClient.class).toProvider(CuratorBasedFusionClientProvider.class).asEagerSingleton();
        bind(ConnectorServerStreamObserverRegistry.class).toInstance(pluginStreamRegistry);
        bind(EventBus.class).toInstance(eventBus);
      }
    });
  }

  @Override
  public Collection<? extends ServiceFactory> loadServiceFactories() {
    return Lists.newArrayList(
        new JobsApiServiceFactory(this, pluginStreamRegistry, modules),
        new ContentApiServiceFactory(this, pluginStreamRegistry, modules));
  }

  @Override
  public Collection<? extends ServiceDefinitionFactory> loadServiceDefinitionFactories() {
    return Lists.newArrayList(
        new ConnectorPluginServiceFactory(this, pluginStreamRegistry, modules),
        new ConnectorApiServiceFactory(this, pluginStreamRegistry, modules)
    );
  }

  @Override
  public Map<String, ProcessorExtension> getApiServiceProcessors() {
    // Collectors.toMap throws IllegalStateException if two extensions report the same name, so
    // names must be unique within this plugin.
    return getWrapper().getPluginManager()
        .getExtensions(ProcessorExtension.class, getName()).stream()
        .collect(Collectors.toMap(ProcessorExtension::getName, Function.identity()));
  }
}
