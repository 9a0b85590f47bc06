package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Checks that a search cluster can be reached before it is stored: a SolrCloud cluster must have
 * live Solr nodes in its ZooKeeper, a standalone Solr must answer its system info request.
 */
@Singleton
public class SearchClusterValidator {
  private static final int TIMEOUT_MS = 10000;

  /**
   * The ZooKeeper settings of a cloud cluster: its connect string and, when set, its timeouts.
   */
  public static SolrCloudClient.ZkConnectConfig getZkConnectConfig(SearchCluster searchCluster) {
    return new SolrCloudClient.ZkConnectConfig.Builder(searchCluster.getConnectString())
        .clientTimeout(searchCluster.getZkClientTimeout())
        .connectTimeout(searchCluster.getZkConnectTimeout())
        .build();
  }

  /**
   * @return null when the cluster is usable (or asks not to be validated), else the reason it is not
   */
  public String validate(SearchCluster searchCluster) {
    if (searchCluster.getId() == null || searchCluster.getId().trim().isEmpty()) {
      return "A search cluster needs an id";
    }
    String connectString = searchCluster.getConnectString();
    if (connectString == null || connectString.trim().isEmpty()) {
      return "Search cluster '" + searchCluster.getId() + "' has no connectString";
    }
    if (Boolean.FALSE.equals(searchCluster.getValidateCluster())) {
      return null;
    }
    try {
      return Boolean.TRUE.equals(searchCluster.isCloud()) ? validateCloud(connectString) : validateStandalone(connectString);
    } catch (Exception e) {
      return "Could not reach " + connectString + ": " + e;
    }
  }

  private String validateCloud(String zkConnect) throws Exception {
    try (CuratorFramework curator = CuratorFrameworkFactory.builder().connectString(zkConnect)
        .connectionTimeoutMs(TIMEOUT_MS).sessionTimeoutMs(TIMEOUT_MS).retryPolicy(new RetryOneTime(500)).build()) {
      curator.start();
      if (curator.checkExists().forPath("/live_nodes") == null) {
        return "No SolrCloud found in ZooKeeper at " + zkConnect;
      }
      List<String> liveNodes = curator.getChildren().forPath("/live_nodes");
      return liveNodes.isEmpty() ? "No live Solr nodes registered in ZooKeeper at " + zkConnect : null;
    }
  }

  private String validateStandalone(String solrUrl) throws Exception {
    String base = solrUrl.endsWith("/") ? solrUrl.substring(0, solrUrl.length() - 1) : solrUrl;
    HttpGet request = new HttpGet(base + "/admin/info/system?wt=json");
    request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
        .setConnectionRequestTimeout(TIMEOUT_MS).build());
    try (CloseableHttpClient client = HttpClients.createMinimal();
         CloseableHttpResponse response = client.execute(request)) {
      int status = response.getStatusLine().getStatusCode();
      return status == 200 ? null : "Solr at " + solrUrl + " answered with HTTP " + status;
    }
  }
}
