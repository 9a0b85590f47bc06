/*
 * Starts the worker process by building a Guice injector whose module eagerly creates the
 * ZooKeeper configuration, the cluster registrars, Curator, scheduling, the master store and the
 * worker component. The same module binds string encryption, decryption, the key ring and the key
 * store to providers. Once the superclass constructor returns, a listener is registered on the
 * injector's EventBus that ends the process when any component reports an initialization failure.
 * main reads the command-line arguments first and then constructs the worker.
 */
package com.ixsadex.spark;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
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
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.master.MasterStore;

import java.security.KeyStore;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkWorker extends BaseMain {
  private static final Logger log = LoggerFactory.getLogger(SparkWorker.class);

  /**
   * Boot up the SparkWorker. This class starts the SparkWorkerComponent then nothing more.
   *
   * @throws Exception
   */
  public SparkWorker() throws Exception {
    super(Arrays.<Module>asList(new AbstractModule() {
      @Override
      protected void configure() {
        // The property is set inside configure, so it is already in place when Guice later creates
        // the eager singletons bound below.
        System.setProperty("fusion.spark.localFallback", "false");
        this.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        this.bind(DefaultSparkClusterRegistrar.class).asEagerSingleton();
        this.bind(CuratorComponent.class).asEagerSingleton();
        // The ObjectMapper is bound to this one instance, so every injection point receives the
        // same mapper.
        this.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        this.bind(ConfigurationComponent.class).asEagerSingleton();
        this.bind(ScheduledRunnableComponent.class).asEagerSingleton();
        this.bind(CuratorServiceRegistryComponent.class).asEagerSingleton();
        this.bind(MasterStore.class).asEagerSingleton();
        // These four are unscoped provider bindings, so Guice asks the provider again at each
        // injection point.
        this.bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
        this.bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
        this.bind(KeyRing.class).toProvider(KeyRingProvider.class);
        this.bind(KeyStore.class).toProvider(KeyStoreProvider.class);
        this.bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();
        this.bind(SparkWorkerComponent.class).asEagerSingleton();
      }
    }, new ConfigurationModule()));

    // The listener is added only after the superclass constructor has built the injector. A Guava
    // EventBus does not replay earlier events, so a failure posted before this line never reaches
    // it.
    EventBus eventBus = super.injector.getInstance(EventBus.class);
    eventBus.register(new InitializationFailedListener());

    log.info("Spark worker started");
  }

  /**
   * SparkWorker entry point
   *
   * @param args
   */
  public static void main(String[] args) {
    try {
      // Command-line arguments are processed before the injector is built. An exception from
      // either step is only printed, and main then returns.
      CLIUtils.readCommandlineArgs(args);
      new SparkWorker();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static class InitializationFailedListener {
    @Subscribe()
    public void onFail(InitializationFailedEvent event) {
      // The message uses only the simple class name of the object carried by the event. For
      // example, a failing component class Foo gives "Foo failed to start".
      String failureReason = event.getObject().getClass().getSimpleName() + " failed to start";
      log.error("Initialization failed: " + failureReason + ". Exiting");
      // Ends the whole JVM with status 13 on the first reported failure.
      System.exit(13);
    }
  }
}
