package com.ixsadex.connectors;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up in Zookeeper whether a datasource configuration exists, either as a classic
 * datasource or as an SDK connector config, using cached views of both paths.
 */
public class DatasourceConfigurationVersionHelper implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(DatasourceConfigurationVersionHelper.class);
    private final CuratorFramework classicCurator;
    private final CuratorFramework rpcCurator;
    private final PathChildrenCache classicCache;
    private final PathChildrenCache rpcCache;
    private final MetricRegistry metricRegistry;

    @Inject
    public DatasourceConfigurationVersionHelper(CuratorComponent curatorComponent, MetricRegistry metricRegistry) {
        CuratorFramework curator = curatorComponent.get();
        // Both clients are namespaced below the current namespace, so paths used with them are
        // relative; e.g. namespace "fusion" gives "fusion/connectors/datasources".
        classicCurator = curator.usingNamespace(curator.getNamespace() + "/connectors/datasources");
        rpcCurator = curator.usingNamespace(curator.getNamespace() + "/connectors/configs");
        // false means node data is not cached, only each child's stat, which is all exists()
        // needs.
        classicCache = new PathChildrenCache(classicCurator, "/", false);
        rpcCache = new PathChildrenCache(rpcCurator, "/", false);
        this.metricRegistry = metricRegistry;
    }

    @WhenReady
    public void init(final CuratorComponent curatorComponent) {
        try {
            // BUILD_INITIAL_CACHE loads existing children before returning, so lookups right after
            // init see them. Only unchecked exceptions propagate; a checked one lets init
            // continue.
            classicCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
            rpcCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
        }

        String classicMetric = MetricRegistry.name(getClass().getName(), "classic", "count");
        String rpcMetric = MetricRegistry.name(getClass().getName(), "rpc", "count");
        String totalMetric = MetricRegistry.name(getClass().getName(), "count");

        try {
            // register throws IllegalArgumentException for a name already present, e.g. on a
            // second init; the first failure skips the registrations after it.
            metricRegistry.register(classicMetric, (Gauge<Integer>) () -> classicCache.getCurrentData().size());
            metricRegistry.register(rpcMetric, (Gauge<Integer>) () -> rpcCache.getCurrentData().size());
            metricRegistry.register(totalMetric, (Gauge<Integer>) () -> classicCache.getCurrentData().size() + rpcCache.getCurrentData().size());
        } catch (IllegalArgumentException ignore) { // metrics already registered

        }
    }

    /**
     * Whether a config value exists for this Connector ID
     * @param id the ID to check
     * @return true if a config value exists, false if not
     */
    public boolean exists(String id) {
        // Classic is checked first; the SDK path is only consulted when no classic entry is found.
        return isClassic(id) || isSdk(id);
    }

    /**
     * Whether the config value for this connector ID is for an SDK connector
     * @param id the ID to check
     * @return true if this ID represents an SDK connector, false if not
     */
    public boolean isSdk(String id) {
        return exists(rpcCache, rpcCurator, id) != null;
    }

    /**
     * Whether the config value for this connector ID is for a Classic connector
     * @param id the ID to check
     * @return true if this ID represents a Classic connector, false if not
     */
    public boolean isClassic(String id) {
        return exists(classicCache, classicCurator, id) != null;
    }

    private Stat exists(PathChildrenCache cache, CuratorFramework curator, String id) {
        try {
            String path = "/" + id;
            // attempt to get from cache so we can get the stat too,
            // falling back to asking Zookeeper directly
            ChildData cacheItem = cache.getCurrentData(path);

            // On a cache miss, ZooKeeper is asked directly, so a node not yet seen by the cache is
            // still found; checkExists returns null when the node is absent. Any exception is
            // rethrown wrapped in RuntimeException.
            return cacheItem == null ? curator.checkExists().forPath(path) : cacheItem.getStat();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // If closing classicCache throws, rpcCache is not closed.
        classicCache.close();
        rpcCache.close();
    }

    /**
     * Closes this component.
     */
    @PreDestroy
    public void shutdown() {
        try {
            logger.debug("Shutting down caches");
            close();
        } catch (IOException e) {
            // IOException is checked, so it is not rethrown here.
            Throwables.throwIfUnchecked(e);
        }
    }
}
