/*
 * Integration tests that drive the collection, schema, feature, synonyms, blob, taxonomy, Solr
 * proxy and autocomplete code against a one-node MiniSolrCloudCluster, whose embedded ZooKeeper
 * also holds the platform's own stores. start builds one shared chain per class in dependency
 * order: Curator on that ZooKeeper, the default search cluster record, the collection store and
 * view, configuration, HTTP clients, the search cluster component and the collection manager; stop
 * closes them in reverse. Most tests call resources and components directly as plain objects. When
 * a resource reaches another service, serve runs the callee over HTTP and registers it in the
 * ZooKeeper service registry so the call can find it. Apart from products, collections stay until
 * the cluster shuts down, so each test that creates one uses its own name.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.autocomplete.AutocompleteSetupBarrier;
import com.ixsadex.apollo.autocomplete.impl.AutocompleteSetupRunnable;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteComponent;
import com.ixsadex.apollo.blob.SolrBlobStore;
import com.ixsadex.apollo.blob.message.handler.DefaultBlobResourceMessageHandler;
import com.ixsadex.apollo.common.autocomplete.AutocompleteQuery;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymEntry;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymFile;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Category;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.links.DefaultLinkManager;
import com.ixsadex.apollo.links.LinkCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkStore;
import com.ixsadex.apollo.message.DefaultMessageBus;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.resources.BlobResource;
import com.ixsadex.apollo.resources.CollectionResource;
import com.ixsadex.apollo.resources.FeatureResource;
import com.ixsadex.apollo.resources.ManagedSchemaResource;
import com.ixsadex.apollo.resources.SchemaResource;
import com.ixsadex.apollo.resources.SearchLogsResource;
import com.ixsadex.apollo.resources.SignalsCollectionsTest;
import com.ixsadex.apollo.resources.SolrConfigResource;
import com.ixsadex.apollo.resources.SynonymsResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.resources.TaxonomyResource;
import com.ixsadex.apollo.resources.deprecated.StopwordsResource;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.SolrConfigAPI;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.collection.PartitionByTimeFeatureSpecProvider;
import com.ixsadex.apollo.service.collection.features.provider.SearchLogsFeatureSpecProvider;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.config.ConfigurationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collection and Solr data jobs in process, with the platform's stores in ZooKeeper and the
 * default search cluster pointing at a SolrCloud. Collections through the collection manager: creating one creates its Solr collection,
 * deleting it removes both; a missing collection is a 404. Schema fields are added to a
 * collection, and a field whose type Solr does not know is refused. Stats count a collection's
 * documents, and the Solr proxy passes a query through to the collection. A taxonomy is kept in
 * the collection's stored-parameters collection. A JDBC driver blob reaches its handler, which
 * records the jar's driver classes. The synonyms editor loads a collection's synonyms file into a branch collection,
 * takes an edit there and saves it back to the file. Enabling a collection's search-logs feature runs its callback on the search-logs
 * service, found in the registry, which creates the logs collection. The dynamic schema feature's callback switches the
 * collection's Schema API off and on in its Solr config, and fields go in once it is on. The system autocomplete suggests its documents by prefix.
 */
public class SolrDataJobsTest {
  /**
   * Temporary home of the Solr node; deleted in stop.
   */
  private static Path baseDir;
  /**
   * One Solr node; its embedded ZooKeeper serves Solr and, through curator, the platform's stores.
   */
  private static MiniSolrCloudCluster cluster;
  private static CuratorComponent curator;
  private static ClientComponent clientComponent;
  private static SearchClusterComponent searchClusterComponent;
  private static CollectionStore collectionStore;
  /**
   * Collection view that waitForCollection polls, because a collection just created through the
   * manager may not show there yet.
   */
  private static CollectionComponent collections;
  /**
   * Shared manager built with no feature store, call factory or link manager; the feature tests
   * build their own manager that has them.
   */
  private static CollectionManager manager;
  private static ConfigurationComponent config;

  @BeforeClass
  public static void start() throws Exception {
    baseDir = Files.createTempDirectory("collections-test");
    // A single Jetty node under the /solr context, so the cluster starts with one node.
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();

    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // Curator is pointed at the cluster's own ZooKeeper, so the platform's records and Solr's
    // cluster state live side by side.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    curator = new CuratorComponent(new EventBusDependencyManager(new EventBus()), curatorConfig, metrics,
        new CuratorComponent.InstrumentedBoundedExponentialBackoffRetry(curatorConfig, metrics), new CuratorDependencyComponent(curatorConfig));

    // The default search cluster record is written before the cluster cache below is created and
    // initialised, so that cache resolves the default cluster to this SolrCloud's ZooKeeper.
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusters = new SearchClusterStore.Cache(curator, metrics, mapper);
    // init loads the cache from ZooKeeper; the search cluster component below reads clusters
    // through it.
    clusters.init();
    collectionStore = new CollectionStore(curator, metrics, mapper);
    collections = new CollectionComponent(curator, metrics, mapper);
    // The collection view must be initialised before the components that are handed it are used.
    collections.init();
    config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clientComponent = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusterComponent = new SearchClusterComponent(clusters, collectionStore, collections, clientComponent, config,
        metrics, null, null, new AuthContextComponent());
    // Locks for collection changes are taken in ZooKeeper through the shared curator.
    manager = new CollectionManager(collectionStore, searchClusterComponent, null, null, config, clientComponent,
        new DefaultInterProcessLockFactory(curator), null);
  }

  @AfterClass
  public static void stop() throws Exception {
    // Each field is checked for null, because if start failed part way the later fields were never
    // set; teardown runs in the reverse order of construction.
    if (searchClusterComponent != null) searchClusterComponent.shutdown();
    if (clientComponent != null) clientComponent.shutdown();
    // curator.get() yields the underlying client, which is what holds the ZooKeeper connection.
    if (curator != null) curator.get().close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void createThenDeleteCollection() throws Throwable {
    // Creation goes through the manager's create function, which takes the new collection paired
    // with a version and returns the stored item with its version.
    ItemReadStore.ItemAndVersion<Collection> created = manager.getCreateBuilder().build()
        .apply(ItemReadStore.ItemAndVersion.of(new Collection("products"), -1));
    // No Solr parameters were given, and the created item's Solr collection name comes out equal
    // to the collection id.
    assertEquals("products", created.get().solrParams.name);
    assertTrue(manager.collectionExists("products"));
    // Checked in Solr's own cluster state as well, not only in the manager's records.
    assertTrue(cluster.getSolrClient().getClusterStateProvider().getCollection("products") != null);

    // The version returned by the create step is passed back to the delete.
    manager.deleteCollection("products", true, false, false, created.version());
    assertFalse(manager.collectionExists("products"));
    // Absence is confirmed through the search cluster's Solr client, so both the record and the
    // Solr collection are shown to be gone.
    assertFalse(searchClusterComponent.getSolrClientForSearchCluster(SearchCluster.DEFAULT_CLUSTER).collectionExists("products"));
  }

  /** Through the collections resource: a collection made there is listed, read and overwritten; a missing one is a 404. */
  @Test
  public void collectionsAreListedReadAndOverwritten() throws Throwable {
    // Built by hand; the nulls are collaborators these calls do not reach.
    CollectionResource resource = new CollectionResource(null, manager, collectionStore, null, searchClusterComponent,
        clientComponent, new CollectionMetricHelper(searchClusterComponent), ObjectMapperFactory.create(), null);
    // crudHelper is a private field the constructor does not take, so it is set by reflection with
    // the helper SignalsCollectionsTest builds.
    java.lang.reflect.Field crudHelper = CollectionResource.class.getDeclaredField("crudHelper");
    crudHelper.setAccessible(true);
    crudHelper.set(resource, SignalsCollectionsTest.crudHelper(ObjectMapperFactory.create()));

    resource.createCollection(new Collection("music"), true);
    assertTrue(resource.getCollections(null).stream().anyMatch(c -> "music".equals(c.id)));
    Collection music = resource.getCollection("music");
    // The read copy is changed and written back whole; IfMatchHeader.DEFAULT is passed as the
    // version condition.
    music.commitWithin = 5000;
    resource.overwriteCollection("music", IfMatchHeader.DEFAULT, music);
    // Reading again shows the overwrite was stored, not just kept in the local object.
    assertEquals(Integer.valueOf(5000), resource.getCollection("music").commitWithin);
    try {
      resource.getCollection("no-such-collection");
      fail("expected a 404");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  @Test
  public void schemaFieldsAreAddedAndBadOnesRefused() throws Throwable {
    // The shared manager creates the collection, and the schema calls below go to its Solr
    // collection.
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("articles"), -1));
    SchemaResource schema = new SchemaResource(manager, searchClusterComponent, clientComponent, null, ObjectMapperFactory.create());

    // text_general is a field type the collection's schema knows, so this add succeeds.
    schema.addField("articles", new Field("headline", "text_general"));
    assertTrue(schema.getFields("articles").stream().anyMatch(f -> "headline".equals(f.name) && "text_general".equals(f.type)));
    try {
      // Adding a field under an existing name is a conflict, reported as 409.
      schema.addField("articles", new Field("headline", "text_general"));
      fail("expected a conflict");
    } catch (RESTError e) {
      assertEquals(409, e.getHttpStatus());
    }
    try {
      // A type unknown to Solr is refused; only an error status of 400 or above is asserted, not
      // the exact code.
      schema.addField("articles", new Field("teaser", "no_such_type"));
      fail("expected an error for an unknown field type");
    } catch (RESTError e) {
      assertTrue(e.getHttpStatus() >= 400);
    }
    // The refused field must not be left half-added in the schema.
    assertFalse(schema.getFields("articles").stream().anyMatch(f -> "teaser".equals(f.name)));
  }

  @Test
  public void dynamicSchemaFeatureSwitchesTheSchemaApi() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("catalog"), -1));
    // ManagedSchemaResource is given the collection view, so the test waits until catalog appears
    // there.
    waitForCollection("catalog");
    ManagedSchemaResource dynamicSchema = new ManagedSchemaResource(collections, searchClusterComponent, null);
    SchemaResource schema = new SchemaResource(manager, searchClusterComponent, clientComponent, null, ObjectMapperFactory.create());
    // The cast reaches the Solr config API, so the assertions read the Schema API flag straight
    // from the collection's config.
    SolrConfigAPI solrConfig = ((SolrCloudClient) searchClusterComponent.getSolrClientForCollection("catalog")).getSolrConfigAPI();

    // Switched off first and then on, so the second step proves the callback turns the API back on
    // and not merely that it was already on.
    dynamicSchema.changeCallback(new Feature("dynamicSchema", "catalog", null, false));
    assertFalse(solrConfig.isSchemaApiEnabled("catalog"));

    dynamicSchema.changeCallback(new Feature("dynamicSchema", "catalog", null, true));
    assertTrue(solrConfig.isSchemaApiEnabled("catalog"));
    // The add succeeding after the API is on shows fields can be written once the feature is
    // enabled.
    schema.addField("catalog", new Field("sku", "string"));
    assertTrue(schema.getFields("catalog").stream().anyMatch(f -> "sku".equals(f.name)));
  }

  @Test
  public void synonymsAreEditedInABranchCollectionAndSavedToTheFile() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("garden"), -1));
    waitForCollection("garden");
    // the Solr config resource served over HTTP and registered, as the collections service does:
    // the synonyms editor reads and writes the file through it
    SolrConfigResource solrConfig = new SolrConfigResource(null, collections, searchClusterComponent);
    // Try-with-resources unregisters the service and stops its server even when an assertion
    // fails.
    try (Served served = serve(solrConfig)) {
      SynonymsResource synonyms = new SynonymsResource(manager, searchClusterComponent, config, clientComponent,
          new MetricRegistry(), curator, ObjectMapperFactory.create(), null);
      // Before any change of state, a collection's synonyms file reports NOT_READY.
      assertEquals(SynonymFile.State.NOT_READY, synonyms.getFile("garden", "synonyms.txt").state);
      // Moving to READY loads the file into a branch collection, checked here by its exact id.
      synonyms.changeState("garden", "synonyms.txt", new SynonymFile("synonyms.txt", SynonymFile.State.READY));
      assertTrue(manager.collectionExists("garden_syn_c3lub255bXMudHh0"));

      // An edit in the branch leaves the file unsaved, so the state turns to NOT_SAVED.
      synonyms.addSynonym("garden", "synonyms.txt", new SynonymEntry("s1", "spade, shovel"), true, "gardener");
      assertEquals(SynonymFile.State.NOT_SAVED, synonyms.getFile("garden", "synonyms.txt").state);
      // Asking for READY again saves the branch back to the file; the file is then read through
      // the served config resource.
      synonyms.changeState("garden", "synonyms.txt", new SynonymFile("synonyms.txt", SynonymFile.State.READY));
      assertEquals(SynonymFile.State.READY, synonyms.getFile("garden", "synonyms.txt").state);
      assertTrue(solrConfig.getConfigNodeAsString("garden", "synonyms.txt").contains("spade, shovel"));
    }
  }

  @Test
  public void enablingSearchLogsCreatesItsCollectionThroughTheFeatureCallback() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("shopfront"), -1));
    waitForCollection("shopfront");
    // A real link manager over ZooKeeper, because the feature manager and resources below are
    // given one.
    LinkManager links = linkManager();
    ObjectMapper mapper = ObjectMapperFactory.create();
    FeatureStore features = new FeatureStore(curator, mapper, new DefaultInterProcessLockFactory(curator));
    // The provider is built for its effect on the feature store; the instance itself is discarded.
    new SearchLogsFeatureSpecProvider(features);
    // feature callbacks are calls to a service found in the registry
    CollectionManager featureManager = new CollectionManager(collectionStore, searchClusterComponent, features,
        new CallFactory(Collections.singleton(new ServiceCallBuilder(new ServiceProviderCacheComponent(curator), clientComponent))),
        config, clientComponent, new DefaultInterProcessLockFactory(curator), links);
    CollectionResource resource = new CollectionResource(null, featureManager, collectionStore, features, searchClusterComponent,
        clientComponent, new CollectionMetricHelper(searchClusterComponent), mapper, links);

    // The search-logs resource is served and registered first, because the callback reaches it as
    // a service found in the registry.
    try (Served served = serve(new SearchLogsResource(config, collections, featureManager, collectionStore, null, links))) {
      Map<String, Object> body = new HashMap<>();
      body.put("enabled", true);
      body.put("strategy", "log");
      // The body carries the feature's settings; the collection id and feature name pick the
      // target.
      resource.overwriteFeature("shopfront", "searchLogs", true, IfMatchHeader.DEFAULT, body);
      // The enabled flag is read back from the stored collection record, not from the response.
      assertTrue(collectionStore.getItem("shopfront").get().getFeature("searchLogs").get().enabled);
      // The logs collection, named after the source collection with a _logs suffix, exists only if
      // the callback ran on the served service.
      assertTrue(manager.collectionExists("shopfront_logs"));
    }
    // Runs after the served resource is closed; a missing collection is refused with 404.
    try {
      resource.overwriteFeature("no-such-collection", "searchLogs", true, IfMatchHeader.DEFAULT, new HashMap<>());
      fail("a feature of a missing collection was set");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  /** The deprecated stopwords and synonyms resources write and read the collection's files through the Solr config service. */
  @Test
  public void deprecatedStopwordsAndSynonymsFiles() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("library"), -1));
    waitForCollection("library");
    // The deprecated resources read and write files through the Solr config service, so that
    // service is served and registered for the whole block.
    try (Served served = serve(new SolrConfigResource(null, collections, searchClusterComponent))) {
      StopwordsResource stopwords = new StopwordsResource(clientComponent, null);
      // The list written comes back in the same order.
      stopwords.put("library", Arrays.asList("a", "the"));
      assertEquals(Arrays.asList("a", "the"), stopwords.get("library"));

      // Fully qualified because the deprecated types share simple names with the SynonymsResource
      // and synonym types imported above.
      com.ixsadex.apollo.client.resources.deprecated.SynonymsClientResource.Synonym rule =
          new com.ixsadex.apollo.client.resources.deprecated.SynonymsClientResource.Synonym();
      rule.match = Arrays.asList("couch");
      rule.replace = Arrays.asList("sofa");
      com.ixsadex.apollo.resources.deprecated.SynonymsResource synonyms =
          new com.ixsadex.apollo.resources.deprecated.SynonymsResource(clientComponent, null);
      synonyms.put("library", Collections.singletonList(rule));
      // One rule with one match and one replacement exports as a single line with => between them,
      // ending in a newline.
      assertEquals("couch=>sofa\n", new String(synonyms.exportResource("library"), StandardCharsets.UTF_8));
    }
  }

  /** A resource served over HTTP at /v1 and registered as its service, as the API's services do. */
  private static Served serve(Object resource) throws Exception {
    // Port 0 lets Jetty pick a free port; the real port is read from the connector after start.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/v1");
    // The resource instance is registered as given, under /v1, so its paths are served from there.
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(resource))), "/*");
    server.setHandler(context);
    server.start();
    // The host, context path and port properties are set before the service instance is made from
    // config below.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    CuratorServiceRegistryComponent registry = new CuratorServiceRegistryComponent(curator);
    // The service is registered under the resource's class, which is how callers look it up.
    registry.registerService(new DefaultServiceInstanceFactory(config).create(resource.getClass()));
    // Cleanup unregisters first, then stops the server, then clears the global properties so a
    // later serve or test does not see a stale port.
    return () -> {
      registry.close();
      server.stop();
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
    };
  }

  /**
   * A single-method interface, so serve can return its cleanup as a lambda used in
   * try-with-resources.
   */
  private interface Served extends AutoCloseable {
  }

  /**
   * Polls up to 100 times, 100 ms apart, about 10 seconds in all; if the collection never appears
   * it returns quietly and the next step fails instead.
   */
  private static void waitForCollection(String id) throws Exception {
    for (int i = 0; i < 100 && !collections.getCollection(id).isPresent(); i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void statsCountTheDocumentsOfACollection() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("news"), -1));
    // Documents go straight to Solr through the cluster's client, bypassing the platform.
    for (String id : new String[] {"n1", "n2", "n3"}) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", id);
      cluster.getSolrClient().add("news", doc);
    }
    // The commit makes the three documents visible to the count.
    cluster.getSolrClient().commit("news");
    CollectionResource resource = new CollectionResource(null, manager, collectionStore, null, searchClusterComponent,
        clientComponent, new CollectionMetricHelper(searchClusterComponent), ObjectMapperFactory.create(), null);

    // The metrics count the collection's documents: 3 added, so 3 reported.
    assertEquals(Long.valueOf(3), resource.getCollectionMetrics("news").getDocumentCount());
    try {
      resource.getCollectionMetrics("no-such-collection");
      fail("expected a 404");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
    // the status is the Solr collection's cluster state
    assertEquals("active", resource.getCollectionStatus("news").shards.get("shard1").state);
  }

  /** The feature catalog lists the registered specs; a collection's feature is set, then reset to its spec. */
  @Test
  public void featureCatalogAndAFeatureResetToItsSpec() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("events"), -1));
    FeatureStore features = new FeatureStore(curator, ObjectMapperFactory.create(), new DefaultInterProcessLockFactory(curator));
    // Built for its effect of registering the partitionByTime spec in the store, as the catalog
    // check on the next line shows.
    new PartitionByTimeFeatureSpecProvider(features);
    assertTrue(new FeatureResource(features, null).listFeatures().stream().anyMatch(f -> "partitionByTime".equals(f.name)));
    CollectionResource resource = new CollectionResource(null, manager, collectionStore, features, searchClusterComponent,
        clientComponent, new CollectionMetricHelper(searchClusterComponent), ObjectMapperFactory.create(), null);

    Map<String, Object> body = new HashMap<>();
    body.put("enabled", true);
    body.put("timestampFieldName", "ts_tdt");
    // Sets the feature enabled with a timestamp field name, which is read back among its params.
    resource.overwriteFeature("events", "partitionByTime", false, IfMatchHeader.DEFAULT, body);
    Feature set = partitionFeature(resource.listFeatures("events"));
    assertTrue(set.enabled);
    assertEquals("ts_tdt", set.params.get("timestampFieldName"));

    // Reset returns the feature to its spec, in which it is not enabled.
    resource.resetFeature("events", "partitionByTime", false, IfMatchHeader.DEFAULT);
    assertFalse(partitionFeature(resource.listFeatures("events")).enabled);
    try {
      // A feature name with no registered spec is refused with 404.
      resource.overwriteFeature("events", "no-such-feature", false, IfMatchHeader.DEFAULT, new HashMap<>());
      fail("an unknown feature was set");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  /**
   * Takes the first match; get throws if the list has none, which fails the test.
   */
  private static Feature partitionFeature(List<Feature> features) {
    return features.stream().filter(f -> "partitionByTime".equals(f.name)).findFirst().get();
  }

  @Test
  public void taxonomyCategoriesLiveInTheirOwnCollection() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("shop"), -1));
    // Categories are kept through a SolrStore over the search clusters.
    TaxonomyResource taxonomy = new TaxonomyResource(manager, new SolrStore(searchClusterComponent), config, null, null, linkManager());
    try {
      // Before any category exists the root lookup is a 404, not an empty list.
      taxonomy.getRootCategories("shop");
      fail("expected a 404 before any taxonomy exists");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }

    // A root category with one child, so nesting is checked on read.
    Category electronics = new Category("electronics", "Electronics");
    electronics.children.add(new Category("phones", "Phones"));
    List<Category> roots = taxonomy.createRootCategories("shop", Arrays.asList(electronics));
    assertEquals("electronics", roots.get(0).id);
    // Creating the roots brings up the stored-parameters collection, named after the source
    // collection.
    assertTrue(manager.collectionExists("shop_stored_parameters"));
    assertEquals("Electronics", taxonomy.getCategory("shop", "electronics").label);
    // The child is returned inside its parent when the parent is read by id.
    assertEquals("phones", taxonomy.getCategory("shop", "electronics").children.get(0).id);
  }

  @Test
  public void solrProxyPassesRequestsToTheCollection() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("proxied"), -1));
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", "p1");
    // The document is added and committed directly, so the proxied query has exactly one hit.
    cluster.getSolrClient().add("proxied", doc);
    cluster.getSolrClient().commit("proxied");

    // Served through Jersey rather than called directly, so the request goes through real HTTP
    // routing.
    ResourceConfig app = new ResourceConfig()
        .register(new SolrProxyResource(searchClusterComponent, null, new SolrAuthorizationComponent(collections), collections))
        .register(new AbstractBinder() {
          @Override
          protected void configure() {
            // Supplies the AuthorizationContext the proxy's methods need injected; a new one is
            // made per request, and dispose has nothing to free.
            bindFactory(new Factory<AuthorizationContext>() {
              public AuthorizationContext provide() { return new AuthorizationContext(null, null); }
              public void dispose(AuthorizationContext context) { }
            }).to(AuthorizationContext.class);
          }
        });
    // Port 0 again picks a free port, read from the connector below.
    Server server = JettyHttpContainerFactory.createServer(URI.create("http://localhost:0/"), app);
    Client http = ClientBuilder.newClient();
    try {
      // The proxy's paths start at /solr/ on this server, followed by the collection name.
      String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/solr/";
      Response found = http.target(base + "proxied/select").queryParam("q", "id:p1").queryParam("wt", "json").request().get();
      assertEquals(200, found.getStatus());
      // numFound of 1 shows the query reached the proxied collection and matched the one document.
      assertTrue(found.readEntity(String.class).contains("\"numFound\":1"));
      // An unknown collection in the path yields 404 from the proxy.
      assertEquals(404, http.target(base + "no-such-collection/select").request().get().getStatus());
    } finally {
      // The client is closed and the server stopped even if an assertion fails.
      http.close();
      server.stop();
    }
  }

  /** A PUT or DELETE naming another collection in its collection parameter is checked, as a GET or POST is. */
  @Test
  public void solrProxyChecksTheCollectionsAPutOrDeleteNames() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("guarded"), -1));
    waitForCollection("guarded");
    SolrProxyResource proxy = new SolrProxyResource(searchClusterComponent, null, new SolrAuthorizationComponent(collections), collections);
    // The path names guarded, while the collection parameter names hr.
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>(Collections.singletonMap("collection", "hr"));
    // A dynamic proxy stands in for UriInfo: getQueryParameters returns the params above and every
    // other method returns null.
    UriInfo uriInfo = (UriInfo) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UriInfo.class},
        (p, method, args) -> method.getName().equals("getQueryParameters") ? params : null);
    // The predicate denies every check, so any collection the proxy checks causes
    // AccessDeniedException.
    AuthorizationContext nothingAllowed = new AuthorizationContext((subject, request) -> false, null);
    try {
      // The exception is expected; reaching fail means hr went unchecked.
      proxy.proxyPutRequestToSolr("guarded", "update", null, uriInfo, nothingAllowed, null);
      fail("a PUT reached collection hr unchecked");
    } catch (AccessDeniedException expected) {
    }
    try {
      proxy.proxyDeleteRequestToSolr("guarded", "update", null, uriInfo, nothingAllowed, null);
      fail("a DELETE reached collection hr unchecked");
    } catch (AccessDeniedException expected) {
    }
  }

  @Test
  public void typedBlobUploadReachesItsHandler() throws Throwable {
    // The blob store's collection is created before any blob is stored.
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("system_blobs"), -1));
    LinkManager links = linkManager();
    SolrBlobStore blobs = new SolrBlobStore(searchClusterComponent, new BlobConfiguration(), null, links);
    MessageBus bus = new DefaultMessageBus(new EventBus());
    // The handler is initialised before the message is posted.
    new DefaultBlobResourceMessageHandler(blobs, clientComponent, bus, links, config).init();

    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // A jar built in memory holding only the service file that lists a JDBC driver class; closing
    // the zip stream before use writes its entries out.
    try (ZipOutputStream zip = new ZipOutputStream(jar)) {
      zip.putNextEntry(new ZipEntry("META-INF/services/java.sql.Driver"));
      zip.write("org.example.jdbc.Driver\n".getBytes(StandardCharsets.UTF_8));
    }
    Map<String, String> metadata = new HashMap<>();
    // The resource type in the metadata marks the blob as a JDBC driver, which is what routes it
    // to the driver handling.
    metadata.put("resourceType", BlobResourceType.JDBC_DRIVER.getName());
    Blob blob = blobs.putBlob("drivers/example.jar", -1, "application/java-archive", metadata,
        new ByteArrayInputStream(jar.toByteArray())).get();

    // The message waits on the result of its handling; get allows 30 seconds.
    BlobResourceMessage event = new BlobResourceMessage(blob, "PUT");
    bus.post(event);
    assertTrue(event.get(30, TimeUnit.SECONDS).isSuccess());
    // The handler records the driver classes read from the service file in the blob's drivers
    // metadata.
    assertEquals("org.example.jdbc.Driver", blobs.getBlob("drivers/example.jar").get().getMetadata().get("drivers"));
    // a blob that is not there is a 404 (not a server error)
    assertEquals(404, new BlobResource(blobs, new BlobConfiguration(), null, null, bus, links).getBlob("drivers/none.jar").getStatus());
  }

  @Test
  public void systemAutocompleteSuggestsByPrefix() throws Throwable {
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("system_autocomplete"), -1));
    // the schema commands of the autocomplete setup, sent to Solr's schema API as the setup does
    Method commands = AutocompleteSetupRunnable.class.getDeclaredMethod("createAutocompleteFieldCommandMaps");
    // The setup's private builder of schema commands is reached by reflection; the runnable is
    // built with nulls because only this method is called.
    commands.setAccessible(true);
    Object schemaCommands = commands.invoke(new AutocompleteSetupRunnable(null, null, null, null, null, null, null, null, null));
    com.ixsadex.apollo.solr.client.SolrClient solr = searchClusterComponent.getSolrClientForCollection("system_autocomplete");
    // The commands are posted to the collection's Solr schema endpoint, adding the fields the
    // suggestions need.
    assertEquals(200, solr.getJerseyClient().target(solr.getBaseUri()).path("system_autocomplete").path("schema")
        .request().post(Entity.json(schemaCommands)).getStatus());

    // A barrier stub: isSet always answers false and clear does nothing.
    AutocompleteSetupBarrier ready = new AutocompleteSetupBarrier() {
      public boolean isSet() { return false; }
      public void clear() { }
    };
    // The last argument returns an empty Optional for every entity.
    DefaultAutocompleteComponent autocomplete = new DefaultAutocompleteComponent("system_autocomplete", linkManager(), ready,
        searchClusterComponent, entity -> java.util.Optional.empty());
    // Two documents of type ui-panel; only the first begins with the query prefix.
    autocomplete.add(Arrays.asList(
        new AutocompleteDocument("collections", "ui-panel", "Collections", "Collections", 100L, "Collections", null),
        new AutocompleteDocument("jobs", "ui-panel", "Jobs", "Jobs", 90L, "Jobs", null)), true);

    // Results are grouped by type; coll matches Collections and not Jobs, so ui-panel holds only
    // collections.
    Map<String, List<AutocompleteResult>> suggestions = autocomplete.getSuggestions(AutocompleteQuery.newBuilder().build("coll"));
    assertEquals(Arrays.asList("collections"),
        suggestions.get("ui-panel").stream().map(AutocompleteResult::getCanonicalForm).collect(Collectors.toList()));
  }

  /** The link manager over the "/links" store in ZooKeeper (its constructors are the injector's). */
  private static LinkManager linkManager() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    // Neither class is built with new, so their declared constructors are reached by reflection
    // and made accessible.
    Constructor<LinkStore> store = LinkStore.class.getDeclaredConstructor(CuratorComponent.class, MetricRegistry.class, ObjectMapper.class);
    store.setAccessible(true);
    Constructor<DefaultLinkManager> manager = DefaultLinkManager.class.getDeclaredConstructor(ItemReadWriteStore.class, LinkCache.class);
    manager.setAccessible(true);
    // The store and the cache both use the shared curator, so they see the same link records.
    return manager.newInstance(store.newInstance(curator, new MetricRegistry(), mapper), new LinkCache(curator, new MetricRegistry(), mapper));
  }

  @Test
  public void deletingAMissingCollectionIsNotFound() throws Exception {
    try {
      // A collection that was never created is refused with 404.
      manager.deleteCollection("no-such-collection", true, false, false, -1);
      fail("expected a 404");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
