/*
 * Exercises time partitioning against a one-node SolrCloud cluster that both tests share, started
 * once per class together with a Jersey client and a SolrCloud client pointed at its ZooKeeper.
 * The first test drives a time-based assignment strategy directly and reads partitions through a
 * search-cluster subclass that returns that strategy for every collection. The second builds real
 * stores, components, a collection manager and resources over Curator, serves the collections,
 * partitions and tasks resources from an embedded Jetty, registers the collections and tasks
 * services, and checks that a feature update turns an existing collection into a partitioned one.
 * A latch holds back the collection-watch listener on its cache thread until the feature update
 * has returned, so the update is shown not to depend on that watch.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Guice;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.AuthContextComponent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.collection.PartitionByTimeFeatureSpecProvider;
import com.ixsadex.apollo.solr.client.CollectionsAPI;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.config.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.ws.rs.client.Client;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time partitions of a collection: a document of a day creates that day's partition (a Solr
 * collection) and points the collection's alias at it; the partitions resource lists and deletes
 * them. Enabling the feature through the collections service switches a collection already
 * in use to time partitions at once: its feature callback reaches the partitions resource.
 */
public class PartitionResourceTest {
  /**
   * Temporary directory holding the cluster's data; deleted quietly after the class.
   */
  private static Path baseDir;
  /**
   * Both tests share this cluster, so the collections each creates remain for the other; they use
   * distinct names, logs and events.
   */
  private static MiniSolrCloudCluster cluster;
  /**
   * Jersey client handed to the SolrCloud client; closed after that client.
   */
  private static Client jersey;
  /**
   * SolrCloud client reaching the cluster through its ZooKeeper address; the first test also gives
   * it to the strategy.
   */
  private static SolrCloudClient client;

  @BeforeClass
  public static void startSolr() throws Exception {
    baseDir = Files.createTempDirectory("partitions-test");
    // One Solr node, served under the /solr context.
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    jersey = JerseyClientFactory.create(metrics, new ObjectMapper(), null);
    client = new SolrCloudClient(new SolrCloudClient.ZkConnectConfig.Builder(cluster.getZkServer().getZkAddress()).build(),
        jersey, metrics);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    // Null checks let teardown run even when setup stopped part way.
    if (client != null) client.close();
    if (jersey != null) jersey.close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void listAndDeletePartitions() throws Throwable {
    // The collection itself and its signals collection stand beside its partitions, and are none.
    for (String name : new String[] {"logs", "logs_signals"}) {
      // One shard and one replica, which the single-node cluster can host.
      CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
      cmd.name = name;
      cmd.numShards = 1;
      cmd.replicationFactor = 1;
      client.createCollection(cmd);
    }
    // A one-day period with the enabled flag true, built from a generic feature named
    // partitionByTime for collection logs.
    PartitionByTimeFeature feature = PartitionByTimeFeature.fromFeature(
        new Feature("partitionByTime", "logs", Collections.singletonMap("timePeriod", "1DAYS"), true));
    // Strategy for collection logs over the shared client; the third argument is null.
    PartitionByTimeAssignmentStrategy strategy = new PartitionByTimeAssignmentStrategy(client, feature, null, "logs");
    // StrategyOnly answers for any collection, so the resource lists the partitions of logs
    // through this very strategy; its other two arguments are null.
    PartitionResource resource = new PartitionResource(null, new StrategyOnly(strategy), null);

    PipelineDocument doc = new PipelineDocument("doc-1");
    doc.addField("timestamp_tdt", Date.from(Instant.parse("2020-01-31T10:00:00Z")));
    // 2020-01-31T10:00:00Z falls on the UTC day 2020-01-31, which gives logs_2020_01_31: the
    // collection name, then year, month and day joined by underscores; the call also creates that
    // collection and sets the alias.
    assertEquals("logs_2020_01_31", strategy.getOrCreatePartitionForDoc(doc));

    // Only the partition is listed; logs and logs_signals exist but are left out.
    assertEquals(Collections.singletonList("logs_2020_01_31"), resource.getPartitions("logs"));
    assertTrue(client.collectionExists("logs_2020_01_31"));
    // The alias named logs now resolves to the new partition.
    assertEquals("logs_2020_01_31", new CollectionAdminRequest.ListAliases().process(cluster.getSolrClient()).getAliases().get("logs"));

    // Deleting removes the partition from the listing and deletes its Solr collection.
    resource.deletePartition("logs", "logs_2020_01_31");
    assertEquals(Collections.emptyList(), resource.getPartitions("logs"));
    assertFalse(client.collectionExists("logs_2020_01_31"));
  }

  @Test
  public void enablingTheFeatureOfACollectionInUseThenIndexingMakesAListedPartition() throws Throwable {
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // Curator connects to the Solr cluster's embedded ZooKeeper, so the program's state and Solr's
    // share one ensemble.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    CuratorComponent curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // Stores the default search cluster, pointing at this cluster's ZooKeeper, before the cluster
    // cache is initialised.
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusterCache = new SearchClusterStore.Cache(curator, metrics, mapper);
    // The cache is initialised before the search-cluster component below is built on it.
    clusterCache.init();
    CollectionComponent collections = new CollectionComponent(curator, metrics, mapper);
    // After init the component reports collection changes to its listeners, some on a
    // PathChildrenCache thread, as the listener below checks.
    collections.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    collectionStore.setCollectionComponent(collections); // as the injector does
    // the watch on the collections reports late (as it may under load): the feature update must not wait for it
    CountDownLatch enabled = new CountDownLatch(1);
    // Blocks only the watch thread until the latch opens, so its update report comes after
    // overwriteFeature returns; reports on other threads pass straight through. If the feature
    // update waited for the watch, the test would hang at overwriteFeature.
    collections.addCollectionChangeListener(new CollectionComponent.CollectionChangeAware() {
      public void onCollectionRemoved(String id) { }
      public void onCollectionAdded(String id) { }
      public void onCollectionUpdated(String id) {
        if (Thread.currentThread().getName().contains("PathChildrenCache")) {
          Uninterruptibles.awaitUninterruptibly(enabled);
        }
      }
    });
    // Configuration component used by the clients, the search clusters, the manager and the
    // instance factory below.
    ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    ClientComponent clients = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    SearchClusterComponent searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
        metrics, null, null, new AuthContextComponent());
    // Feature store that takes interprocess locks through Curator.
    FeatureStore features = new FeatureStore(curator, mapper, new DefaultInterProcessLockFactory(curator));
    // Built with the feature store and then dropped, so whatever it does happens in its
    // constructor.
    new PartitionByTimeFeatureSpecProvider(features);
    // Service calls from the manager go through a CallFactory whose one builder looks providers up
    // through Curator, which is how the feature callback reaches the collections service served
    // below.
    CollectionManager manager = new CollectionManager(collectionStore, searchClusters, features,
        new CallFactory(Collections.singleton(new ServiceCallBuilder(new ServiceProviderCacheComponent(curator), clients))),
        config, clients, new DefaultInterProcessLockFactory(curator), null);
    CollectionResource collectionResource = new CollectionResource(null, manager, collectionStore, features, searchClusters,
        clients, new CollectionMetricHelper(searchClusters), mapper, null);
    // Unlike the first test, this resource works over the real search-cluster and client
    // components.
    PartitionResource partitions = new PartitionResource(null, searchClusters, clients);
    // Task store under /tasks in ZooKeeper, reading and writing tasks as JSON.
    TaskResource tasks = new TaskResource(new ItemStore<>(curator, metrics, "/tasks", ItemReaders.newJacksonReader(mapper, Task.class),
        ItemWriters.newJacksonWriter(mapper, Task.class)), null, null, clients);

    // the collections service (which the feature callback goes to) and the tasks service, served and registered
    Server server = new Server(0);
    // All three resources are served under /v1 on the free port chosen by new Server(0).
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/v1");
    // Jackson handles the entities; its own exception mappers are left out.
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(collectionResource).register(partitions)
        .register(tasks).register(JacksonFeature.withoutExceptionMappers()))), "/*");
    server.setHandler(context);
    server.start();
    // Host, context path and port are set before the instance factory builds the registered
    // instances, so those instances carry this server's address.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
    // The bound port is read from the first connector, since the server was asked for port 0.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    CuratorServiceRegistryComponent registry = new CuratorServiceRegistryComponent(curator);
    try {
      // Registered only after the address properties are set.
      registry.registerService(new DefaultServiceInstanceFactory(config).create(CollectionResource.class));
      registry.registerService(new DefaultServiceInstanceFactory(config).create(TaskResource.class));
      Collection events = new Collection("events");
      events.solrParams.numShards = 1;
      events.solrParams.replicationFactor = 1;
      // Creates events through the manager's create path as a new item with version -1, with one
      // shard and one replica.
      manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(events, -1));
      // With no time feature active, the collection's own name is its one listed partition.
      assertEquals(Collections.singletonList("events"), partitions.getPartitions("events")); // in use, not partitioned

      // The period is one day; preemptiveCreateEnabled is passed as the string "false" while
      // enabled is a boolean.
      Map<String, Object> params = new HashMap<>();
      params.put("enabled", true);
      params.put("timePeriod", "1DAYS");
      params.put("preemptiveCreateEnabled", "false");
      // Must return while the watch listener is still blocked; only then is the latch opened.
      collectionResource.overwriteFeature("events", "partitionByTime", true, IfMatchHeader.DEFAULT, params);
      enabled.countDown();

      // a document indexed as the Solr index stage does goes to the partition of its day
      PipelineDocument doc = new PipelineDocument("doc-1");
      doc.addField("timestamp_tdt", Date.from(Instant.parse("2021-03-04T10:00:00Z")));
      // 10:00 UTC on 2021-03-04 gives events_2021_03_04; the component now returns a time strategy
      // for events, and the new partition replaces the collection itself in the listing.
      assertEquals("events_2021_03_04", searchClusters.getDocumentAssignmentStrategy("events").getOrCreatePartitionForDoc(doc));
      assertEquals(Collections.singletonList("events_2021_03_04"), partitions.getPartitions("events"));
    } finally {
      // Opened again in case an assertion failed before the first countDown, so a blocked watch
      // thread can finish before shutdown.
      enabled.countDown();
      // The registry is closed before the server stops, then the address properties are cleared so
      // later tests do not see this server.
      registry.close();
      server.stop();
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
      // Components are shut down before the Curator client they use is closed.
      searchClusters.shutdown();
      clients.shutdown();
      curator.get().close();
    }
  }

  /** Answers every collection with the one time-partitioning strategy. */
  private static class StrategyOnly extends SearchClusterComponent {
    /**
     * The one strategy returned for every collection id.
     */
    private final DocumentAssignmentStrategy strategy;

    /**
     * Only a metrics registry goes to the superclass; every other collaborator is null, and the
     * override below does not touch them.
     */
    StrategyOnly(DocumentAssignmentStrategy strategy) {
      super(null, null, null, null, null, new MetricRegistry(), null, null, null);
      this.strategy = strategy;
    }

    @Override
    public DocumentAssignmentStrategy getDocumentAssignmentStrategy(String collectionId) {
      // Ignores the collection id.
      return strategy;
    }
  }
}
