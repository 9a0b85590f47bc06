/*
 * Starts a one-node SolrCloud cluster once for the class, uploads a config set unzipped from the
 * test classpath, creates the blob collection and builds the catalog resource over a Solr blob
 * store. The store's client factory hands back the cluster's own client. The single test creates
 * and reads a project and a table through the resource, then expects three refusals as RESTError
 * statuses: 400 for a table name reused in another project, 400 for a name with a space, and 404
 * for a table looked up in the wrong project. All static fields are set in start() and torn down
 * in stop().
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.blob.SolrBlobStore;
import com.ixsadex.apollo.catalog.AnalyticsCatalogStore;
import com.ixsadex.apollo.catalog.QueryExecutor;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.component.BlobConfiguration;
import com.ixsadex.apollo.component.BufferingSolrServer;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Analytics catalog projects and data assets through the catalog resource (/catalog), kept as
 * blobs in the Solr blob store: created, found and read back; names must be words and table names
 * unique across projects.
 */
public class AnalyticsCatalogResourceTest {
  /**
   * Temporary root that holds both the Solr node's files and the unzipped config set; stop()
   * deletes it.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static SolrBlobStore blobs;
  private static AnalyticsCatalogResource resource;

  @BeforeClass
  public static void start() throws Exception {
    baseDir = Files.createTempDirectory("catalog-test");
    // One Jetty node under context /solr, keeping its data in baseDir/solr.
    cluster = new MiniSolrCloudCluster(1, baseDir.resolve("solr"), JettyConfig.builder().setContext("/solr").build());
    // The config set must be uploaded under the name "blobs" before the collection on the next
    // lines is created from it.
    cluster.uploadConfigSet(unzipBundledConfigSet(baseDir.resolve("conf")), "blobs");
    BlobConfiguration config = new BlobConfiguration();
    // One shard and one replica, the same counts waitForActiveCollection waits for. The collection
    // name is the default from a fresh BlobConfiguration, which is also the config handed to the
    // store below, so both use the same collection.
    CollectionAdminRequest.createCollection(config.solrCollection, "blobs", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection(config.solrCollection, 1, 1);
    // Requests sent through this client without a collection name go to the blob collection.
    cluster.getSolrClient().setDefaultCollection(config.solrCollection);
    blobs = new SolrBlobStore(new TestSolrClientFactory(cluster.getSolrClient()), config, null, null);
    ObjectMapper mapper = ObjectMapperFactory.create();
    AnalyticsCatalogStore store = new AnalyticsCatalogStore(blobs, mapper);
    // no SQL engine: project and new table assets are only registered with it once it has loaded
    // the project
    resource = new AnalyticsCatalogResource(
        new DefaultServiceInstanceFactory(new ConfigurationComponent(new ZooKeeperConfigurationComponent(), new MetricRegistry())),
        store, new QueryExecutor(store, null, null, mapper, null), null, null, null);
  }

  @AfterClass
  public static void stop() throws Exception {
    // The null checks cover a start() that threw before these fields were set.
    if (blobs != null) blobs.shutdown();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  /**
   * Only the project and table name vary; the fixed fields, such as format "solr" and the single
   * tag "shop", let the test check what it reads back.
   */
  private static DataAsset table(String project, String name) {
    return new DataAsset(project, name, DataAsset.DataAssetType.table, "orders of the shop", "orders", null, null,
        Collections.singletonList("shop"), "solr", null, null, null, false, null, null, null, null);
  }

  @Test
  public void projectsAndTablesAreStoredAndFound() throws Throwable {
    resource.createProject(new DataAsset("sales", "sales data"));
    // The asset id joins project and table name with a dot, so "sales" and "orders" give
    // "sales.orders".
    DataAsset created = resource.createAsset("sales", table("sales", "orders"));
    assertEquals("sales.orders", created.id);

    assertEquals("sales data", resource.getProject("sales").description);
    DataAsset read = resource.getAsset("sales", "orders");
    assertEquals("solr", read.format);
    assertEquals(Collections.singletonList("shop"), read.tags);
    // Checks containment only, so other projects in the store do not break the assertion.
    List<String> projects = resource.getProjects().stream().map(a -> a.name).collect(Collectors.toList());
    assertTrue(projects.toString(), projects.contains("sales"));

    resource.createProject(new DataAsset("hr", "people"));
    try {
      // Same table name in a second project: the message names the project that already holds it,
      // which shows table names are unique across projects, not per project.
      resource.createAsset("hr", table("hr", "orders"));
      fail("a table name was used twice");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
      assertTrue(e.getMessage(), e.getMessage().contains("already exists in catalog project sales"));
    }
    try {
      // The space makes "staff list" more than one word, so the asset is refused with 400.
      resource.createAsset("hr", table("hr", "staff list"));
      fail("a table name that is not a word was accepted");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
    }
    try {
      // hr has no orders table, since its creation failed above; the lookup is scoped to the
      // project and gives 404 even though sales.orders exists.
      resource.getAsset("hr", "orders");
      fail("a table of another project was found");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  /**
   * Files.copy without a replace option refuses to overwrite, so dir must not hold these files
   * yet; the fresh temp directory ensures that.
   */
  private static Path unzipBundledConfigSet(Path dir) throws Exception {
    Files.createDirectories(dir);
    try (ZipInputStream zip = new ZipInputStream(AnalyticsCatalogResourceTest.class.getClassLoader()
        .getResourceAsStream("solr/conf/8.11.2.zip"))) {
      // Each getNextEntry positions the stream at one entry's data, and Files.copy reads only to
      // that entry's end, so every entry becomes its own file in dir.
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Files.copy(zip, dir.resolve(entry.getName()));
      }
    }
    return dir;
  }

  /** Sends everything to the test cluster's blob collection. */
  private static class TestSolrClientFactory implements SolrClientFactory {
    /**
     * The cluster's client, returned for every collection id.
     */
    private final SolrClient client;

    TestSolrClientFactory(SolrClient client) {
      this.client = client;
    }

    @Override
    public SolrClient getSolrServer(String collectionId) {
      return client;
    }

    @Override
    public BufferingSolrServer getBufferingSolrServer(String collectionId) {
      // This and the two Apollo client lookups throw, so any use of them during the test fails it
      // at once.
      throw new UnsupportedOperationException();
    }

    @Override
    public int getCommitWithin(String collectionId) {
      return 1000;
    }

    @Override
    public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForCollection(String collectionId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForSearchCluster(String clusterId) {
      throw new UnsupportedOperationException();
    }
  }
}
