/*
 * Runs the Solr-backed query stages against a real one-node SolrCloud cluster started on a
 * temporary directory, along with a local Ignite node. start wires the Curator, search-cluster,
 * collection and client components to the cluster's embedded ZooKeeper. It then creates the shop
 * and shop_stored_parameters collections and seeds them before any test runs. Each test builds one
 * stage from a JSON stage config through params, runs it on a request from query with the context
 * from context, and then checks the request, the response or the context. All tests share these
 * static components, and stop releases them in the reverse of their creation order.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCallBuilder;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.AuthContextComponent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.StoredParametersStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SubQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.stages.RPCQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.SecurityTrimmingStage;
import com.ixsadex.apollo.pipeline.query.stages.SolrQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.StoredParametersQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.SubQueryStage;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query stage types that call Solr, run on queries against a collection made by the collections
 * manager in a SolrCloud: solr-query, sub-query, stored-parameters, query-rpc and security-trimming.
 */
public class QueryStagesSolrTest {
  /**
   * Holds the Solr node data and the Ignite work directory, so one delete in stop removes both.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static Ignite ignite;
  private static CuratorComponent curator;
  private static ClientComponent clients;
  private static SearchClusterComponent searchClusters;
  private static CollectionComponent collections;
  private static ConfigurationComponent config;
  /**
   * Kept so the security-trimming test can build a second ClientComponent with the same Curator
   * settings.
   */
  private static CuratorConfiguration curatorConfig;
  /**
   * One mapper parses every stage config in params and is handed to each store and component built
   * in start.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  /**
   * A single registry is shared by every component and stage built here.
   */
  private static final MetricRegistry METRICS = new MetricRegistry();

  @BeforeClass
  public static void start() throws Throwable {
    baseDir = Files.createTempDirectory("query-stages-solr-test");
    // One Jetty node under the /solr context; it also runs the embedded ZooKeeper that Curator and
    // the search-cluster record point at below.
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    // The finder lists only loopback ports 47950 to 47955, the same span the discovery SPI binds
    // to below (port 47950 plus a range of 5), so discovery stays on this host.
    TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder(true);
    finder.setAddresses(Collections.singletonList("127.0.0.1:47950..47955"));
    // The named Ignite node is later handed to the stored-parameters stage, and its work directory
    // sits under baseDir so stop deletes it.
    ignite = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("query-stages-solr-test")
        .setWorkDirectory(baseDir.toAbsolutePath().toString())
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder).setLocalAddress("127.0.0.1").setLocalPort(47950).setLocalPortRange(5)));
    curatorConfig = new CuratorConfiguration();
    // The connect string is fixed to the mini cluster's embedded ZooKeeper.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    // Guice builds CuratorComponent from these three bindings, with a dependency manager on a
    // fresh EventBus.
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(METRICS);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // The default search cluster is written to ZooKeeper before the cache below is initialised, so
    // the cache and the components built on it can resolve the cluster.
    new SearchClusterStore(curator, METRICS, MAPPER).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusterCache = new SearchClusterStore.Cache(curator, METRICS, MAPPER);
    clusterCache.init();
    CollectionStore collectionStore = new CollectionStore(curator, METRICS, MAPPER);
    collections = new CollectionComponent(curator, METRICS, MAPPER);
    // init must come before the polling loop below, which reads collections through this
    // component.
    collections.init();
    config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), METRICS);
    clients = new ClientComponent(config, METRICS, MAPPER, curatorConfig, curator);
    searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
        METRICS, null, null, new AuthContextComponent());
    // The manager is what actually creates each collection in Solr and in the collection store.
    CollectionManager manager = new CollectionManager(collectionStore, searchClusters, null, null, config, clients,
        new DefaultInterProcessLockFactory(curator), null);
    for (String id : Arrays.asList("shop", "shop_stored_parameters")) {
      Collection collection = new Collection(id);
      // One shard and one replica is all the single-node cluster can host.
      collection.solrParams.numShards = 1;
      collection.solrParams.replicationFactor = 1;
      manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(collection, -1));
      // Polls up to 100 times at 100 ms, about 10 seconds, until the component sees the new
      // collection; if it never appears the loop just ends and the tests fail later.
      for (int i = 0; i < 100 && !collections.getCollection(id).isPresent(); i++) {
        Thread.sleep(100);
      }
    }
    // Two titles contain "boots" (b7, b8) and one contains "sandals" (s9); the tests count on
    // exactly this split.
    cluster.getSolrClient().add("shop", Arrays.asList(doc("b7", "leather boots"), doc("b8", "rain boots"), doc("s9", "summer sandals")));
    // The commit makes the documents visible to the queries the tests run.
    cluster.getSolrClient().commit("shop");
    // The stored-parameters test reaches this document through its fq value cat:shoes, and each
    // entry of parameters_ss is a key=value pair to merge into the request.
    SolrInputDocument category = new SolrInputDocument();
    category.setField("id", "shoes");
    category.setField("parameters_ss", Arrays.asList("fq=instock_b:true", "facet.field=brand_s", "rows=5"));
    cluster.getSolrClient().add("shop_stored_parameters", category);
    cluster.getSolrClient().commit("shop_stored_parameters");
  }

  private static SolrInputDocument doc(String id, String title) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", id);
    doc.setField("title_t", title);
    return doc;
  }

  /**
   * Each component is null-checked because start may have failed before creating it.
   */
  @AfterClass
  public static void stop() throws Exception {
    if (searchClusters != null) searchClusters.shutdown();
    if (clients != null) clients.shutdown();
    if (curator != null) curator.get().close();
    if (ignite != null) ignite.close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  /**
   * The stage type and id come from the JSON; the id is copied into the factory params together
   * with the default context factory and the shared configuration component.
   */
  private static StageAssistFactoryParams params(String json) throws Exception {
    StageConfig stageConfig = MAPPER.readValue(json, StageConfig.class);
    return new StageAssistFactoryParams(stageConfig.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, METRICS, stageConfig, config);
  }

  /**
   * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException; a
   * repeated key adds values, e.g. ("fq","a","fq","b") gives fq=[a, b].
   */
  private static QueryRequestAndResponse query(String... keysAndValues) {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.add(keysAndValues[i], keysAndValues[i + 1]);
    }
    return QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
  }

  /**
   * jobId q1 is what the first test later finds in the query-id response header.
   */
  private static Context context() {
    Context context = DefaultContext.newContext();
    context.put("collection", "shop");
    context.put("requestHandler", "select");
    context.put("authorizationContext", AuthorizationContext.DEFAULT);
    context.put("jobId", "q1");
    return context;
  }

  /**
   * title_t:boots matches b7 and b8, sort id asc puts b7 first, and wt=json makes the inner
   * response a JSONResponse, which the cast below relies on.
   */
  @Test
  public void theQueryIsAnsweredBySolr() throws Exception {
    SolrQueryStage stage = new SolrQueryStage(params("{\"type\":\"solr-query\",\"id\":\"solr\"}"), searchClusters, collections,
        new SolrAuthorizationComponent(collections), null, config, METRICS);
    QueryRequestAndResponse answered = stage.process(query("q", "title_t:boots", "sort", "id asc", "wt", "json"), context());
    Map<?, ?> response = (Map<?, ?>) ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject().get("response");
    assertEquals(2, ((Number) response.get("numFound")).intValue());
    assertEquals("b7", ((Map<?, ?>) ((java.util.List<?>) response.get("docs")).get(0)).get("id"));
    assertEquals("q1", answered.response.get().getHeaders().getFirst("x-fusion-query-id"));
  }

  @Test
  public void aSubQueryResultIsPutInTheContext() throws Exception {
    // The sub-query sends q=title_t:sandals to shop and stores its parsed reply in the context
    // under the key sandals.
    SubQueryStage stage = new SubQueryStage(params("{\"type\":\"sub-query\",\"id\":\"sub\",\"key\":\"sandals\",\"collectionId\":\"shop\","
        + "\"handler\":\"select\",\"method\":\"GET\",\"params\":[{\"key\":\"q\",\"value\":\"title_t:sandals\"}],\"headers\":[]}"),
        new SolrQueryHelper(collections, searchClusters, MAPPER), new DefaultExecutorComponent(METRICS));
    Context context = context();
    QueryRequestAndResponse q = query("q", "boots");
    stage.process(q, context);
    SearchAPI.SearchResponse sandals = context.get("sandals");
    assertEquals(1, sandals.response.numFound);
    assertEquals("s9", sandals.response.docs.get(0).get("id"));
    // The parent request keeps its own q, so the sub-query did not write into it.
    assertEquals("boots", q.request.getFirstParam("q"));
  }

  // the searcher asked for XML; the sub-query copies that wt and still reads Solr's reply
  @Test
  public void aSubQueryTakingTheParentsWtIsStillRead() throws Exception {
    // parentParams copies wt from the parent request, so this sub-query asks Solr for XML.
    SubQueryStage stage = new SubQueryStage(params("{\"type\":\"sub-query\",\"id\":\"sub\",\"key\":\"sandals\",\"collectionId\":\"shop\","
        + "\"handler\":\"select\",\"method\":\"GET\",\"params\":[{\"key\":\"q\",\"value\":\"title_t:sandals\"}],\"headers\":[],"
        + "\"parentParams\":[\"wt\"]}"),
        new SolrQueryHelper(collections, searchClusters, MAPPER), new DefaultExecutorComponent(METRICS));
    Context context = context();
    stage.process(query("q", "boots", "wt", "xml"), context);
    SearchAPI.SearchResponse sandals = context.get("sandals");
    assertEquals(1, sandals.response.numFound);
    assertEquals("s9", sandals.response.docs.get(0).get("id"));
  }

  @Test
  public void storedParametersOfACategoryAreAdded() throws Exception {
    // The stage reads the category from the fq value cat:shoes and merges that document's stored
    // parameters, without inheriting params from the parent.
    StoredParametersQueryStage stage = new StoredParametersQueryStage(params(
        "{\"type\":\"stored-parameters\",\"id\":\"sp\",\"key\":\"cat\",\"inheritParamsFromParent\":false}"), new SolrStore(searchClusters), ignite);
    QueryRequestAndResponse q = query("q", "boots", "fq", "cat:shoes");
    stage.process(q, context());
    // The original fq stays first and the stored fq is appended; facet=true is expected below even
    // though the stored list has no facet entry.
    assertEquals(Arrays.asList("cat:shoes", "instock_b:true"), q.request.getParam("fq"));
    assertEquals("brand_s", q.request.getFirstParam("facet.field"));
    assertEquals("true", q.request.getFirstParam("facet"));
    assertEquals("5", q.request.getFirstParam("rows"));
  }

  @Test
  public void anRpcCallToSolrFeedsTheRequest() throws Exception {
    // ${request.params.q} is filled from the request, so q=sandals becomes title_t:sandals against
    // shop. The reply is stored raw in the context under "raw", and the XPath rule appends every
    // matching id string to the request param related.
    RPCQueryStage stage = new RPCQueryStage(params("{\"type\":\"query-rpc\",\"id\":\"rpc\",\"params\":{\"uri\":\"solr://shop/select?q=title_t:${request.params.q}\","
        + "\"method\":\"GET\"},\"resultsLocation\":\"Context\",\"resultsKey\":\"raw\",\"mappingRules\":[{\"path\":\"//doc/str[@name='id']\","
        + "\"target\":\"related\",\"targetLocation\":\"Request\",\"append\":true,\"xml\":false}]}"),
        MAPPER, new CallFactory(Collections.singleton(new SolrCallBuilder(searchClusters))));
    QueryRequestAndResponse q = query("q", "sandals");
    Context context = context();
    stage.process(q, context);
    assertEquals("s9", q.request.getFirstParam("related"));
    // The raw reply is XML, which is what the mapping rule's XPath reads.
    assertTrue(context.getString("raw").contains("<str name=\"id\">s9</str>"));
  }

  // a body posted without a Content-Type is still forwarded by the rpc stage
  @Test
  public void anRpcCallForwardsABodyThatCameWithoutAMediaType() throws Exception {
    // Binding port 0 picks a free port; the handler echoes the request body back as JSON.
    HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    echo.createContext("/echo", exchange -> {
      byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The length must be sent before the body is written, and it must match the bytes written.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    echo.start();
    // The finally stops the server even when an assertion fails.
    try {
      // useIncomingRequestEntity makes the stage POST the incoming request's body to the echo
      // server; no mapping rules are set, so only the raw result is kept.
      RPCQueryStage stage = new RPCQueryStage(params("{\"type\":\"query-rpc\",\"id\":\"rpc\",\"params\":{\"uri\":\"http://127.0.0.1:"
          + echo.getAddress().getPort() + "/echo\",\"method\":\"POST\"},\"useIncomingRequestEntity\":true,"
          + "\"resultsLocation\":\"Context\",\"resultsKey\":\"raw\",\"mappingRules\":[]}"),
          MAPPER, new CallFactory(Collections.singleton(new HttpCallBuilder(clients))));
      // The last argument, null here, gives the body no media type.
      QueryRequestAndResponse q = QueryRequestAndResponse.newRequest(new MultivaluedHashMap<>(), new MultivaluedHashMap<>(), "POST",
          "{\"q\":\"boots\"}".getBytes(StandardCharsets.UTF_8), null);
      Context context = context();
      stage.process(q, context);
      // The echo returns the same bytes, so the context holds the body unchanged.
      assertEquals("{\"q\":\"boots\"}", context.getString("raw"));
    } finally {
      echo.stop(0);
    }
  }

  @Test
  public void theConnectorsSecurityFilterTrimsTheQuery() throws Exception {
    // the connectors service answers a user's filter over the collections asked for
    ConnectorsClientResource connectors = (ConnectorsClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ConnectorsClientResource.class}, (proxy, method, args) -> new SecurityFilter("{!terms f=acl_ss v=$acls}",
            Collections.singletonMap("acls", ((Subject) args[0]).getUserId() + "," + args[1])));
    // Every getResourceClient call returns the proxy cast to the requested class, so asking for
    // any type that proxy does not implement throws ClassCastException.
    ClientComponent withConnectors = new ClientComponent(config, METRICS, MAPPER, curatorConfig, curator) {
      @Override
      public <T> Optional<T> getResourceClient(Class<T> clazz) {
        return Optional.of(clazz.cast(connectors));
      }
    };
    // The stage gets its connectors client from this overridden component and its collection data
    // from the shared one.
    SecurityTrimmingStage stage = new SecurityTrimmingStage(params("{\"type\":\"security-trimming\",\"id\":\"acl\"}"), withConnectors,
        new SolrAuthorizationComponent(collections), collections, MAPPER, new DefaultExecutorComponent(METRICS));
    // The username param supplies the user; the expected acls value is the user id, a comma, and
    // the collection list printed as [shop].
    QueryRequestAndResponse q = query("q", "payroll", "username", "jdoe");
    stage.process(q, context());
    assertEquals("{!terms f=acl_ss v=$acls}", q.request.getFirstParam("fq"));
    assertEquals("jdoe,[shop]", q.request.getFirstParam("acls"));

    // without a user the query matches nothing
    QueryRequestAndResponse anonymous = query("q", "payroll");
    // With no username the stage adds fq -*:*, which matches no document.
    stage.process(anonymous, context());
    assertEquals("-*:*", anonymous.request.getFirstParam("fq"));
    withConnectors.shutdown();
  }
}
