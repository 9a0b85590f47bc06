/*
 * Builds the Guice and Jersey setup for the connectors service on top of the base context
 * listener. createFusionSystem passes the configuration and module list to a
 * ConnectorsFusionFactory. That factory's injector-builder hook scans the classpath for @Path and
 * @Provider classes, keeps only those that pass isValidResource, and registers them in a Jersey
 * ResourceConfig. It then adds a JerseyModule to the modules and hands the same filtering scanner
 * to the base builder. The single metricsModule field is installed by the module from modules(),
 * and its registry is also given to the factory, so both use one metrics module.
 */
package com.ixsadex.connectors.service;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.archiving.internal.ArchivingModule;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCallBuilder;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.AbstractClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorDependencyComponent;
import com.ixsadex.apollo.component.CuratorModule;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.component.FusionClientProvider;
import com.ixsadex.apollo.component.IgniteModule;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.component.JettyAvailableWatcher;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.component.MetricLoggingComponent;
import com.ixsadex.apollo.component.MetricSchedulesRegistrar;
import com.ixsadex.apollo.component.ObjectMapperProvider;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.component.SolrDocumentValidator;
import com.ixsadex.apollo.component.SolrMetricLoggingComponent;
import com.ixsadex.apollo.component.SystemLogCollectionRegistrar;
import com.ixsadex.apollo.component.SystemMonitorCollectionRegistrar;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.jobs.SystemLogCleanupTaskRegistrar;
import com.ixsadex.apollo.jobs.SystemMonitorCleanupTaskRegistrar;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.orchestrator.OrchestratorModule;
import com.ixsadex.apollo.pipeline.parse.internal.ParserGuiceModule;
import com.ixsadex.apollo.resources.AppResource;
import com.ixsadex.apollo.resources.ConfigurationResource;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.ApolloGuiceContextListener;
import com.ixsadex.apollo.service.ConfigurationModule;
import com.ixsadex.apollo.service.DefaultFusionFactory;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.FusionFactory;
import com.ixsadex.apollo.service.HistoryModule;
import com.ixsadex.apollo.service.JerseyModule;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.collection.features.provider.SearchLogsFeatureSpecProvider;
import com.ixsadex.apollo.service.collection.features.provider.SignalCollectionFeatureSpecProvider;
import com.ixsadex.apollo.service.metrics.CodaHaleMetricsModule;
import com.ixsadex.apollo.startup.ResourceClientDependencyHelper;
import com.ixsadex.apollo.startup.WelcomeMessagePrinter;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.ixsadex.apollo.usage.LeaderComponent;
import com.ixsadex.apollo.usage.ServerInfo;
import com.ixsadex.apollo.usage.source.AggregatingMetricsSource;
import com.ixsadex.apollo.usage.source.ClusterMetricsSource;
import com.ixsadex.apollo.usage.source.ConnectorsMetricsSource;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.ixsadex.apollo.usage.source.RegistrationDataMetricsSource;
import com.ixsadex.apollo.usage.source.SolrMetricsSource;
import com.ixsadex.apollo.usage.source.codahale.CodahaleMetricsRegistrySource;
import com.ixsadex.connectors.modules.ConnectorsModule;
import com.netflix.governator.guice.LifecycleInjectorBuilder;

import java.lang.annotation.Annotation;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.commons.configuration.AbstractConfiguration;
import org.glassfish.jersey.server.ResourceConfig;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorServiceGuiceContextListener extends ApolloGuiceContextListener {

  private static Set<String> EXCLUDED_JAXRS_CLASSES =
      Sets.newHashSet(AppResource.class.getCanonicalName(), ConfigurationResource.class.getCanonicalName());

  private static final Logger logger = LoggerFactory.getLogger(ConnectorServiceGuiceContextListener.class);
  private static Predicate<Class<?>> isValidResource =
      klass -> {
        boolean result = !EXCLUDED_JAXRS_CLASSES.contains(klass.getCanonicalName())
            && !klass.isInterface() && !java.lang.reflect.Modifier.isAbstract(klass.getModifiers());
        logger.info("Scanner is _{}_ jax-rs related class {}", result ? "including" : "excluding", klass);
        return result;
      };

  /**
   * One instance per listener: configure installs it, and createFusionSystem reads its registry.
   */
  private final CodaHaleMetricsModule metricsModule = new CodaHaleMetricsModule();

  /**
   * Not a static class, because the JerseyModule supplier it builds reads the enclosing listener's
   * injector field.
   */
  public class ConnectorsFusionFactory extends DefaultFusionFactory {

    private final ServletContext servletContext;
    private final MetricRegistry metricRegistry;

    public ConnectorsFusionFactory(final ServletContext servletContext, final MetricRegistry metricRegistry) {
      this.servletContext = servletContext;
      this.metricRegistry = metricRegistry;
    }

    @Override
    protected Set<Class<? extends Annotation>> getGovernatorAnnotationsToScan() {
      // No annotation types are offered to Governator through this hook; resource discovery goes
      // through the filtering scanner instead.
      return Collections.emptySet();
    }

    @Override protected LifecycleInjectorBuilder getLifecyleInjectorBuilder(AbstractConfiguration configuration,
        List<Module> modules, ClassLoader classLoader, ClasspathScanner scanner) {
      ResourceConfig resourceConfig = new ResourceConfig();
      resourceConfig.packages("com.ixsadex.connectors.resources", "com.ixsadex.apollo.rest");

      // Jersey resources and providers are picked up by these two annotations; classes with
      // neither are not registered here.
      @SuppressWarnings("unchecked") List<Class<? extends Annotation>> annos = ImmutableList.<Class<? extends Annotation>>builder().add(Path.class).add(Provider.class).build();

      // Wraps the supplied scanner so that both lookup methods pass their results through
      // isValidResource. Results are collected into new sets, so the wrapped scanner's ordering is
      // not kept.
      ClasspathScanner filteringScanner = new ClasspathScanner() {
        @Override
        public Set<Class<?>> getClassesWithAnnotation(Collection<Class<? extends Annotation>> annotations) {
          return scanner.getClassesWithAnnotation(annotations).stream().filter(isValidResource).collect(Collectors.toSet());
        }

        @Override
        public <T> Set<Class<? extends T>> getImplementingClassesWithAnnotation(Class<T> iface, Collection<Class<? extends Annotation>> annotations) {
          return scanner.getImplementingClassesWithAnnotation(iface, annotations).stream().filter(isValidResource).collect(Collectors.toSet());
        }
      };

      // Each filtered class is registered exactly once, because the scan returns a Set.
      filteringScanner.getClassesWithAnnotation(annos).forEach(resourceConfig::register);

      // The lambda reads injector each time JerseyModule calls it, not now, so it sees whatever
      // the field holds at that later moment.
      modules.add(new JerseyModule(resourceConfig, servletContext.getContextPath(), metricRegistry, () -> injector));

      // Passing filteringScanner instead of scanner makes the base builder's own scans drop the
      // excluded classes too. ignoringAllAutoBindClasses then switches off Governator auto-binding
      // on the returned builder.
      return super.getLifecyleInjectorBuilder(configuration, modules, classLoader, filteringScanner).ignoringAllAutoBindClasses();
    }
  }

  @Override
  protected FusionFactory.FusionSystem createFusionSystem(AbstractConfiguration configuration, List<Module> mods) {
    // Builds a new factory on each call, using the current servletContext and the registry of the
    // shared metricsModule.
    return new ConnectorsFusionFactory(servletContext, metricsModule.getRegistry()).createSystem(configuration, mods);  }

  @Override
  protected List<Module> modules() {
    // Returns a mutable ArrayList holding the core binding module followed by ConnectorsModule.
    return Lists.<Module>newArrayList(
        new AbstractModule() {

          // Blocks on the client's future. Any checked or unchecked failure, including
          // interruption, is rethrown wrapped in a RuntimeException, which Guice reports as a
          // provisioning error for the caller.
          @NotNull private <T extends AbstractClientResource> T getResource(ClientComponent clientComponent, Class<T> resourceClass) {
            try {
              return clientComponent.getResourceClient(resourceClass).get();
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }

          // Has no scope annotation, so Guice calls it for every injection of BlobClientResource,
          // and each call performs a fresh client lookup.
          @Provides @Inject
          public BlobClientResource getBlobClientResource(ClientComponent clientComponent) {
            return getResource(clientComponent, BlobClientResource.class);
          }

          @Override
          protected void configure() {

            // Installed here so the registry handed to ConnectorsFusionFactory belongs to a module
            // that is part of this injector.
            install(metricsModule);

            bind(JettyAvailableWatcher.class).in(Singleton.class);
            bind(CallFactory.class).in(Singleton.class);

            // Consumers inject Set<CallBuilder> and receive all three builders, each a singleton.
            Multibinder<CallBuilder> uriBinder = Multibinder.newSetBinder(binder(), CallBuilder.class);
            uriBinder.addBinding().to(HttpCallBuilder.class).in(Singleton.class);
            uriBinder.addBinding().to(ServiceCallBuilder.class).in(Singleton.class);
            uriBinder.addBinding().to(SolrCallBuilder.class).in(Singleton.class);

            // Unscoped, so every injection of ServiceInstanceFactory gets a new
            // DefaultServiceInstanceFactory.
            bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
            bind(ServiceProviderCacheComponent.class).in(Singleton.class);
            bind(DefaultServiceInstanceFactory.class);

            // Together with the next line, ClientFactory and ClientComponent both resolve to the
            // same single ClientComponent instance.
            bind(ClientFactory.class).to(ClientComponent.class).in(Singleton.class);
            bind(ClientComponent.class).in(Singleton.class);
            bind(FusionClient.class).toProvider(FusionClientProvider.class).in(Singleton.class);

            bind(SolrDocumentValidator.class).in(Singleton.class);

            bind(CollectionComponent.class).in(Singleton.class);

            bind(SearchClusterComponent.class).in(Singleton.class);

            // This and the next three pairs follow one pattern: the interface is served by a
            // singleton provider class, and the provider class is bound as a singleton too. The
            // provider is therefore built once and its result cached once.
            bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class).in(Singleton.class);
            bind(DefaultStringEncryptorProvider.class).in(Singleton.class);

            bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class).in(Singleton.class);
            bind(DefaultStringDecryptorProvider.class).in(Singleton.class);

            bind(KeyRing.class).toProvider(KeyRingProvider.class).in(Singleton.class);
            bind(KeyRingProvider.class).in(Singleton.class);

            bind(KeyStore.class).toProvider(KeyStoreProvider.class).in(Singleton.class);
            bind(KeyStoreProvider.class).in(Singleton.class);

            Multibinder<LocalMetricsSource> localMetricsBinder = Multibinder.newSetBinder(binder(), LocalMetricsSource.class);
            // A single source is listed now; adding a class to Stream.of adds it to the injected
            // Set<LocalMetricsSource> as an eager singleton.
            Stream.of(CodahaleMetricsRegistrySource.class)
                .forEach(k -> localMetricsBinder.addBinding().to(k).asEagerSingleton());

            Multibinder<ClusterMetricsSource> clusterMetricsBinder = Multibinder.newSetBinder(binder(), ClusterMetricsSource.class);
            // Each of the four sources joins Set<ClusterMetricsSource> and is created when the
            // injector is built.
            Stream.of(AggregatingMetricsSource.class, ConnectorsMetricsSource.class, RegistrationDataMetricsSource.class, SolrMetricsSource.class)
                .forEach(k -> clusterMetricsBinder.addBinding().to(k).asEagerSingleton());

            bind(ServerInfo.class).in(Singleton.class);

            // Eager singletons from here on are constructed during injector creation, so their
            // constructor side effects run at startup even if nothing injects them.
            bind(WelcomeMessagePrinter.class).asEagerSingleton();
            bind(ResourceClientDependencyHelper.class).asEagerSingleton();

            bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();

            bind(LicenseComponent.class).asEagerSingleton();

            bind(CuratorServiceRegistryComponent.class).asEagerSingleton();

            bind(LeaderComponent.class).asEagerSingleton();

            bind(SystemMonitorCleanupTaskRegistrar.class).asEagerSingleton();
            bind(SystemLogCleanupTaskRegistrar.class).asEagerSingleton();

            bind(SignalCollectionFeatureSpecProvider.class).asEagerSingleton();

            bind(SolrMetricLoggingComponent.class).asEagerSingleton();
            bind(MetricLoggingComponent.class).asEagerSingleton();
            bind(MetricSchedulesRegistrar.class).asEagerSingleton();

            bind(BlobCollectionRegistrar.class).asEagerSingleton();
            bind(SystemMonitorCollectionRegistrar.class).asEagerSingleton();
            bind(SystemLogCollectionRegistrar.class).asEagerSingleton();

            bind(SearchLogsFeatureSpecProvider.class).asEagerSingleton();

            // A TypeLiteral is needed to bind the generic ItemReadWriteStore<ObjectGroup>. A
            // single provider instance with the "/groups" argument is shared by the singleton
            // binding.
            bind(new TypeLiteral<ItemReadWriteStore<ObjectGroup>>() {}).toProvider(new ItemReadWriteStoreProvider<>(ObjectGroup.class, "/groups")).in(Singleton.class);

            bind(SearchClusterStore.class).in(Singleton.class);
            bind(SearchClusterStore.Cache.class).in(Singleton.class);
            bind(FeatureStore.class).in(Singleton.class);

            bind(ObjectMapper.class).toProvider(ObjectMapperProvider.class).in(Singleton.class);
            bind(ObjectMapperProvider.class).in(Singleton.class);

            // lockers

            bind(ZooKeeperConfigurationComponent.class).in(Singleton.class);
            bind(CuratorDependencyComponent.class).in(Singleton.class);
            bind(ScheduledRunnableComponent.class).in(Singleton.class);

            // Callers depend on the interfaces, and one default implementation of each serves all
            // of them.
            bind(ExecutorComponent.class).to(DefaultExecutorComponent.class).in(Singleton.class);
            bind(InterProcessLockFactory.class).to(DefaultInterProcessLockFactory.class).in(Singleton.class);

            // Guice fails at injector creation if any installed module binds a key already bound
            // above, so a new binding must appear in only one place.
            install(new OrchestratorModule());
            install(new CuratorModule());
            install(new ConfigurationModule());
            install(new IgniteModule());
            install(new HistoryModule());
            install(new ArchivingModule());
            install(new LinkModule());

            install(new ParserGuiceModule());

            // Eager, so the service is built at startup, and its constructor dependencies must be
            // bound above or in the installed modules.
            bind(ConnectorsService.class).asEagerSingleton();
          }
        },

        new ConnectorsModule());
  }
}
