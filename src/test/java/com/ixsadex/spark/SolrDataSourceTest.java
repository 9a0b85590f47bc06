/*
 * Tests the "solr" Spark data source against a one-node SolrCloud cluster and a local Spark
 * session, both started once per class. The cluster gets its config set from a zip on the
 * classpath and a "products" collection. The first test writes rows, commits, reads them back and
 * filters them. The second loads an "items" collection into a temp view and installs the push-down
 * strategy only around its SQL queries.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.ixsadex.spark.sql.DefaultSolrDataFrameProvider;
import com.ixsadex.spark.sql.SolrPushdownStrategy;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "solr" Spark data source the Spark jobs and the SQL engine read and write collections with:
 * a DataFrame written into a collection is read back with its types, and a filter on it runs.
 */
public class SolrDataSourceTest {
  /**
   * Shared by all tests: created in start and released in stop.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static SparkSession spark;

  @BeforeClass
  public static void start() throws Exception {
    // One temporary directory holds both the cluster's node data and the unpacked config set, so
    // stop removes everything at once.
    baseDir = Files.createTempDirectory("solr-datasource");
    cluster = new MiniSolrCloudCluster(1, baseDir.resolve("solr"), JettyConfig.builder().setContext("/solr").build());
    Path conf = Files.createDirectories(baseDir.resolve("conf"));
    // Copies each zip entry into conf under its own name; Files.copy reads the ZipInputStream only
    // up to the end of the current entry.
    try (ZipInputStream zip = new ZipInputStream(SolrDataSourceTest.class.getClassLoader()
        .getResourceAsStream("solr/conf/8.11.2.zip"))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Files.copy(zip, conf.resolve(entry.getName()));
      }
    }
    // Uploaded under the name "conf", which both createCollection calls refer to.
    cluster.uploadConfigSet(conf, "conf");
    // One shard, one replica; waiting for it to be active keeps writes from racing collection
    // creation.
    CollectionAdminRequest.createCollection("products", "conf", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection("products", 1, 1);
    // One local worker thread, no UI, a loopback driver host and a single shuffle partition keep
    // the session small and self-contained.
    spark = SparkSession.builder().master("local[1]").appName("SolrDataSourceTest")
        .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
        .config("spark.sql.shuffle.partitions", "1").getOrCreate();
  }

  @AfterClass
  public static void stop() throws Exception {
    // Null checks cover a start that failed partway.
    if (spark != null) spark.stop();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void dataFrameIsWrittenToACollectionAndReadBack() throws Exception {
    // The data source finds the collection through the cluster's ZooKeeper address.
    String zkhost = cluster.getZkServer().getZkAddress();
    StructType schema = new StructType().add("id", DataTypes.StringType).add("name_s", DataTypes.StringType)
        .add("price_d", DataTypes.DoubleType);
    List<Row> rows = Arrays.asList(RowFactory.create("1", "lamp", 25.0), RowFactory.create("2", "cup", 4.5),
        RowFactory.create("3", "chair", 80.0));
    spark.createDataFrame(rows, schema).write().format("solr").option("zkhost", zkhost)
        .option("collection", "products").mode(SaveMode.Append).save();
    // Explicit commit so the read sees the written documents.
    cluster.getSolrClient().commit("products");

    Dataset<Row> products = spark.read().format("solr").option("zkhost", zkhost).option("collection", "products")
        .option("fields", "id,name_s,price_d").load();

    assertEquals(3, products.count());
    // price_d > 10 keeps lamp (25.0) and chair (80.0) and drops cup (4.5); ordering by price gives
    // lamp, chair.
    List<String> expensive = products.filter("price_d > 10").orderBy("price_d").select("name_s").collectAsList()
        .stream().map(r -> r.getString(0)).collect(Collectors.toList());
    assertEquals(Arrays.asList("lamp", "chair"), expensive);
  }

  /** SQL that the SQL engine's push-down strategy runs in Solr gives the rows Spark would. */
  @Test
  public void sqlPushedDownToSolrKeepsItsRows() throws Exception {
    String zkhost = cluster.getZkServer().getZkAddress();
    // A separate collection keeps these rows apart from products.
    CollectionAdminRequest.createCollection("items", "conf", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection("items", 1, 1);
    StructType schema = new StructType().add("id", DataTypes.StringType).add("name_s", DataTypes.StringType)
        .add("qty_i", DataTypes.IntegerType);
    spark.createDataFrame(Arrays.asList(RowFactory.create("1", "cap", 5), RowFactory.create("2", "cup", 1),
        RowFactory.create("3", "cop", null), RowFactory.create("4", "clip", 3)), schema).write().format("solr")
        .option("zkhost", zkhost).option("collection", "items").mode(SaveMode.Append).save();
    cluster.getSolrClient().commit("items");
    spark.read().format("solr").option("zkhost", zkhost).option("collection", "items")
        .option("fields", "id,name_s,qty_i").load().createOrReplaceTempView("items");
    DefaultSolrDataFrameProvider provider = new DefaultSolrDataFrameProvider(spark, null, new BaseConfiguration());
    // Installed on the shared session and removed in finally so other tests plan queries without
    // it.
    SolrPushdownStrategy.addPushdownStrategyIfNeeded(spark.sqlContext(), provider);
    try {
      provider.setHandleUnlimitedSelect(1);
      // a null qty_i is not unequal to 5
      assertEquals(Arrays.asList("2", "4"), column("SELECT id FROM items WHERE qty_i <> 5 LIMIT 10"));
      // The single-character wildcard matches cap, cup and cop but not clip. In the HAVING query
      // every name occurs once, so count(*) > 1 never holds, and only cap's sum of 5 exceeds 4.
      assertEquals(Arrays.asList("1", "2", "3"), column("SELECT id FROM items WHERE name_s LIKE 'c_p' LIMIT 10"));
      // the side Solr's having() can't check is not dropped from the OR
      assertEquals(Arrays.asList("cap"),
          column("SELECT name_s FROM items GROUP BY name_s HAVING count(*) > 1 OR 4 < sum(qty_i)"));
    } finally {
      SolrPushdownStrategy.removePushdownStrategyIfExists(spark.sqlContext());
    }
  }

  /**
   * Takes the first column as strings and sorts it, so assertions don't depend on the order rows
   * come back in.
   */
  private static List<String> column(String sql) {
    return spark.sql(sql).collectAsList().stream().map(r -> r.getString(0)).sorted().collect(Collectors.toList());
  }
}
