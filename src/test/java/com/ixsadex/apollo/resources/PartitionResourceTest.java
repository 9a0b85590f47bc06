package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.solr.client.CollectionsAPI;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import javax.ws.rs.client.Client;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time partitions of a collection: a document of a day creates that day's partition (a Solr
 * collection) and points the collection's alias at it; the partitions resource lists and deletes
 * them.
 */
public class PartitionResourceTest {
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static Client jersey;
  private static SolrCloudClient client;

  @BeforeClass
  public static void startSolr() throws Exception {
    baseDir = Files.createTempDirectory("partitions-test");
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    jersey = JerseyClientFactory.create(metrics, new ObjectMapper(), null);
    client = new SolrCloudClient(new SolrCloudClient.ZkConnectConfig.Builder(cluster.getZkServer().getZkAddress()).build(),
        jersey, metrics);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    if (client != null) client.close();
    if (jersey != null) jersey.close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void listAndDeletePartitions() throws Throwable {
    // The collection itself and its signals collection stand beside its partitions, and are none.
    for (String name : new String[] {"logs", "logs_signals"}) {
      CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
      cmd.name = name;
      cmd.numShards = 1;
      cmd.replicationFactor = 1;
      client.createCollection(cmd);
    }
    PartitionByTimeFeature feature = PartitionByTimeFeature.fromFeature(
        new Feature("partitionByTime", "logs", Collections.singletonMap("timePeriod", "1DAYS"), true));
    PartitionByTimeAssignmentStrategy strategy = new PartitionByTimeAssignmentStrategy(client, feature, null, "logs");
    PartitionResource resource = new PartitionResource(null, new StrategyOnly(strategy), null);

    PipelineDocument doc = new PipelineDocument("doc-1");
    doc.addField("timestamp_tdt", Date.from(Instant.parse("2020-01-31T10:00:00Z")));
    assertEquals("logs_2020_01_31", strategy.getOrCreatePartitionForDoc(doc));

    assertEquals(Collections.singletonList("logs_2020_01_31"), resource.getPartitions("logs"));
    assertTrue(client.collectionExists("logs_2020_01_31"));
    assertEquals("logs_2020_01_31", new CollectionAdminRequest.ListAliases().process(cluster.getSolrClient()).getAliases().get("logs"));

    resource.deletePartition("logs", "logs_2020_01_31");
    assertEquals(Collections.emptyList(), resource.getPartitions("logs"));
    assertFalse(client.collectionExists("logs_2020_01_31"));
  }

  /** Answers every collection with the one time-partitioning strategy. */
  private static class StrategyOnly extends SearchClusterComponent {
    private final DocumentAssignmentStrategy strategy;

    StrategyOnly(DocumentAssignmentStrategy strategy) {
      super(null, null, null, null, null, new MetricRegistry(), null, null, null);
      this.strategy = strategy;
    }

    @Override
    public DocumentAssignmentStrategy getDocumentAssignmentStrategy(String collectionId) {
      return strategy;
    }
  }
}
