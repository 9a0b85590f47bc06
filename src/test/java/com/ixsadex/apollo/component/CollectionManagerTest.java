package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.resources.CollectionResource;
import com.ixsadex.apollo.resources.SchemaResource;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Collections through the platform's collection manager, with its stores in ZooKeeper and the
 * default search cluster pointing at a SolrCloud: creating one creates its Solr collection,
 * deleting it removes both; a missing collection is a 404. Schema fields are added to a
 * collection, and a field whose type Solr does not know is refused. Stats count a collection's
 * documents.
 */
public class CollectionManagerTest {
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static CuratorComponent curator;
  private static ClientComponent clientComponent;
  private static SearchClusterComponent searchClusterComponent;
  private static CollectionStore collectionStore;
  private static CollectionManager manager;

  @BeforeClass
  public static void start() throws Exception {
    baseDir = Files.createTempDirectory("collections-test");
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();

    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    curator = new CuratorComponent(new EventBusDependencyManager(new EventBus()), curatorConfig, metrics,
        new CuratorComponent.InstrumentedBoundedExponentialBackoffRetry(curatorConfig, metrics), new CuratorDependencyComponent(curatorConfig));

    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusters = new SearchClusterStore.Cache(curator, metrics, mapper);
    clusters.init();
    collectionStore = new CollectionStore(curator, metrics, mapper);
    CollectionComponent collections = new CollectionComponent(curator, metrics, mapper);
    collections.init();
    ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clientComponent = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusterComponent = new SearchClusterComponent(clusters, collectionStore, collections, clientComponent, config,
        metrics, null, null, new AuthContextComponent());
    manager = new CollectionManager(collectionStore, searchClusterComponent, null, null, config, clientComponent,
        new DefaultInterProcessLockFactory(curator), null);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (searchClusterComponent != null) searchClusterComponent.shutdown();
    if (clientComponent != null) clientComponent.shutdown();
    if (curator != null) curator.get().close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void createThenDeleteCollection() throws Throwable {
    ItemReadStore.ItemAndVersion<Collection> created = manager.getCreateBuilder().build()
        .apply(ItemReadStore.ItemAndVersion.of(new Collection("products"), -1));
    assertEquals("products", created.get().solrParams.name);
    assertTrue(manager.collectionExists("products"));
    assertTrue(cluster.getSolrClient().getClusterStateProvider().getCollection("products") != null);

    manager.deleteCollection("products", true, false, false, created.version());
    assertFalse(manager.collectionExists("products"));
    assertFalse(searchClusterComponent.getSolrClientForSearchCluster(SearchCluster.DEFAULT_CLUSTER).collectionExists("products"));
  }

  @Test
  public void schemaFieldsAreAddedAndBadOnesRefused() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("articles"), -1));
    SchemaResource schema = new SchemaResource(manager, searchClusterComponent, clientComponent, null, ObjectMapperFactory.create());

    schema.addField("articles", new Field("headline", "text_general"));
    assertTrue(schema.getFields("articles").stream().anyMatch(f -> "headline".equals(f.name) && "text_general".equals(f.type)));
    try {
      schema.addField("articles", new Field("headline", "text_general"));
      fail("expected a conflict");
    } catch (RESTError e) {
      assertEquals(409, e.getHttpStatus());
    }
    try {
      schema.addField("articles", new Field("body", "no_such_type"));
      fail("expected an error for an unknown field type");
    } catch (RESTError e) {
      assertTrue(e.getHttpStatus() >= 400);
    }
    assertFalse(schema.getFields("articles").stream().anyMatch(f -> "body".equals(f.name)));
  }

  @Test
  public void statsCountTheDocumentsOfACollection() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("news"), -1));
    for (String id : new String[] {"n1", "n2", "n3"}) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", id);
      cluster.getSolrClient().add("news", doc);
    }
    cluster.getSolrClient().commit("news");
    CollectionResource resource = new CollectionResource(null, manager, collectionStore, null, searchClusterComponent,
        clientComponent, new CollectionMetricHelper(searchClusterComponent), ObjectMapperFactory.create(), null);

    assertEquals(Long.valueOf(3), resource.getCollectionMetrics("news").getDocumentCount());
    try {
      resource.getCollectionMetrics("no-such-collection");
      fail("expected a 404");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  @Test
  public void deletingAMissingCollectionIsNotFound() throws Exception {
    try {
      manager.deleteCollection("no-such-collection", true, false, false, -1);
      fail("expected a 404");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
