package com.ixsadex.apollo.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.apollo.com.ixsadex.apollo.sql.DataSourceProviderModule;
import com.ixsadex.apollo.audit.AuditApplicationEventListener;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.module.ConnectorsV4CuratorFrameworkModule;
import com.ixsadex.apollo.resources.ManagedSchemaResource;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.metrics.CodaHaleMetricsModule;
import com.ixsadex.apollo.startup.ResourceClientDependencyHelper;
import com.ixsadex.spark.SparkGuiceModule;
import com.ixsadex.spark.SparkMasterComponent;
import com.ixsadex.spark.SparkThriftserverComponent;
import com.ixsadex.spark.SparkWorkerComponent;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.guice.LifecycleInjectorBuilder;

import java.security.KeyStore;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.configuration.AbstractConfiguration;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Listener of the API webapp (the "api" service, apps/api): the bindings below, every
 * {@code @AutoBindSingleton} class under the base packages (services, components and the modules
 * marked for auto-loading) and {@link JerseyModule} serving the API's resources at /v1.
 */
public class ApiGuiceContextListener extends ApolloGuiceContextListener {

  /**
   * Auto-bound classes that bind what another auto-bound class binds already: the misplaced copy of
   * the blob store's DataSourceProviderModule, the Curator framework module that
   * ConnectorsV4ServiceModule extends and the older SparkGuiceModule (SparkModule binds its job
   * factory); the older copies of the quickstart blobs registrar (blob.QuickstartBlobsRegistrar
   * uploads them once the blob store is up) and of the audit log clean-up schedule
   * (jobs.AuditLogCleanupTaskRegistrar has its task id); and the Spark master, worker and SQL
   * engine, which run as their own services.
   */
  private static final List<Class<?>> IGNORED_AUTO_BIND_CLASSES =
      ImmutableList.<Class<?>>of(DataSourceProviderModule.class, ConnectorsV4CuratorFrameworkModule.class,
          SparkGuiceModule.class, SparkMasterComponent.class, SparkWorkerComponent.class, SparkThriftserverComponent.class,
          com.ixsadex.apollo.pipeline.QuickstartBlobsRegistrar.class,
          com.ixsadex.apollo.scheduler.DefaultAuditLogCleanupScheduleRegistrar.class);

  private final CodaHaleMetricsModule metricsModule = new CodaHaleMetricsModule();

  @Override
  protected AbstractConfiguration getConfiguration() {
    if (!ConfigurationManager.isConfigurationInstalled()) {
      ConfigurationManager.install(new ApolloConfigurationFactory().createConfiguration());
    }
    return ConfigurationManager.getConfigInstance();
  }

  @Override
  protected FusionFactory.FusionSystem createFusionSystem(AbstractConfiguration configuration, List<Module> modules) {
    return new DefaultFusionFactory() {
      @Override
      protected LifecycleInjectorBuilder getLifecyleInjectorBuilder(AbstractConfiguration configuration, List<Module> modules,
                                                                    ClassLoader classLoader, ClasspathScanner scanner) {
        ResourceConfig resourceConfig = new ResourceConfig().packages("com.ixsadex.apollo.resources", "com.ixsadex.apollo.rest")
            .register(AuditApplicationEventListener.class)
            // Jersey builds only constructors marked with javax.inject's @Inject; this one has Guice's.
            .register(new AbstractBinder() {
              @Override
              protected void configure() {
                bindFactory(() -> injector.getInstance(ManagedSchemaResource.class)).to(ManagedSchemaResource.class);
              }
            });
        // The supplier reads the injector once Jersey asks for it, after the system is built.
        modules.add(new JerseyModule(resourceConfig, servletContext.getContextPath(), metricsModule.getRegistry(), () -> injector));
        return super.getLifecyleInjectorBuilder(configuration, modules, classLoader, scanner)
            .ignoringAutoBindClasses(IGNORED_AUTO_BIND_CLASSES);
      }
    }.createSystem(configuration, modules);
  }

  @Override
  protected List<Module> modules() {
    return Lists.<Module>newArrayList(new AbstractModule() {
      @Override
      protected void configure() {
        // The same instance whose registry JerseyModule reports to.
        install(metricsModule);

        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class).in(Singleton.class);
        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class).in(Singleton.class);
        bind(KeyRing.class).toProvider(KeyRingProvider.class).in(Singleton.class);
        bind(KeyStore.class).toProvider(KeyStoreProvider.class).in(Singleton.class);

        // Jackson with the project's modules and types (stages, parsers) for every injected mapper.
        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        // Runs the @WhenReady methods that wait on a client resource once its service is found.
        bind(ResourceClientDependencyHelper.class).asEagerSingleton();

        install(new ConfigurationModule());
        install(new HistoryModule());
      }
    });
  }
}
