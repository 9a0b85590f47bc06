package com.ixsadex.apollo.solr.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base URLs of the live Solr nodes, read from the /live_nodes znode of a SolrCloud cluster. The
 * list is cached and read again after ZooKeeper reports a change. A node name such as
 * "10.0.0.1:8983_solr" becomes "http://10.0.0.1:8983/solr" (with the cluster's URL scheme).
 */
public class SolrLiveNodesCache implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(SolrLiveNodesCache.class);

  static final String LIVE_NODES_ZKNODE = "/live_nodes";

  private final CuratorFramework curator;
  private final String urlScheme;
  private volatile List<String> liveNodes = null;
  private volatile List<String> lastKnown = Collections.emptyList();
  private volatile boolean closed = false;

  public SolrLiveNodesCache(CuratorFramework curator, String urlScheme) {
    this.curator = curator;
    this.urlScheme = urlScheme;
  }

  public List<String> getLiveNodes() {
    List<String> nodes = liveNodes;
    if (nodes != null) {
      return nodes;
    }
    synchronized (this) {
      if (liveNodes == null && !closed) {
        try {
          // The watcher fires once per change; dropping the cache makes the next call re-read
          // and set a new watch.
          AtomicBoolean changed = new AtomicBoolean();
          CuratorWatcher watcher = event -> {
            changed.set(true);
            liveNodes = null;
          };
          List<String> children = curator.getChildren().usingWatcher(watcher).forPath(LIVE_NODES_ZKNODE);
          List<String> urls = new ArrayList<>(children.size());
          for (String nodeName : children) {
            urls.add(toUrl(nodeName));
          }
          Collections.sort(urls);
          lastKnown = Collections.unmodifiableList(urls);
          liveNodes = lastKnown;
          if (changed.get()) {
            liveNodes = null;
          }
          LOG.debug("Live Solr nodes: {}", lastKnown);
        } catch (Exception e) {
          LOG.warn("Could not read Solr live nodes from ZooKeeper, using last known: " + lastKnown, e);
          return lastKnown;
        }
      }
      return liveNodes != null ? liveNodes : lastKnown;
    }
  }

  String toUrl(String nodeName) {
    int idx = nodeName.indexOf('_');
    String hostAndPort = idx < 0 ? nodeName : nodeName.substring(0, idx);
    String context = "";
    if (idx >= 0) {
      try {
        context = URLDecoder.decode(nodeName.substring(idx + 1).replace('_', '/'), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
    return urlScheme + "://" + hostAndPort + (context.isEmpty() ? "" : "/" + context);
  }

  @Override
  public void close() throws IOException {
    closed = true;
    liveNodes = null;
  }
}
