/*
 * Starts the Spark driver process: main reads the command-line arguments and constructs
 * SparkDriver. Its constructor gives BaseMain two Guice modules, an inline one holding this
 * process's bindings and ConfigurationModule. Once BaseMain returns, the inherited injector is
 * used to schedule a one-shot check. That check exits the JVM if SparkDriverUtilInitializer has
 * not reported itself started within the configured timeout.
 */
package com.ixsadex.spark.driver;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.IgniteClientComponent;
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
import com.ixsadex.spark.CLIUtils;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientLocal;
import com.ixsadex.spark.cluster.DefaultSparkClusterProvider;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.master.MasterStore;
import com.ixsadex.spark.worker.WorkerStore;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for the Spark driver process
 */
public class SparkDriver extends BaseMain {
  private static final Logger log = LoggerFactory.getLogger(SparkDriver.class);

  public SparkDriver() throws Exception {
    super(Arrays.asList(new Module[]{new AbstractModule(){
      @Override
      protected void configure() {
        // The handler is installed when Guice runs configure, so from then on it covers every
        // thread in the process. Each uncaught throwable is logged, but only an OutOfMemoryError
        // triggers OrderlyShutdown with the out-of-memory exit code.
        Thread.setDefaultUncaughtExceptionHandler( (t,e) -> {
          log.error("Uncaught exception in thread '" + t.toString() +"': ", e);
          if(e instanceof OutOfMemoryError) {
            log.error("Detected OutOfMemoryError, shutting down");
            OrderlyShutdown.shutdown(ExitCodes.OUT_OF_MEMORY.instance());
          }
        });

        // Each binding marked asEagerSingleton is created once, as soon as the injector is built,
        // rather than on first use.
        bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        // Only the exact mode value "local" selects LocalSparkClusterRegistrar; the default
        // "master" and any other value bind DefaultSparkClusterRegistrar.
        String sparkMode = System.getProperty("fusion.spark.mode", "master");
        if(sparkMode.equals("local")) {
          bind(DefaultSparkClusterProvider.class).to(LocalSparkClusterRegistrar.class);
          bind(LocalSparkClusterRegistrar.class).asEagerSingleton();
        } else {
          bind(DefaultSparkClusterProvider.class).to(DefaultSparkClusterRegistrar.class);
          bind(DefaultSparkClusterRegistrar.class).asEagerSingleton();
        }
        bind(CuratorComponent.class).asEagerSingleton();
        // Both are bound to single instances built here, so every class injected with an
        // ObjectMapper or MetricRegistry receives the same object.
        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(MasterStore.class).asEagerSingleton();
        bind(WorkerStore.class).asEagerSingleton();
        bind(ConfigurationComponent.class).asEagerSingleton();
        bind(CuratorServiceRegistryComponent.class).asEagerSingleton();
        bind(KeyRing.class).toProvider(KeyRingProvider.class);
        bind(KeyStore.class).toProvider(KeyStoreProvider.class);
        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
        // Ignite comes from IgniteClientComponent acting as a provider, and it is created eagerly
        // like the components above.
        bind(Ignite.class).toProvider(IgniteClientComponent.class).asEagerSingleton();
        bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();
        bind(SparkClient.class).to(SparkClientLocal.class).asEagerSingleton();
        // Must be a singleton so that the watcher's lookup finds the same instance whose startup
        // it checks.
        bind(SparkDriverUtilInitializer.class).asEagerSingleton();
      }
    }, new ConfigurationModule()}));

    startWatcherThread(injector);
  }

  private static void startWatcherThread(Injector injector) {
    ConfigurationComponent config = injector.getInstance(ConfigurationComponent.class);
    int timeout = config.getInt("startTimeoutSeconds", 120); // default is 2 minutes
    // The check runs once, after the timeout, on its own single-thread scheduler. If the listener
    // has started, the task simply ends; otherwise the process exits with status 9.
    Executors.newSingleThreadScheduledExecutor().schedule(() -> {
      SparkDriverUtilInitializer sparkJobQueueListener = injector.getInstance(SparkDriverUtilInitializer.class);
      if (!sparkJobQueueListener.isStarted()) {
        log.error("Spark Job Queue Listener failed to start up within "+timeout+" seconds. Exiting.");
        System.exit(9);
      }
    }, timeout, TimeUnit.SECONDS);
  }

  /**
   * Main method
   */
  public static void main(String[] args) {
    try {
      // Any Exception from argument parsing or from construction is logged and printed to stderr
      // with its stack trace, and the process then exits with status 1.
      CLIUtils.readCommandlineArgs(args);
      new SparkDriver();
    } catch (Exception e) {
      log.error("Failed to start SparkDriver. Error was: ", e);
      System.err.println("Failed to start Spark driver: "+ e.toString());
      e.printStackTrace();
      System.exit(1);
    }
  }
}
