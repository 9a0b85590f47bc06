/*
 * Builds and caches one Guice injector per JVM for running Fusion services in-process. get creates
 * the Fusion system once, under a lock, from a cached configuration and a fixed list of modules.
 * It then starts the system's lifecycle and keeps the injector in a static field, and later calls
 * return that injector directly. getConfiguration sets the base package list before the
 * configuration reaches the factory.
 */
package com.ixsadex.spark;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.ixsadex.apollo.IndexPipelineGuiceModule;
import com.ixsadex.apollo.LicenseGuiceModule;
import com.ixsadex.apollo.QueryPipelineGuiceModule;
import com.ixsadex.apollo.archiving.internal.ArchivingModule;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.modules.DefaultModule;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.DefaultFusionFactory;
import com.ixsadex.apollo.service.FusionFactory;
import com.ixsadex.apollo.service.HistoryModule;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionLoadingModule;
import com.ixsadex.apollo.service.aggregation.AggregatorLoadingModule;
import com.netflix.config.ConcurrentCompositeConfiguration;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFusionInjector {

  private static final Logger LOG = LoggerFactory.getLogger(LocalFusionInjector.class);


  private LocalFusionInjector(){}

  /**
   * Stays null until get succeeds; if creation throws, it stays null and the next call tries
   * again.
   */
  private static Injector injector;

  /**
   * synchronized stops concurrent callers, such as several partition tasks in one executor, from
   * building two systems.
   */
  public static synchronized Injector get() throws Exception {

    if (injector == null) {
      // The current context loader is saved and this class's loader is installed while the system
      // is built, so lookups through the context loader see the classes visible to this class. The
      // finally block puts the saved loader back even when creation fails.
      ClassLoader systemClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(LocalFusionInjector.class.getClassLoader());
      try {

      // Initialize Fusion
      FusionFactory.FusionSystem system = new DefaultFusionFactory().createSystem(
        getConfiguration(),
        Arrays.<Module>asList(new AbstractModule() {
            @Override
            protected void configure() {
                bindConstant()
                    .annotatedWith(Names.named("contextPath"))
                    .to("/api");
                // The key bindings and the modules outside the packages scanned, as the API has them.
                bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class).in(Singleton.class);
                // Like the encryptor above, the decryptor, key ring and key store each come from a
                // provider in singleton scope, so each is built at most once per injector.
                bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class).in(Singleton.class);
                bind(KeyRing.class).toProvider(KeyRingProvider.class).in(Singleton.class);
                bind(KeyStore.class).toProvider(KeyStoreProvider.class).in(Singleton.class);
                bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
            }
        },
        new DefaultModule(), new LinkModule(), new HistoryModule(), new ArchivingModule(), new LicenseGuiceModule(),
        new IndexPipelineGuiceModule(), new QueryPipelineGuiceModule(),
        new AggregatorLoadingModule(),
        new AggregatorFunctionLoadingModule()));

      // The injector is stored only after this call returns, so a failure while starting leaves
      // the field null.
      system.getLifecycleManager().start(120, TimeUnit.SECONDS);

      injector = system.getInjector();

      ObjectMapperFactory objectMapperFactory = injector.getInstance(ObjectMapperFactory.class);
      ObjectMapperFactory.getNamedTypes();
      } finally {
        Thread.currentThread().setContextClassLoader(systemClassLoader);
      }
    }

    return injector;

  }

  /**
   * Built on the first getConfiguration call and reused after that.
   */
  protected static ConcurrentCompositeConfiguration config = null;
  /**
   * Built once and cached. The list is stored under com.ixsadex.base.packages before the
   * configuration is handed to the factory.
   */
  protected static AbstractConfiguration getConfiguration() {
    if (config == null) {
      // The package list is added only on this first build, and later calls return the same
      // object.
      config = new ApolloConfigurationFactory().createConfiguration();
      List<String> packages = Arrays.asList(
              "com.ixsadex.apollo.blob",
              "com.ixsadex.apollo.call",
              "com.ixsadex.apollo.component",
              "com.ixsadex.apollo.messaging",
              "com.ixsadex.apollo.pipeline",
              "com.ixsadex.apollo.security");

      config.setProperty("com.ixsadex.base.packages", packages);
    }
    return config;
  }

}
