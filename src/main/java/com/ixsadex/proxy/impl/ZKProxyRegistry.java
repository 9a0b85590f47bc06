/*
 * ZooKeeper registry built on Curator. Each registered entry is written as JSON into an ephemeral
 * child node under the registry path, held by a PersistentNode kept per id until unregister or
 * close. Reads take their entries from a path children cache watching that path, optionally
 * rebuilding it first, and decode each child into a DefaultProxyEntry.
 */
package com.ixsadex.proxy.impl;

import com.ixsadex.proxy.CachingProxyRegistry;
import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.ProxyFinder;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.common.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a ProxyRegistry which relies on an Apache Curator
 * PathChildrenCache to listen for changes in the Cluster state and cache
 * them locally for when they are requested.
 */
public class ZKProxyRegistry implements CachingProxyRegistry {

    public static final String REGISTRY_PATH = "/registry";

    private static final Logger LOG = LoggerFactory.getLogger(ZKProxyRegistry.class);

    private final CuratorFramework curatorFramework;

    private final PathChildrenCache pathChildrenCache;

    private final ObjectMapper objectMapper;

    /**
     * Maps proxy id to the node handle this process created, so unregister and close can find and
     * close it.
     */
    private final ConcurrentMap<String, PersistentNode> persistedNodes = new ConcurrentHashMap<>();

    /**
     * Whether the cache has been built successfully at least once
     */
    private volatile boolean builtCacheOnce = false;

    public ZKProxyRegistry(CuratorFramework curatorFramework) {
        this.curatorFramework = curatorFramework;
        // The true flag makes the cache keep each child's data bytes, which getAllProxyEntries
        // deserializes.
        pathChildrenCache = new PathChildrenCache(curatorFramework, REGISTRY_PATH, true);
        objectMapper = new ObjectMapper();

        try {
            pathChildrenCache.start(PathChildrenCache.StartMode.NORMAL);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error initializing Curator PathChildCache", e);
        }
        // A failed first build is only logged; builtCacheOnce stays false, so the next read
        // without bypass tries again.
        if (!ensureCache(true)) {
            LOG.warn("Could not build cache from ZooKeeper. Will try again next time.");
        }
    }

    /**
     * Returns true only when a rebuild ran and succeeded; false means either that no rebuild was
     * needed or that it failed.
     */
    private boolean ensureCache(boolean forceRefresh) {
        if (builtCacheOnce && !forceRefresh) {
            return false;
        }
        try {
            // Rebuilds are serialized on the cache object, and the flag is set only after a
            // rebuild finishes without an exception.
            synchronized (pathChildrenCache) {
                pathChildrenCache.rebuild();
                builtCacheOnce = true;
            }
            return true;
        } catch (Exception e) {
            LOG.warn("Could not refresh cache from ZooKeeper," +
                    " possibly getting stale Proxy entries");
            return false;
        }
    }

    @Override
    public void register(ProxyEntry proxyEntry) throws IOException {
        byte[] data = objectMapper.writeValueAsBytes(proxyEntry);
        PersistentNode persistentNode =
                new PersistentNode(curatorFramework, CreateMode.EPHEMERAL, false,
                        ZKPaths.makePath(REGISTRY_PATH, proxyEntry.getUuid()), data);
        // Only the first registration for an id starts its node; a repeat with the same id leaves
        // the earlier node in place and does nothing.
        if (persistedNodes.putIfAbsent(proxyEntry.getUuid(), persistentNode) == null) {
            try {
                persistentNode.start();
                boolean ok = persistentNode.waitForInitialCreate(15, TimeUnit.SECONDS);
                if (!ok) {
                    // Removing by key and value drops the mapping only if it still points at this
                    // node; the node is then closed and the failure reported.
                    persistedNodes.remove(proxyEntry.getUuid(), persistentNode);
                    IOUtils.cleanup(LOG, persistentNode);
                    throw new IOException("Could not register PersistentNode for: " + proxyEntry + "in 15 seconds");
                }
            } catch (InterruptedException e) {
                persistedNodes.remove(proxyEntry.getUuid(), persistentNode);
                IOUtils.cleanup(LOG, persistentNode);
                // Restores the interrupt status cleared when InterruptedException was caught,
                // before reporting the failure.
                Thread.currentThread().interrupt();
                throw new IOException("Got interrupted while waiting for PersistentNode for: " + proxyEntry);
            }
        }
    }

    @Override
    public void unregister(String uuid) throws IOException {
        // An unknown id does nothing; otherwise the node handle is closed.
        PersistentNode persistentNode = persistedNodes.remove(uuid);
        if (persistentNode != null) {
            persistentNode.close();
        }
    }

    @Override
    public Stream<ProxyEntry> getAllProxyEntries() {
        // The plain form always bypasses the cache, so each call rebuilds from ZooKeeper before
        // reading.
        return getAllProxyEntries(true);
    }

    @Override
    public Stream<ProxyEntry> getAllProxyEntries(boolean bypassCache) {
        ensureCache(bypassCache);
        // Children whose bytes do not parse as a DefaultProxyEntry are logged as UTF-8 text and
        // filtered out instead of failing the stream.
        return pathChildrenCache.getCurrentData().stream()
                .map(childData -> {
                    try {
                        return (ProxyEntry) objectMapper.readValue(childData.getData(), DefaultProxyEntry.class);
                    } catch (IOException e) {
                        String data = new String(childData.getData(), StandardCharsets.UTF_8);
                        LOG.warn("Could not deserialize Proxy entry. Data was: " + data + "");
                        return null;
                    }
                })
                .filter(Objects::nonNull);
    }

    @Override
    public ProxyFinder newFinder() {
        // The method reference fits the finder's Function of Boolean through unboxing, so each
        // find passes its bypass flag here.
        return new DefaultProxyFinder(this::getAllProxyEntries);
    }

    /**
     * Makes sure to close the persisted nodes and the pathchild cache
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // Closes the cache first and then each node this process registered, logging close
        // failures instead of throwing them.
        IOUtils.cleanup(LOG, pathChildrenCache);
        IOUtils.cleanup(LOG, persistedNodes.values().toArray(new Closeable[]{}));
    }
}
