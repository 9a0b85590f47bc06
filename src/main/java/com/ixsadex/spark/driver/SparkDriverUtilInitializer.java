/*
 * Builds the driver's SparkDriverUtils from the injected configuration, Ignite, mapper and Spark
 * client, and starts the idle checker in the constructor, so both run as soon as the singleton is
 * created. Once the application is ready, init adds a Curator connection-state listener that
 * starts an orderly shutdown when the ZooKeeper session is lost. isStarted only reports the state
 * of the utilities created here.
 */
package com.ixsadex.spark.driver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.conf.SparkDriverConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.state.ConnectionState;
import org.apache.ignite.Ignite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the driver utilities and the idleness checker. When the ZK connection is lost the driver
 * is shut down.
 */
@Singleton
public class SparkDriverUtilInitializer {

    private static final Logger log = LoggerFactory.getLogger(SparkDriverUtilInitializer.class);

    private final SparkDriverUtils listener;

    @Inject
    public SparkDriverUtilInitializer(SparkDriverConfiguration configuration, Ignite ignite, ObjectMapper objectMapper,
                                      SparkClient client) {
        log.info("Initializing SparkJobQueueListener");
        this.listener = new SparkDriverUtils(configuration, ignite, objectMapper, client);

        log.info("Starting Idleness Checker");
        // This runs in the constructor, before init registers the ZooKeeper listener.
        IdleChecker.launch(client, configuration);
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent) {
        curatorComponent.get().getConnectionStateListenable().addListener((client, newState) -> {
            // Only LOST triggers shutdown; SUSPENDED and RECONNECTED states are ignored here.
            if (newState.equals(ConnectionState.LOST)) {
                log.error("Lost connection to Zookeeper. Shutting down");
                OrderlyShutdown.shutdown(ZK_DISCONNECT.instance());
            }
        });
    }

    public boolean isStarted() {
        // Delegates to the utilities built in the constructor.
        return listener.isStarted();
    }
}
