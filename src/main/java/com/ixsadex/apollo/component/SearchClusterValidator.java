package com.ixsadex.apollo.component;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

/**
 * Checks that a search cluster can be used: it needs an id and a connect string, and, unless the
 * cluster turns validation off, a reachable Solr: a SolrCloud ZooKeeper with live nodes, or a
 * standalone Solr that answers its system info request.
 */
@Singleton
public class SearchClusterValidator {

  private static final int DEFAULT_TIMEOUT_MS = 15000;

  /**
   * The ZooKeeper settings of a SolrCloud cluster; unset timeouts keep the client's defaults.
   */
  public static SolrCloudClient.ZkConnectConfig getZkConnectConfig(SearchCluster searchCluster) {
    return new SolrCloudClient.ZkConnectConfig.Builder(searchCluster.getConnectString())
        .clientTimeout(searchCluster.getZkClientTimeout())
        .connectTimeout(searchCluster.getZkConnectTimeout())
        .build();
  }

  /**
   * Null when the cluster is valid, otherwise what is wrong with it.
   */
  public String validate(SearchCluster searchCluster) {
    if (searchCluster == null) {
      return "No search cluster given";
    }
    if (Strings.isNullOrEmpty(searchCluster.getId())) {
      return "The search cluster has no id";
    }
    if (Strings.isNullOrEmpty(searchCluster.getConnectString())) {
      return "Search cluster '" + searchCluster.getId() + "' has no connect string";
    }
    if (Boolean.FALSE.equals(searchCluster.getValidateCluster())) {
      return null;
    }
    try {
      return Boolean.TRUE.equals(searchCluster.isCloud()) ? validateCloud(searchCluster) : validateStandalone(searchCluster);
    } catch (Exception e) {
      return "Search cluster '" + searchCluster.getId() + "' at " + searchCluster.getConnectString() + " is not reachable: " + e;
    }
  }

  private String validateCloud(SearchCluster searchCluster) throws Exception {
    int timeout = searchCluster.getZkConnectTimeout() == null ? DEFAULT_TIMEOUT_MS : searchCluster.getZkConnectTimeout();
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(searchCluster.getConnectString(), timeout, timeout, new RetryOneTime(100))) {
      zk.start();
      if (!zk.blockUntilConnected(timeout, TimeUnit.MILLISECONDS)) {
        return "Cannot connect to ZooKeeper at " + searchCluster.getConnectString();
      }
      if (zk.checkExists().forPath("/live_nodes") == null || zk.getChildren().forPath("/live_nodes").isEmpty()) {
        return "No live Solr nodes under ZooKeeper at " + searchCluster.getConnectString();
      }
      return null;
    }
  }

  private String validateStandalone(SearchCluster searchCluster) throws Exception {
    String base = searchCluster.getConnectString().replaceAll("/+$", "");
    HttpURLConnection connection = (HttpURLConnection) new URL(base + "/admin/info/system?wt=json").openConnection();
    connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
    connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
    try {
      int status = connection.getResponseCode();
      // 401/403: Solr is there but wants credentials, which the cluster's auth config supplies.
      return status == 200 || status == 401 || status == 403 ? null : "Solr at " + base + " answered HTTP " + status;
    } finally {
      connection.disconnect();
    }
  }
}
