package com.ixsadex.spark.cluster;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.master.MasterStore;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a "default" {@link com.ixsadex.spark.cluster.SparkCluster} in the Fusion cluster
 * and manages it depending on the availability of Spark Masters within the cluster. If the local
 * Spark mode is set explicitly, or if a Spark Master URL is explicitly specified in config, that
 * is used, otherwise we default to local mode until Masters are detected.
 *
 * If "fusion.spark.localFallback" is:
 *   - true (default): Use local mode if no masters are present.
 *   - false: Don't use local mode.
 */
@Singleton
public class DefaultSparkClusterRegistrar implements Provider<Optional<DefaultSparkCluster>>, DefaultSparkClusterProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultSparkClusterRegistrar.class);

    /**
     * Listener for changes of the default Spark cluster.
     */
    public static interface ClusterChangeListener {
        void clusterChange(ClusterChangeEvent e);
    }

    /**
     * Posted on the EventBus on every switch; previousCluster is null for the first choice, and
     * currentCluster is null when masters vanish with fallback disabled.
     */
    public static final class ClusterChangeEvent {
        private DefaultSparkCluster previousCluster;
        private DefaultSparkCluster currentCluster;

        public ClusterChangeEvent(DefaultSparkCluster previousCluster, DefaultSparkCluster currentCluster) {
            this.previousCluster = previousCluster;
            this.currentCluster = currentCluster;
        }

        public DefaultSparkCluster getPreviousCluster() {
            return previousCluster;
        }

        public DefaultSparkCluster getCurrentCluster() {
            return currentCluster;
        }

        public String toString() {
            return "ClusterChangeEvent{" +
                    "previousCluster=" + previousCluster +
                    ", currentCluster=" + currentCluster +
                    '}';
        }
    }

    /**
     * Null-checked in init; without it no ZooKeeper listener is set up and only the 20-second poll
     * detects masters.
     */
    private CuratorComponent curatorComponent;
    /**
     * Set only by createPathListener, so it stays null when polling is off or there is no curator,
     * which shutdown checks.
     */
    private PathChildrenCache childrenCache;

    public static final String LOCAL_FALLBACK = "fusion.spark.localFallback";
    protected final ScheduledRunnableComponent poller;
    protected final DependencyManager dependencyManager;
    private Optional<DefaultSparkCluster> defaultSparkCluster; // Either the "detected" master or local
    /**
     * Target when no masters exist: 'local[*]' with fallback, absent without it, and the same
     * object as defaultSparkCluster in local mode; setDefaultSparkCluster compares the two by
     * reference.
     */
    private Optional<DefaultSparkCluster> localSparkCluster;
    private MasterStore masterStore;
    private EventBus eventBus;
    /**
     * True only when neither an explicit URL nor a local mode is configured; init returns early
     * otherwise.
     */
    private boolean poll;
    private boolean localFallback;
    /**
     * Records that dependencyManager has already been given a ready cluster, so init does not
     * signal again.
     */
    private boolean isReady;

    @Inject
    public DefaultSparkClusterRegistrar(ScheduledRunnableComponent poller,
                                        ConfigurationComponent config,
                                        DependencyManager dependencyManager,
                                        CuratorComponent curatorComponent,
                                        EventBus eventBus) {
        this.poller = poller;
        this.dependencyManager = dependencyManager;
        this.curatorComponent = curatorComponent;
        this.eventBus = eventBus;
        // Fallback is on unless the property is explicitly false.
        this.localFallback = config.getBoolean(LOCAL_FALLBACK, true);

        String mode = config.getString("fusion.spark.mode", null);

        // Default to master URL set explicitly in config
        String externalCluster = config.getString("spark.master.url", null);
        // The external URL wins over any mode setting and is never replaced, since polling stays
        // off.
        if (externalCluster != null) {
            poll = false;
            log.info("Using external Spark cluster, per 'spark.master.url' property: " + externalCluster);
            defaultSparkCluster = Optional.of(new DefaultSparkCluster(externalCluster));
            // The previous cluster is null because this is the first choice, and readiness is
            // signalled at once because no discovery is needed.
            eventBus.post(new ClusterChangeEvent(null, defaultSparkCluster.get()));
            dependencyManager.isReady(defaultSparkCluster.get());
        } else {
            // An unset or non-local mode counts as "master". Readiness waits for init, which needs
            // masterStore to know whether a master exists.
            if (mode == null || !mode.startsWith("local")) {
                // An unset mode, or a mode such as 'standalone', lands here; the default stays
                // absent until a master is found.
                poll = true;

                if (localFallback) {
                    log.info("Using Spark in 'local[*]' mode until Spark Master is detected.");
                    defaultSparkCluster = Optional.absent();
                    // Only the fallback is prepared here; init signals readiness with it if the
                    // first load finds no master.
                    localSparkCluster = Optional.of(new DefaultSparkCluster("local[*]"));
                } else {
                    // With no fallback, readiness waits until setDefaultSparkCluster sees a
                    // master.
                    defaultSparkCluster = Optional.absent();
                    localSparkCluster = Optional.absent();
                }
            } else if (mode.startsWith("local")) {
                // Running locally, so no need for {masterStore} or {localFallback}:
                log.info("Using Spark in '"+mode+"' mode only, per " +
                        "fusion.spark.mode" + " property.");

                poll = false;

                // A mode of 'local[4]' gives 4, while 'local', 'local[*]' or an unparsable mode
                // gives the processor count, at least 2.
                int numCpus = LocalSparkClusterRegistrar.getCpus(mode);
                defaultSparkCluster = Optional.of(new DefaultSparkCluster("local[" + numCpus + "]"));
                // Aliasing the two makes the reference comparisons in setDefaultSparkCluster treat
                // this as the local state.
                localSparkCluster = defaultSparkCluster;
                eventBus.post(new ClusterChangeEvent(null, defaultSparkCluster.get()));
                dependencyManager.isReady(defaultSparkCluster.get());
                isReady = true;
            }
        }
    }

    @WhenReady
    public void init(MasterStore masterStore) throws Exception {
        // Stored before the early return; setDefaultSparkCluster, which reads it, only runs when
        // polling is on.
        this.masterStore = masterStore;
        if (! poll) {
            return;
        }

        // Initial load so we have the Spark cluster set ASAP:
        setDefaultSparkCluster();

        // If the initial load found a master, readiness was already signalled there; otherwise it
        // is signalled here for the fallback. Without fallback, readiness waits for a master.
        if (! isReady) {
            if (localFallback) {
                // With fallback on, localSparkCluster is present, so whichever get runs cannot
                // fail.
                DefaultSparkCluster cluster = defaultSparkCluster.isPresent() ? defaultSparkCluster.get() : localSparkCluster.get();
                dependencyManager.isReady(cluster);
                isReady = true;
            }
        }

        log.info("Scheduling poll to watch for Spark Master");

        // First run comes after 20 seconds and then every 20, which catches master changes even
        // without ZooKeeper events.
        poller.scheduleAtFixedRate("sparkMasterPoller", new Runnable() {
            public void run() {
                setDefaultSparkCluster();
            }
        }, 20, 20, TimeUnit.SECONDS);

        // Only create the path listener if curator exists
        if (curatorComponent != null) {
            createPathListener();
        }
    }

    private void createPathListener() throws Exception {
        // Watches the children of /spark-masters without caching their data; the listener ignores
        // the event details and just re-reads the MasterStore.
        childrenCache = new PathChildrenCache(curatorComponent.get(), "/spark-masters", false);
        childrenCache.start();
        childrenCache.getListenable().addListener(new PathChildrenCacheListener() {

            @Override
            public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent pathChildrenCacheEvent) throws Exception {
                log.info("Responding to change in ZK path '/spark-masters'. Updating default spark cluster");
                setDefaultSparkCluster();
            }
        });
    }

    protected static String createSparkMasterUrl(List<MasterConfig> services) {
        String sparkURL = Joiner.on(",").skipNulls().join(Collections2.transform(services, new Function<MasterConfig, String>() {
            public String apply(@Nullable MasterConfig input) {
                if (input == null) {
                    return null;
                }
                return input.getHost() + ":" + input.getPort();
            }
        }));
        if (! sparkURL.isEmpty()) {
            sparkURL = "spark://" + sparkURL;
        }
        return sparkURL;
    }

    /**
     * Runs every 20 seconds. If there are no Spark Masters, it's switched to local mode
     * or nothing if localFallback is disabled.
     * If a Spark Master URL is set, then it stays that way.
     */
    protected synchronized void setDefaultSparkCluster() {
        // Synchronized because the init thread, the poller and the curator listener may all call
        // in; masterStore must already have been set by init.
        List<MasterConfig> services = masterStore.getItems();

        if (services != null && !services.isEmpty()) {
            // Master exists, so switch to it
            String sparkURL = createSparkMasterUrl(services);
            String oldURL = defaultSparkCluster.isPresent() ? defaultSparkCluster.get().getMasterURL() : "";

            if (oldURL.equals(sparkURL)) {
                // No change in master presence or location, so just leave it as-is.
                return;
            }

            Optional<DefaultSparkCluster> optional = Optional.of(new DefaultSparkCluster(sparkURL));

            // Reference equality with the fallback; when they match, the cluster is leaving local
            // or absent mode, so readiness is signalled with the new master.
            if (defaultSparkCluster == localSparkCluster) {
                if (!defaultSparkCluster.isPresent()) {
                    log.info("Spark Master present - using master: " + sparkURL);
                } else {
                    log.info("Spark Master present - switching default from local to master mode: " + sparkURL);
                }
                dependencyManager.isReady(optional.get());
                isReady = true;
            } else {
                log.info("Spark Master has changed - switching default to new one: " + sparkURL);
            }

            // The previous value is captured before reassignment so the event carries both, with
            // an absent previous turned into null.
            Optional<DefaultSparkCluster> previousCluster = defaultSparkCluster;
            defaultSparkCluster = optional;
            eventBus.post(new ClusterChangeEvent(previousCluster.isPresent() ? previousCluster.get() : null,
                    defaultSparkCluster.get()));
        } else if (defaultSparkCluster != localSparkCluster) {
            // No masters now, but there previously were, so switch to local
            if (localFallback) {
                // An absent default means there is no master mode to switch from, so nothing is
                // logged.
                if (defaultSparkCluster.isPresent()) {
                    log.info("Spark Master lost - switching default from master to local mode");
                }
            } else {
                log.info("Spark Master lost - no fallback, can't execute jobs until master is back.");
            }

            Optional<DefaultSparkCluster> previousCluster = defaultSparkCluster;
            // The default becomes the fallback object itself, so later calls see the reference
            // match and do nothing until a master returns.
            defaultSparkCluster = localSparkCluster;
            // orNull makes the current cluster null when fallback is disabled.
            eventBus.post(new ClusterChangeEvent(previousCluster.isPresent() ? previousCluster.get() : null,
                    defaultSparkCluster.orNull()));
        }
    }

    /**
     * Returns the same value as get.
     */
    public Optional<DefaultSparkCluster> getDefaultSparkCluster() {
        return defaultSparkCluster;
    }

    /**
     * Absent when no master is known and fallback is off.
     */
    @Override
    public Optional<DefaultSparkCluster> get() {
        return defaultSparkCluster;
    }

    @PreDestroy
    public void shutdown() throws IOException {
        if (childrenCache != null) {
            childrenCache.close();
        }
    }
}
