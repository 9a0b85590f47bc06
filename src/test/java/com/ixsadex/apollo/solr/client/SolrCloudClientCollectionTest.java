/*
 * Runs a one-node MiniSolrCloudCluster once for the class and drives a collection's lifecycle
 * through SolrCloudClient, checking ZooKeeper directly for the config set. startSolr builds the
 * class-wide fields in dependency order: the cluster, then the Jersey client, then SolrCloudClient
 * on the cluster's ZooKeeper address. stopSolr closes them in reverse.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.JerseyClientFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.client.Client;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Solr collection comes and goes through the platform's SolrCloud client: creating it uploads
 * the bundled config set to ZooKeeper (ConfigSetUploader), deleting it with its configs removes
 * both again.
 */
public class SolrCloudClientCollectionTest {
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static Client jersey;
  private static SolrCloudClient client;

  @BeforeClass
  public static void startSolr() throws Exception {
    baseDir = Files.createTempDirectory("solrcloud-test");
    // One Jetty node under the context /solr, with its data kept in the temporary baseDir.
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    jersey = JerseyClientFactory.create(metrics, new ObjectMapper(), null);
    client = new SolrCloudClient(new SolrCloudClient.ZkConnectConfig.Builder(cluster.getZkServer().getZkAddress()).build(),
        jersey, metrics);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    // The null checks let teardown run even when startSolr stopped partway.
    if (client != null) client.close();
    if (jersey != null) jersey.close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void createAndDeleteCollectionWithItsConfigSet() throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = "products";
    cmd.numShards = 1;
    cmd.replicationFactor = 1;
    // Only the name, shard count and replication factor are set. The config set name is left to
    // the client, and the assertions below show it equals the collection name.
    client.createCollection(cmd);

    assertTrue(client.collectionExists("products"));
    assertEquals("products", client.getConfigSetManager().getConfigSetForCollection("products"));
    // This is read straight from ZooKeeper, so it does not rely on the client's own view of the
    // upload.
    assertTrue(cluster.getZkClient().exists("/configs/products/solrconfig.xml", true));
    assertTrue(client.getSolrConfigAPI().isSchemaApiEnabled("products"));

    // true asks for the collection's configs to go as well. The last assertion shows the whole
    // /configs/products node is gone, not just the collection.
    client.deleteCollection("products", true);
    assertFalse(client.collectionExists("products"));
    assertFalse(cluster.getZkClient().exists("/configs/products", true));
  }
}
