/*
 * Starts the Spark master service. The constructor passes two Guice modules to the base class: one
 * binds ZooKeeper, Curator, configuration, scheduling, the master store, crypto providers, the
 * search cluster registrar and the Spark master component, and the other is a ConfigurationModule.
 * main reads the command-line arguments first, then constructs the service, and turns any startup
 * exception into a logged error and a process exit.
 */
package com.ixsadex.spark;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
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
import com.ixsadex.spark.master.MasterStore;

import java.security.KeyStore;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkMaster extends BaseMain {

    private static final Logger log = LoggerFactory.getLogger(SparkMaster.class);

    public SparkMaster() throws Exception {

        // Components bound with asEagerSingleton are created as soon as an injector is built from
        // these modules, rather than on first request.
        super(Arrays.asList(new Module[]{
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
                        bind(CuratorComponent.class).asEagerSingleton();
                        // A single ObjectMapper instance is shared by every injection point.
                        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
                        bind(ConfigurationComponent.class).asEagerSingleton();
                        bind(ScheduledRunnableComponent.class).asEagerSingleton();
                        bind(MasterStore.class).asEagerSingleton();
                        // These provider bindings have no scope, so Guice calls the provider again
                        // for each injection.
                        bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
                        bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
                        bind(KeyRing.class).toProvider(KeyRingProvider.class);
                        bind(KeyStore.class).toProvider(KeyStoreProvider.class);

                        bind(DefaultSearchClusterRegistrar.class).asEagerSingleton();
                        bind(SparkMasterComponent.class).asEagerSingleton();
                    }
                },
                new ConfigurationModule()}));

        log.info("Spark master started");
    }

    public static void main(String[] args) {
        try {
            // Arguments are read before any module is built or component created.
            CLIUtils.readCommandlineArgs(args);
            new SparkMaster();
        } catch (Exception e) {
            // Any failure in argument parsing or construction ends the process with status -1.
            log.error("Error starting up Spark Master: ", e);
            System.exit(-1);
        }
    }
}
