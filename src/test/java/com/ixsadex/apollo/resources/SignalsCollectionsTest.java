/*
 * Starts a one-node Solr cloud with its embedded ZooKeeper and wires the collection, cluster and
 * client components over it. A local Jetty serves the collection resource and an empty blob
 * service, and both are registered for service discovery. The signal resource then asks for a
 * collection's signals collections, which are made through that served API. Signals for two
 * variants are indexed, each experiment metric's Spark SQL job turns them into results in a job
 * reports collection, and the experiment manager reads the results back. The finally block stops
 * Spark, Jetty, the components, Curator and Solr, then removes the temp directory.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.resources.SignalClientResource.CollectionNames;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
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
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.signal.SignalConfig;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConfigurationManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import java.util.function.Supplier;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetric;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.spark.experiment.ExperimentSQL;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetricResponse;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import java.util.Collections;
import org.apache.solr.common.SolrInputDocument;
import org.apache.spark.sql.SparkSession;
import scala.Option;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * Asking for a collection's signals collections makes the signals and signals aggregation
 * collections in Solr through the collections service, the signals one from the signals config set.
 * an experiment's metric jobs run on that signals collection and report to the job reports one.
 */
public class SignalsCollectionsTest {

  @Test
  public void signalsCollectionsAreMadeForACollection() throws Throwable {
    // Solr keeps its node data in this temp directory, which is deleted last in finally.
    java.nio.file.Path baseDir = Files.createTempDirectory("signals-collections-test");
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // Curator connects to the ZooKeeper embedded in the Solr cluster, so the API's stores and Solr
    // share one ZooKeeper.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    CuratorComponent curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // The default search cluster points at the same ZooKeeper, so collections the manager creates
    // land in the mini cluster.
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    // The cluster cache is started only after the default cluster has been stored.
    SearchClusterStore.Cache clusterCache = new SearchClusterStore.Cache(curator, metrics, mapper);
    clusterCache.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    CollectionComponent collections = new CollectionComponent(curator, metrics, mapper);
    collections.init();
    // One ZooKeeper configuration component backs both the configuration component and, further
    // down, the signal config.
    ZooKeeperConfigurationComponent zkConfig = new ZooKeeperConfigurationComponent();
    ConfigurationComponent config = new ConfigurationComponent(zkConfig, metrics);
    ClientComponent clients = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    SearchClusterComponent searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
        metrics, null, null, new AuthContextComponent());
    CollectionManager manager = new CollectionManager(collectionStore, searchClusters, null, null, config, clients,
        new DefaultInterProcessLockFactory(curator), null);
    CollectionResource collectionResource = new CollectionResource(null, manager, collectionStore,
        new FeatureStore(curator, mapper, new DefaultInterProcessLockFactory(curator)), searchClusters,
        clients, new CollectionMetricHelper(searchClusters), mapper, null);

    // the collections service served and registered, with the request bindings the API's Jersey module makes
    CrudHelper crudHelper = crudHelper(mapper);
    // Port 0 lets Jetty pick a free port, which is read back from the connector after start.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/v1");
    // Jersey serves the collection resource and the blob stub under /v1, with Jackson but without
    // its exception mappers, and binds the prepared CRUD helper as the CrudHelper instance.
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(collectionResource).registerResources(NO_BLOBS)
        .register(JacksonFeature.withoutExceptionMappers()).register(new AbstractBinder() {
          @Override
          protected void configure() {
            bind(crudHelper).to(CrudHelper.class);
          }
        }))), "/*");
    server.setHandler(context);
    server.start();
    // Hostname, context path and the port Jetty actually bound are published as app properties
    // before the services are registered, and cleared again in finally.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    CuratorServiceRegistryComponent registry = new CuratorServiceRegistryComponent(curator);
    SparkSession spark = null;
    try {
      // Both services are registered in ZooKeeper before the signal resource is asked to make
      // collections.
      registry.registerService(new DefaultServiceInstanceFactory(config).create(CollectionResource.class));
      registry.registerService(new DefaultServiceInstanceFactory(config).create(BlobResource.class));
      // The signal resource gets null for its pipeline component; this test only makes collections
      // through it.
      SignalResource signals = new SignalResource(new SignalConfig(zkConfig, metrics), null, collections, manager, metrics, mapper,
          new DefaultServiceInstanceFactory(config), clients, null, null, searchClusters);

      // The signals collection names are the collection id with _signals and _signals_aggr
      // appended.
      CollectionNames names = signals.createSignalsCollections("shop", null);
      assertEquals("shop_signals", names.getSignalsCollection());
      assertEquals("shop_signals_aggr", names.getSignalsAggrCollection());
      assertTrue(manager.collectionExists("shop_signals"));
      assertTrue(manager.collectionExists("shop_signals_aggr"));
      assertEquals(Collection.CollectionType.SIGNALS, collectionStore.getItem("shop_signals").get().type);
      assertEquals("shop", collectionStore.getItem("shop_signals_aggr").get().getRelatedCollectionId());

      // an experiment's metric jobs run on the signals collection, on signals as
      // the signals pipeline maps them: the click-through rate and mean reciprocal rank of each variant
      Collection reports = new Collection("shop_job_reports");
      reports.solrParams.numShards = 1;
      reports.solrParams.replicationFactor = 1;
      manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(reports, -1));
      // Signals are stamped an hour ago, after the experiment start set two hours back below, so
      // they fall inside its run.
      String hourAgo = DateUtils.solrFormat(System.currentTimeMillis() - 3600_000L);
      List<SolrInputDocument> docs = new ArrayList<>();
      // Four response signals per variant, ids a0 to a3 and b0 to b3, each showing d1 then d2 with
      // two hits: eight queries in all.
      for (String variant : Arrays.asList("a", "b")) {
        for (int q = 0; q < 4; q++) {
          docs.add(signal(variant + q, "response", hourAgo, "experiment_id", "colors", "experiment_variant", "colors:" + variant,
              "doc_ids_s", "d1,d2", "user_id", "u" + q, "rows", 10, "hits", 2, "res_offset", 0, "totaltime", 5));
        }
      }
      // Each click names a query by fusion_query_id and the clicked doc: a0, a1 and a2 click d1,
      // and b0 clicks d2.
      for (String click : Arrays.asList("a0:d1", "a1:d1", "a2:d1", "b0:d2")) {
        docs.add(signal("c-" + click, "click", hourAgo, "fusion_query_id", click.split(":")[0], "doc_id", click.split(":")[1]));
      }
      cluster.getSolrClient().add("shop_signals", docs);
      // The commit makes the documents visible to the jobs' reads.
      cluster.getSolrClient().commit("shop_signals");
      // A JVM-wide property, so finally clears it and it does not reach later tests.
      System.setProperty("curator.zk.connect", cluster.getZkServer().getZkHost());
      // Local Spark with one thread and one shuffle partition, the UI off and the driver on the
      // loopback address.
      spark = SparkSession.builder().master("local[1]").appName("SignalsCollectionsTest").config("spark.ui.enabled", "false")
          .config("spark.driver.host", "127.0.0.1").config("spark.sql.shuffle.partitions", "1").getOrCreate();
      Experiment experiment = mapper.readValue("{\"id\":\"colors\",\"runId\":\"r1\",\"baseSignalsCollection\":\"shop_signals\",\"startTimestamp\":\""
          + DateUtils.solrFormat(System.currentTimeMillis() - 7200_000L) + "\",\"variants\":[{\"id\":\"a\"},{\"id\":\"b\"}],"
          + "\"metrics\":[{\"type\":\"ctr\",\"name\":\"ctr\"},{\"type\":\"mrr\",\"name\":\"mrr\"}]}", Experiment.class);
      String zk = cluster.getZkServer().getZkAddress();
      // Each metric's first Spark job config runs in-process, reading shop_signals and saving to
      // shop_job_reports.
      for (ExperimentMetric metric : experiment.getMetrics()) {
        ExperimentSQL.runLoadSave(spark.sparkContext(), "run-" + metric.getName(),
            (ExperimentSQLJobConfig) metric.getSparkJobConfigs(experiment).get(0), new SolrCollection(zk, "shop_signals", Option.empty()),
            new HashMap<>(), new SolrCollection(zk, "shop_job_reports", Option.empty()), new Date());
      }
      // each variant's value of each metric is reported to the job reports collection, where the API reads it
      ExperimentMetricResponse current = new ExperimentManager(config, mapper, null, null, null, Collections.emptyMap(), clients, null,
          new SolrQueryHelper(collections, searchClusters, mapper), searchClusters, new DefaultExecutorComponent(metrics))
          .getMetrics(experiment, "latest", AuthorizationContext.DEFAULT).get(0);
      // Eight requests: four response signals per variant.
      assertEquals(Long.valueOf(8), current.getTotalRequests());
      List<Double> values = new ArrayList<>();
      current.getVariantResults().forEach(variant -> variant.getResults().forEach(result -> values.add(result.getValues().get(0).getValue())));
      // variant a: three clicks in four queries, all on the first result; variant b: one, on the second
      assertEquals(Arrays.asList(0.75, 1.0, 0.25, 0.5), values);
    } finally {
      // spark is still null if the failure came before the session was built.
      if (spark != null) spark.stop();
      System.clearProperty("curator.zk.connect");
      // Teardown goes from the outermost service inward: registry and Jetty, then the components,
      // then Curator before the Solr cluster whose ZooKeeper it uses.
      registry.close();
      server.stop();
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
      searchClusters.shutdown();
      clients.shutdown();
      curator.get().close();
      cluster.shutdown();
      FileUtils.deleteQuietly(baseDir.toFile());
    }
  }

  /**
   * The blob service of a blob store without blobs (the SQL jobs look for custom functions in it),
   * built here rather than annotated: the webapps' scans take every class with @Path.
   */
  private static final Resource NO_BLOBS;

  static {
    // GET /blobs answers an empty JSON list for any request.
    Resource.Builder blobs = Resource.builder("/blobs");
    blobs.addMethod("GET").produces(MediaType.APPLICATION_JSON).handledBy(request -> new ArrayList<>());
    NO_BLOBS = blobs.build();
  }

  /**
   * Builds a signal document from id, type and timestamp_tdt, then alternating field names and
   * values; each name must be a String, and an odd count throws on the missing value.
   */
  private static SolrInputDocument signal(String id, String type, String timestamp, Object... fields) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", id);
    doc.setField("type", type);
    doc.setField("timestamp_tdt", timestamp);
    for (int i = 0; i < fields.length; i += 2) {
      doc.setField((String) fields[i], fields[i + 1]);
    }
    return doc;
  }

  /** The CRUD helper of a request without parameters, by an unrestricted caller, the orchestrator not listening. */
  public static CrudHelper crudHelper(ObjectMapper mapper) throws Exception {
    // Delegates with the unrestricted default context and a link supplier that gives null.
    return crudHelper(mapper, AuthorizationContext.DEFAULT, () -> null);
  }

  /** The CRUD helper that Jersey makes for a request without query parameters, by the caller; the orchestrator's events go nowhere. */
  public static CrudHelper crudHelper(ObjectMapper mapper, AuthorizationContext caller, Supplier<LinkManager> links) throws Exception {
    // The proxies answer only the query parameter and request header maps, with empty maps, and
    // null for every other call; a proxied method with a primitive return type would throw
    // NullPointerException on that null.
    ClassLoader loader = SignalsCollectionsTest.class.getClassLoader();
    UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(loader, new Class<?>[] {UriInfo.class},
        (proxy, method, args) -> method.getName().equals("getQueryParameters") ? new MultivaluedHashMap<String, String>() : null);
    HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(loader, new Class<?>[] {HttpHeaders.class},
        (proxy, method, args) -> method.getName().equals("getRequestHeaders") ? new MultivaluedHashMap<String, String>() : null);
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class},
        (proxy, method, args) -> null);
    // A no-op listener shared by the helper and all three strategies, so orchestrator events are
    // dropped.
    CrudEventListener orchestrator = event -> { };
    // The constructor is looked up by its exact parameter types and opened with setAccessible, so
    // it can be called whatever its access.
    Constructor<CrudHelper> constructor = CrudHelper.class.getDeclaredConstructor(CrudEventListener.class, Supplier.class,
        Supplier.class, Supplier.class, Supplier.class, Supplier.class, Supplier.class, OrchestratorCreateStrategy.class,
        OrchestratorUpdateStrategy.class, OrchestratorDeleteStrategy.class);
    constructor.setAccessible(true);
    Supplier<UriInfo> uri = () -> uriInfo;
    Supplier<HttpServletResponse> servletResponse = () -> response;
    Supplier<HttpHeaders> httpHeaders = () -> headers;
    Supplier<AuthorizationContext> authorization = () -> caller;
    Supplier<ObjectMapper> objectMapper = () -> mapper;
    // The six suppliers are raw Supplier types, so their order must match the constructor's:
    // response, headers, URI info, authorization, mapper, links; a swap still compiles and only
    // fails when a value is used.
    return constructor.newInstance(orchestrator, servletResponse, httpHeaders, uri, authorization, objectMapper, links,
        new OrchestratorCreateStrategy(uri, orchestrator), new OrchestratorUpdateStrategy(uri, orchestrator),
        new OrchestratorDeleteStrategy(uri, orchestrator));
  }
}
