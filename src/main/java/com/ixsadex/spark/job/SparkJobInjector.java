/*
 * Lazily creates one process-wide Guice injector on the first call to get and returns that same
 * instance on every later call. The injector combines the aggregator loading modules with an
 * inline module that binds the ZooKeeper, configuration, metrics, crypto and JSON components, and
 * it registers the BouncyCastle security provider. After creation, get polls the DependencyManager
 * for up to one second until no dependencies are unsatisfied. The injector is returned whether or
 * not that wait succeeds; the outcome is only logged.
 */
package com.ixsadex.spark.job;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.WhenReadyModule;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionLoadingModule;
import com.ixsadex.apollo.service.aggregation.AggregatorLoadingModule;
import com.ixsadex.apollo.startup.DependencyManager;

import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a Guice injector for whatever context is creating it
 */
public class SparkJobInjector {
    private static final Logger LOG = LoggerFactory.getLogger(SparkJobInjector.class);
    /**
     * This is null until the first call to get and is never reset afterwards.
     */
    private static Injector injector;

    /**
     * Private, so the class is only used through the static get method.
     */
    private SparkJobInjector() {
    }

    /**
     * Get the injector, possibly creating it if necessary. It is thread safe to call repeatedly to get the injector.
     *
     * @return The current injector
     */
    synchronized static public Injector get() {
        // The check and the assignment both run under the class lock, so concurrent callers cannot
        // create two injectors.
        if (injector == null) {
            // Create the injector
            injector = Guice.createInjector(new Module[]{
                // Our required modules and the minimum set of stuff required to satisfy dependencies managed within those modules
                new AggregatorFunctionLoadingModule(),
                new AggregatorLoadingModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        // Eager singletons are built while the injector is being created, not on
                        // first lookup.
                        bind(AggregationFunctionFactory.class).asEagerSingleton();
                        install(new WhenReadyModule());

                        bind(SearchClusterStore.class).asEagerSingleton();
                        bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
                        bind(ConfigurationComponent.class).asEagerSingleton();
                        bind(CuratorComponent.class).asEagerSingleton();
                        // A single MetricRegistry instance is shared by everything injected from
                        // this injector.
                        bind(MetricRegistry.class).toInstance(new MetricRegistry());

                        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
                        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
                        bind(KeyRing.class).toProvider(KeyRingProvider.class);
                        bind(KeyStore.class).toProvider(KeyStoreProvider.class);
                        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());

                        bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();

                        // This runs once per injector creation. If a provider with the same name
                        // is already installed, Security.addProvider leaves it in place and
                        // returns -1.
                        Security.addProvider(new BouncyCastleProvider());
                    }
                }
            });

            // Wait for things to initialize
            if (waitForReady(1000)) {
                LOG.info("Created new injector for PID " + ManagementFactory.getRuntimeMXBean().getName());
            } else {
                // The injector is still stored and returned, so callers may see components that
                // are not fully initialized.
                LOG.info("Created new injector for PID " + ManagementFactory.getRuntimeMXBean().getName() + " but it has not yet initialized");
            }
        }

        return injector;
    }

    private static boolean waitForReady(long waitTimeInMs) {
        // This needs the injector field already assigned, which get does before calling this
        // method.
        DependencyManager dependencyManager = injector.getInstance(DependencyManager.class);

        long start = System.currentTimeMillis();
        // With the 1000 ms limit and 100 ms sleeps, the map is checked about ten times before
        // giving up.
        while (System.currentTimeMillis() < start + waitTimeInMs) {
            if (dependencyManager.getUnsatisfiedDependencyMap().isEmpty()) {
                return true;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers can still see it, and the wait is
                    // reported as not ready.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // The time ran out while dependencies were still unsatisfied.
        return false;
    }
}
