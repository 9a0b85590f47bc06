/*
 * Starts a one-node Solr cluster and points the Fusion ZooKeeper properties at its ZooKeeper
 * before getting the process-wide injector. Through the injector it registers the default search
 * cluster, creates the "library" collection and stores a pipeline that renames "name" to "title_s"
 * before its solr-index stage. Two rows are then written with the "ixsadex.fusion.index.local"
 * format and looked up in Solr by the renamed field. System and configuration properties are
 * process-wide and are cleared in finally so later tests don't see them.
 */
package ixsadex.fusion.index.local;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.google.inject.Injector;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.index.IndexPipelineDefinitionStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.spark.LocalFusionInjector;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.LifecycleManager;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocumentList;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The "ixsadex.fusion.index.local" Spark data source sends each row of a DataFrame through an
 * index pipeline run in the Spark JVM itself (LocalFusionInjector's Fusion system, found through
 * the ZooKeeper named by "zkhost"), whose solr-index stage writes the documents into the collection.
 */
public class LocalPipelineDataSourceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void dataFrameIsIndexedThroughALocalPipeline() throws Throwable {
    // Set before the cluster and the injector are created, so whatever reads var.dir sees the
    // temporary folder.
    System.setProperty("var.dir", tmp.getRoot().getPath());
    // Builds one Jetty node under the "/solr" context, with its files in its own subfolder of the
    // temporary folder.
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    SparkSession spark = null;
    Injector injector = null;
    try {
      String zkhost = solr.getZkServer().getZkHost();
      ConfigurationManager.getConfigInstance().setProperty("curator.zk.connect", zkhost);
      ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.solr.zk.connect", solr.getZkServer().getZkAddress());
      // Obtained only after both ZooKeeper properties are set, so the system it builds sees them.
      injector = LocalFusionInjector.get();
      injector.getInstance(SearchClusterStore.class).putItem(SearchCluster.DEFAULT_CLUSTER,
          new SearchCluster(SearchCluster.DEFAULT_CLUSTER, solr.getZkServer().getZkAddress(), true, null), -1, true);
      injector.getInstance(CollectionManager.class).getCreateBuilder().build()
          .apply(ItemReadStore.ItemAndVersion.of(new Collection("library"), -1));
      // Blocks until the collection's single shard has its one active replica, so the write does
      // not race collection creation.
      solr.waitForActiveCollection("library", 1, 1);
      // The field-mapping stage moves "name" to "title_s", then the solr-index stage writes the
      // result. A row ("b2", "Emma") is therefore stored with id b2 and title_s Emma.
      injector.getInstance(IndexPipelineDefinitionStore.class).putItem("library-docs", ObjectMapperFactory.create().readValue(
          "{\"id\":\"library-docs\",\"stages\":[{\"type\":\"field-mapping\",\"id\":\"map\",\"mappings\":"
              + "[{\"source\":\"name\",\"target\":\"title_s\",\"operation\":\"move\"}]},{\"type\":\"solr-index\",\"id\":\"solr\"}]}",
          IndexPipelineDefinition.class));

      spark = SparkSession.builder().master("local[1]").appName("LocalPipelineDataSourceTest")
          .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate();
      StructType schema = new StructType().add("id", DataTypes.StringType).add("name", DataTypes.StringType);
      // zkhost must name the same ZooKeeper the properties point at, and pipeline names the
      // definition stored above.
      spark.createDataFrame(Arrays.asList(RowFactory.create("b1", "Dune"), RowFactory.create("b2", "Emma")), schema)
          .write().format("ixsadex.fusion.index.local").option("zkhost", zkhost).option("collection", "library")
          .option("pipeline", "library-docs").save();

      // The commit makes the indexed documents visible to the query that follows.
      solr.getSolrClient().commit("library");
      // The query matches only if the mapping ran, since the rows carry "name" and not "title_s".
      SolrDocumentList found = solr.getSolrClient().query("library", new SolrQuery("title_s:Emma")).getResults();
      assertEquals(1, found.getNumFound());
      assertEquals("b2", found.get(0).getFirstValue("id"));
    } finally {
      // Spark stops first, then the injector's lifecycle, then Solr, which the system was still
      // connected to.
      if (spark != null) spark.stop();
      // the process-wide system (its Ignite node among others) stops with the test
      if (injector != null) injector.getInstance(LifecycleManager.class).close();
      solr.shutdown();
      ConfigurationManager.getConfigInstance().clearProperty("curator.zk.connect");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.solr.zk.connect");
      System.clearProperty("var.dir");
    }
  }
}
