package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a search cluster can be reached before it is stored: a SolrCloud cluster needs its
 * ZooKeeper up with at least one live Solr node, a plain Solr its URL answering.
 */
@Singleton
public class SearchClusterValidator {
  private static final Logger log = LoggerFactory.getLogger(SearchClusterValidator.class);
  private static final int DEFAULT_TIMEOUT_MS = 5000;

  /** The ZooKeeper settings of a SolrCloud cluster. */
  public static SolrCloudClient.ZkConnectConfig getZkConnectConfig(SearchCluster searchCluster) {
    return new SolrCloudClient.ZkConnectConfig.Builder(searchCluster.getConnectString())
        .clientTimeout(searchCluster.getZkClientTimeout())
        .connectTimeout(searchCluster.getZkConnectTimeout())
        .build();
  }

  /**
   * @return null when the cluster is usable, else what is wrong with it
   */
  public String validate(SearchCluster searchCluster) {
    String connectString = searchCluster.getConnectString();
    if (connectString == null || connectString.trim().isEmpty()) {
      return "Search cluster '" + searchCluster.getId() + "' has no connectString";
    }
    try {
      return Boolean.FALSE.equals(searchCluster.isCloud()) ? validateHttp(connectString) : validateZk(searchCluster);
    } catch (Exception e) {
      log.debug("Search cluster {} not reachable", searchCluster.getId(), e);
      return "Cannot reach " + connectString + ": " + e;
    }
  }

  private String validateZk(SearchCluster searchCluster) throws Exception {
    int timeout = searchCluster.getZkConnectTimeout() != null ? searchCluster.getZkConnectTimeout() : DEFAULT_TIMEOUT_MS;
    try (CuratorFramework zk = CuratorFrameworkFactory.builder().connectString(searchCluster.getConnectString())
        .connectionTimeoutMs(timeout).sessionTimeoutMs(Math.max(timeout, DEFAULT_TIMEOUT_MS)).retryPolicy(new RetryOneTime(100)).build()) {
      zk.start();
      if (!zk.blockUntilConnected(timeout, TimeUnit.MILLISECONDS)) {
        return "ZooKeeper at " + searchCluster.getConnectString() + " did not answer within " + timeout + " ms";
      }
      if (zk.checkExists().forPath("/live_nodes") == null) {
        return "No Solr has registered at " + searchCluster.getConnectString() + " (no /live_nodes)";
      }
      List<String> liveNodes = zk.getChildren().forPath("/live_nodes");
      return liveNodes.isEmpty() ? "No live Solr nodes at " + searchCluster.getConnectString() : null;
    }
  }

  private String validateHttp(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(DEFAULT_TIMEOUT_MS);
    conn.setReadTimeout(DEFAULT_TIMEOUT_MS);
    try {
      int code = conn.getResponseCode();
      return code < 500 ? null : "Solr at " + url + " answered HTTP " + code;
    } finally {
      conn.disconnect();
    }
  }
}
