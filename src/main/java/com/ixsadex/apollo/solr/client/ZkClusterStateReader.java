/*
 * Keeps an in-memory ClusterState that mirrors the clusterstate.json ZooKeeper node through a
 * Curator NodeCache. The listener turns the node's JSON bytes into a map keyed by collection name
 * and swaps a newly built ClusterState into the volatile field, so getClusterState callers on
 * other threads see a fully built object. The constructor starts the cache and runs the listener
 * once, so the state is set before the constructor returns; close stops the cache.
 */
package com.ixsadex.apollo.solr.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for the Zookeeper /clusterstate.json node.
 *
 */
public class ZkClusterStateReader implements Closeable {
  private final static Logger LOG = LoggerFactory.getLogger(ZkClusterStateReader.class);

  private static final String CLUSTER_STATE_FILE = "/clusterstate.json";

  private final NodeCache cache;
  private volatile ZookeeperAPI.ClusterState clusterState;

  public ZkClusterStateReader(CuratorFramework curator) throws Exception {
    cache = new NodeCache(curator, CLUSTER_STATE_FILE);
    NodeCacheListener listener = new NodeCacheListener() {
      @Override
      public void nodeChanged() throws Exception {
        LOG.debug("{} Zk node has changed, reloading cache", CLUSTER_STATE_FILE);
        ChildData data = cache.getCurrentData();
        // A missing node or empty data yields an empty map rather than null; live_nodes is never
        // filled here.
        byte[] bytes = data != null ? data.getData() : null;
        ZookeeperAPI.ClusterState res = new ZookeeperAPI.ClusterState();
        if (bytes != null && bytes.length > 0) {
          ObjectMapper mapper = new ObjectMapper();
          res.collections = mapper.readValue(bytes,
              new TypeReference<Map<String, ZookeeperAPI.CollectionInfo>>() {
              });
        } else {
          res.collections = new HashMap<>();
        }
        clusterState = res;
      }
    };
    cache.getListenable().addListener(listener);
    // start(true) loads the node before returning, so the direct listener call below reads current
    // data. If that parse fails, the cache is closed before the exception is rethrown.
    cache.start(true);
    try {
      listener.nodeChanged();
    } catch (Exception e) {
      cache.close();
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    cache.close();
  }

  public ZookeeperAPI.ClusterState getClusterState() {
    return clusterState;
  }
}
