/*
 * Entry point of the SQL engine. main processes the command line and then builds the server
 * object, whose constructor hands BaseMain a Guice module plus a ConfigurationModule. That Guice
 * module wires the ZooKeeper, Curator and cluster registry components, the Spark master and worker
 * stores, the crypto services and SparkThriftserverComponent.
 */
package com.ixsadex.spark;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.BaseMain;
import com.ixsadex.apollo.service.ConfigurationModule;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.master.MasterStore;
import com.ixsadex.spark.worker.WorkerStore;

import java.security.KeyStore;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class SparkThriftserver extends BaseMain {

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(SparkThriftserver.class);

  /**
   * Any startup failure is logged and swallowed, so main returns normally instead of throwing.
   */
  public static void main(String[] args) {
    log.info("Launching the Fusion SQL engine ...");

    try {
      // Runs before construction, so whatever it records from the arguments is in place before any
      // binding is built.
      CLIUtils.readCommandlineArgs(args);
      new SparkThriftserver();
    } catch (Exception e) {
      log.error("Failed to start Spark Thriftserver (SQL engine) due to: "+e, e);
    }
  }

  public SparkThriftserver() throws Exception {
    super(Arrays.asList((Module) new AbstractModule() {
      @Override
      protected void configure() {
        // Eager singletons are created as soon as the injector is built, not on first injection,
        // so these components start even if nothing asks for them.
        bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        bind(DefaultSparkClusterRegistrar.class).asEagerSingleton();
        bind(CuratorComponent.class).asEagerSingleton();
        bind(SearchClusterStore.class).asEagerSingleton();
        bind(ConfigurationComponent.class).asEagerSingleton();
        bind(ScheduledRunnableComponent.class).asEagerSingleton();
        bind(CuratorServiceRegistryComponent.class).asEagerSingleton();
        bind(MasterStore.class).asEagerSingleton();
        bind(WorkerStore.class).asEagerSingleton();
        // Provider bindings carry no scope, so the provider is called again for each injection of
        // a decryptor, encryptor, key ring or key store.
        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
        bind(KeyRing.class).toProvider(KeyRingProvider.class);
        bind(KeyStore.class).toProvider(KeyStoreProvider.class);
        bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();
        bind(SparkThriftserverComponent.class).asEagerSingleton();
      }
      },
      new ConfigurationModule()));
  }
}
