/*
 * Starts one Solr cloud node, one Ignite node and the ZooKeeper-backed stores once for the whole
 * class, and every test shares that state: the app shop, its live rules collection and, once a
 * test asks for it, a staging collection. Most tests write rewrites straight into Solr through the
 * store's document conversion and commit. They then drive a query stage, the REST resource or the
 * store, and check request parameters or stored documents. Nothing is cleared between tests, so
 * rule ids differ from test to test, and the test that turns a rewrite type off turns it back on.
 */
package com.ixsadex.apollo.query_rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.QueryRewriteTypeStatus;
import com.ixsadex.apollo.resources.QueryRewriteResource;
import javax.ws.rs.core.UriInfo;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.component.AuthContextComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.DefaultLinkManager;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkStore;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.QueryPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.query.QueryPipelineManager;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStageConfigItemStore;
import com.ixsadex.apollo.pipeline.query.QueryStageFactory;
import com.ixsadex.apollo.pipeline.query.config.RulesQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.TextTaggerQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.sidecar.DefaultSidecarDocLoader;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupComponent;
import com.ixsadex.apollo.pipeline.query.stages.RulesProcessingStage;
import com.ixsadex.apollo.pipeline.query.stages.SetQueryParamStage;
import com.ixsadex.apollo.pipeline.query.stages.TextTaggerQueryStage;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import com.ixsadex.apollo.common.models.GroundTruthResult;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.resources.ExperimentResource;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An app's rules collection made as the app's creation makes it (the query_rewrite config set),
 * holding a rule and a synonym written by the query-rewrite store, is read at query time: the
 * text tagger rewrites a query with the synonym found in it, and the rules stage applies the
 * block-list rule whose search terms match the query (query-rules and text-tagger stages).
 * A rule made in an edit session goes to the staging collection and publishing the session deploys
 * it to the rules collection; rolling a session back drops its edits. A rule of a custom type runs its type's query pipeline on the
 * query and takes the parameters it returns (a rule of type call_pipeline is the same
 * class). Rules can also be looked up in an in-memory
 * copy of the rules collection.
 */
public class QueryRewriteStagesTest {

  /**
   * Temporary directory holding the Solr node's files and the Ignite work directory; stop deletes
   * it after the services it backs are shut down.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static Ignite ignite;
  private static CuratorComponent curator;
  private static ClientComponent clients;
  private static SearchClusterComponent searchClusters;
  private static CollectionComponent collections;
  private static CollectionManager manager;
  private static LinkManager links;
  private static ObjectMapper mapper;
  private static MetricRegistry metrics;
  /**
   * The store under test; start builds it last because it needs the collection manager, collection
   * component, link manager, search clusters and Ignite made before it.
   */
  private static QueryRewriteStore store;
  private static ConfigurationComponent config;

  @BeforeClass
  public static void start() throws Throwable {
    // Each run gets a fresh directory, so no collection or ZooKeeper data from an earlier run is
    // seen.
    baseDir = Files.createTempDirectory("query-rewrite-test");
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    // Discovery is given a fixed list of local ports and this node listens on a range of five
    // ports, so it can only find nodes on those ports and does not join any other cluster on the
    // network.
    TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder(true);
    finder.setAddresses(Collections.singletonList("127.0.0.1:47940..47945"));
    ignite = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("query-rewrite-test")
        .setWorkDirectory(baseDir.toAbsolutePath().toString())
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder).setLocalAddress("127.0.0.1").setLocalPort(47940).setLocalPortRange(5))
        .setUserAttributes(Collections.singletonMap("serviceName", "api")));
    metrics = new MetricRegistry();
    mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // Curator connects to the ZooKeeper that the mini Solr cluster runs, so the stores and Solr
    // share one ZooKeeper.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // Registers the default search cluster as the mini cluster's ZooKeeper; collections created by
    // the manager are placed on it.
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusterCache = new SearchClusterStore.Cache(curator, metrics, mapper);
    // The cache must be initialised before the search cluster component reads clusters through it.
    clusterCache.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    collections = new CollectionComponent(curator, metrics, mapper);
    // Must run before createRulesCollection, which asks this component whether a collection
    // exists.
    collections.init();
    config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clients = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
        metrics, null, null, new AuthContextComponent());
    manager = new CollectionManager(collectionStore, searchClusters, null, null, config, clients,
        new com.ixsadex.apollo.component.DefaultInterProcessLockFactory(curator), null);
    // The link store and link manager constructors are reached by reflection with setAccessible,
    // so the test can call them whether or not they are public.
    Constructor<LinkStore> linkStore = LinkStore.class.getDeclaredConstructor(CuratorComponent.class, MetricRegistry.class, ObjectMapper.class);
    linkStore.setAccessible(true);
    Constructor<DefaultLinkManager> linkManager = DefaultLinkManager.class.getDeclaredConstructor(ItemReadWriteStore.class, LinkCache.class);
    linkManager.setAccessible(true);
    links = linkManager.newInstance(linkStore.newInstance(curator, metrics, mapper), new LinkCache(curator, metrics, mapper));
    // the app's primary collection and its rules collection, as the app listener links them
    links.addLink(Link.create(FusionResource.collection("shop"), FusionResource.app("shop"), LinkType.InContextOf));
    createRulesCollection("shop_query_rewrite");
    // This DependsOn link ties shop to its rules collection; the store is built after it exists.
    links.addLink(Link.create(FusionResource.collection("shop"), FusionResource.collection("shop_query_rewrite"), LinkType.DependsOn));
    store = new QueryRewriteStore(manager, collections, links, searchClusters, mapper, ignite, null);
  }

  /** An app's rules collection, as the app listener asks for it (once). */
  private static void createRulesCollection(String id) throws Throwable {
    // Tests share the static cluster and staging calls this for every test that uses it, so a
    // collection that already exists is left as it is.
    if (collections.getCollection(id).isPresent()) {
      return;
    }
    Collection rules = new Collection(id);
    rules.type = Collection.CollectionType.QUERY_REWRITE;
    rules.solrParams.numShards = 1;
    rules.solrParams.replicationFactor = 1;
    rules.solrParams.addAdditionalProperty("configTemplate", "solr/conf/query_rewrite.zip");
    rules.setRelatedCollectionId("shop");
    // Creation is applied through the manager's create builder with version -1.
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(rules, -1));
    // Creation is not seen at once, so this polls up to 100 times at 100 ms, about ten seconds,
    // and then returns whether or not the collection has appeared.
    for (int i = 0; i < 100 && !collections.getCollection(id).isPresent(); i++) {
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    // Each field is null-checked because start may have failed partway; the components are shut
    // down before the curator client, Ignite and the Solr cluster they use.
    if (searchClusters != null) searchClusters.shutdown();
    if (clients != null) clients.shutdown();
    if (curator != null) curator.get().close();
    if (ignite != null) ignite.close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void taggerAndRulesStagesRewriteAQueryFromTheAppsRulesCollection() throws Throwable {
    for (String json : Arrays.asList(
        "{\"type\":\"block_list\",\"id\":\"b1\",\"name\":\"no acme shoes\",\"search_terms\":[\"shoes\"],\"matching\":\"text\","
            + "\"enabled\":true,\"field_name\":\"brand\",\"field_values\":[\"acme\"]}",
        "{\"type\":\"synonym\",\"id\":\"s1\",\"surface_form\":\"sneakers\",\"mappings\":[{\"synonym\":\"trainers\"}]}")) {
      // A null edit session gives the document for the live collection, under the rule's own id.
      cluster.getSolrClient().add("shop_query_rewrite", store.convertToSolrDoc(null, mapper.readValue(json, QueryRewrite.class)));
    }
    // Without the commit the stages' Solr lookups would not see the new rules.
    cluster.getSolrClient().commit("shop_query_rewrite");
    SidecarLookupComponent sidecar = new SidecarLookupComponent(searchClusters, ignite, null);

    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "red sneakers");
    QueryRequestAndResponse tagged = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    context.put("collection", "shop");
    TextTaggerQueryStageConfig taggerConfig = (TextTaggerQueryStageConfig) mapper.readValue(
        "{\"type\":\"text-tagger\",\"id\":\"tagger\"}", StageConfig.class);
    new TextTaggerQueryStage(new StageAssistFactoryParams("tagger", DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics, taggerConfig),
        collections, store, mapper, sidecar).process(tagged, context);
    String q = tagged.request.getFirstParam("q");
    // Only the parts are checked, not the exact form of the rewritten query: the original words
    // stay and the synonym trainers is added next to sneakers.
    assertTrue(q, q.startsWith("red ") && q.contains("sneakers") && q.contains("trainers"));

    RulesQueryStageConfig rulesConfig = (RulesQueryStageConfig) mapper.readValue(
        "{\"type\":\"query-rules\",\"id\":\"rules\",\"handler\":\"select\",\"method\":\"POST\"}", StageConfig.class);
    RulesProcessingStage rulesStage = new RulesProcessingStage(
        new StageAssistFactoryParams("rules", DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics, rulesConfig),
        mapper, store, null, collections, sidecar, null);
    params = new MultivaluedHashMap<>();
    params.add("q", "running shoes");
    QueryRequestAndResponse ruled = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    rulesStage.process(ruled, context);
    // The rules stage leaves the rules it applied in the context under lw.rules, where later
    // stages such as the augment stage read them.
    List<Rule> applied = context.get("lw.rules");
    assertEquals("b1", applied.get(0).getId());
    // The block-list rule becomes a filter that matches all documents except those whose brand is
    // among the values held in the block_list_b1 parameter.
    assertEquals(Arrays.asList("*:* -({!terms v=$block_list_b1 f=brand})"), ruled.request.getParam("fq"));

    // a query no rule's terms match is left alone
    params = new MultivaluedHashMap<>();
    params.add("q", "hats");
    QueryRequestAndResponse unmatched = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    // A fresh context is used, so nothing the earlier run left in its context is carried into this
    // one.
    Context other = DefaultContext.newContext();
    other.put("collection", "shop");
    rulesStage.process(unmatched, other);
    assertFalse(unmatched.request.hasParam("fq"));
  }

  /** The app's staging collection, holding rewrites as the staging index pipeline writes them (ShellIT makes them through it). */
  private static void staging(String editSessionId, String... rewrites) throws Throwable {
    // Called by several tests, and creation is skipped once the staging collection exists.
    createRulesCollection("shop_query_rewrite_staging");
    for (String json : rewrites) {
      // With an edit session the stored id gets the session appended, for example p2 in session2
      // is stored as p2-session2, and the document carries edit_session_id.
      cluster.getSolrClient().add("shop_query_rewrite_staging", store.convertToSolrDoc(editSessionId, mapper.readValue(json, QueryRewrite.class)));
    }
    cluster.getSolrClient().commit("shop_query_rewrite_staging");
  }

  // rewrites through the query-rewrite API: a synonym of the staging collection is listed, a
  // second one for the same words is refused; a type can be turned off for the app; each type has
  // its schema; a request without an app is refused
  @Test
  public void rewritesAreKeptThroughTheQueryRewriteApi() throws Throwable {
    // The two synonyms differ only in id, so the second has the same surface form sofa as the
    // first.
    String synonym = "{\"type\":\"synonym\",\"id\":\"%s\",\"surface_form\":\"sofa\",\"mappings\":[{\"synonym\":\"couch\"}]}";
    staging(null, String.format(synonym, "syn1"));
    QueryRewriteResource resource = new QueryRewriteResource(null, store, manager, links, null, clients);
    MultivaluedHashMap<String, String> query = new MultivaluedHashMap<>();
    query.add("fq", "type:synonym");
    // Every method of this proxy returns the same map, so the resource sees the type:synonym
    // filter as the request's query parameters; only calls that accept that map as their result
    // can be served.
    UriInfo uri = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UriInfo.class},
        (proxy, method, args) -> query);
    assertTrue(resource.list("shop", null, uri).stream().anyMatch(rewrite -> "syn1".equals(rewrite.getId())));
    try {
      // A second synonym for a surface form that already has one is refused with 409.
      resource.create("shop", null, mapper.readValue(String.format(synonym, "syn2"), QueryRewrite.class));
      fail("a second synonym for the same words was made");
    } catch (RESTError e) {
      assertEquals(409, e.getHttpStatus());
    }

    assertTrue(resource.getQueryRewriteTypeStatus("shop", "synonym").getEnabled());
    QueryRewriteTypeStatus off = resource.updateQueryRewriteTypeEnabled("shop", "synonym",
        mapper.readValue("{\"enabled\":false}", QueryRewriteTypeStatus.class));
    assertFalse(off.getEnabled());
    // Turning a type off is kept in the staging collection's metadata, under the type name, as the
    // string false.
    assertEquals("false", manager.getCollection("shop_query_rewrite_staging").get().getMetadata().get("synonym"));
    // Synonyms are turned back on, since the collections outlive this test.
    resource.updateQueryRewriteTypeEnabled("shop", "synonym", mapper.readValue("{\"enabled\":true}", QueryRewriteTypeStatus.class));

    assertTrue(resource.getSchemaType("shop", "pinned").getProperties().containsKey("pinned_values"));
    try {
      // An app id that is only a space is refused with 400 before any lookup.
      resource.list(" ", null, uri);
      fail("rewrites were listed without an app");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
    }
  }

  @Test
  public void aRuleMadeInAnEditSessionIsDeployedByPublishingIt() throws Throwable {
    staging("session1", "{\"type\":\"boost_list\",\"id\":\"p1\",\"name\":\"boost boots\","
        + "\"search_terms\":[\"boots\"],\"matching\":\"keywords\",\"enabled\":true,\"field_name\":\"sku\",\"field_values\":[\"b7\"]}");
    // Before publishing, the rule exists only in staging and the live collection has no document
    // p1.
    assertEquals(null, cluster.getSolrClient().getById("shop_query_rewrite", "p1"));

    // The boolean is false here, so publishing deploys session1's edits to the live collection;
    // with true, as below, the session is rolled back.
    store.publish("shop", "session1", new HashSet<>(), false, null);
    SolrDocument deployed = cluster.getSolrClient().getById("shop_query_rewrite", "p1");
    assertEquals("boost_list", deployed.getFieldValue("type"));
    assertEquals(Arrays.asList("b7"), deployed.getFieldValues("field_values"));
    // A document copied into the live collection is marked deployed.
    assertEquals(Boolean.TRUE, deployed.getFieldValue("deployed"));

    // the edits of a session rolled back instead leave the staging collection
    staging("session2", "{\"type\":\"bury_list\",\"id\":\"p2\",\"name\":\"bury sandals\","
        + "\"search_terms\":[\"boots\"],\"matching\":\"keywords\",\"enabled\":true,\"field_name\":\"sku\",\"field_values\":[\"s9\"]}");
    assertEquals("session2", cluster.getSolrClient().getById("shop_query_rewrite_staging", "p2-session2").getFieldValue("edit_session_id"));
    // Rolling session2 back removes its staged document, and the rule never reaches the live
    // collection.
    store.publish("shop", "session2", new HashSet<>(), true, null);
    assertEquals(null, cluster.getSolrClient().getById("shop_query_rewrite_staging", "p2-session2"));
    assertEquals(null, cluster.getSolrClient().getById("shop_query_rewrite", "p2"));
  }

  @Test
  public void aCustomRuleRunsItsPipelineOnTheQuery() throws Throwable {
    // The identity function is passed for both function arguments of the pipeline store and the
    // stage config store.
    QueryPipelineDefinitionStore pipelines = new QueryPipelineDefinitionStore(curator, metrics, mapper, s -> s, null);
    pipelines.register(mapper.readValue("{\"id\":\"cheap-first\",\"stages\":[{\"type\":\"set-params\",\"id\":\"p\","
        + "\"params\":[{\"key\":\"sort\",\"value\":\"price asc\",\"policy\":\"replace\"}]}]}", QueryPipelineDefinition.class));
    // A Guice key with a TypeLiteral is needed to bind the generic StageFactory type.
    Key<StageFactory<QueryRequestAndResponse>> factory = Key.get(new TypeLiteral<StageFactory<QueryRequestAndResponse>>() {});
    // The stage factory knows only SetQueryParamStage, which is enough for the one set-params
    // stage of the cheap-first pipeline.
    QueryPipelineManager queryPipelines = new QueryPipelineManager(pipelines, metrics,
        new QueryStageConfigItemStore(curator, metrics, mapper, null, s -> s),
        Guice.createInjector(binder -> binder.bind(factory).toInstance(new QueryStageFactory(ImmutableSet.of(SetQueryParamStage.class), binder)))
            .getInstance(factory), config);
    // The pipeline_id ties the custom rule to the cheap-first pipeline registered above.
    cluster.getSolrClient().add("shop_query_rewrite", store.convertToSolrDoc(null, mapper.readValue("{\"type\":\"cheap_first\","
        + "\"custom_type\":\"cheap_first\",\"id\":\"c1\",\"name\":\"cheap first\",\"pipeline_id\":\"cheap-first\","
        + "\"search_terms\":[\"cheap\"],\"matching\":\"keywords\",\"enabled\":true}", QueryRewrite.class)));
    cluster.getSolrClient().commit("shop_query_rewrite");

    RulesQueryStageConfig rulesConfig = (RulesQueryStageConfig) mapper.readValue(
        "{\"type\":\"query-rules\",\"id\":\"rules\",\"handler\":\"select\",\"method\":\"POST\"}", StageConfig.class);
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "cheap");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    context.put("collection", "shop");
    // Only this test sets an authorization context, and it is the only test whose rule runs a
    // pipeline.
    context.put("authorizationContext", AuthorizationContext.DEFAULT);
    new RulesProcessingStage(new StageAssistFactoryParams("rules", DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics, rulesConfig),
        mapper, store, queryPipelines, collections, new SidecarLookupComponent(searchClusters, ignite, null), null).process(query, context);
    // The pipeline's replace policy sets sort to price asc, while the user's query text is kept as
    // it was.
    assertEquals("price asc", query.request.getFirstParam("sort"));
    assertEquals("cheap", query.request.getFirstParam("q"));
  }

  @Test
  public void rulesAreLookedUpInAnInMemoryCopyOfTheRulesCollection() throws Throwable {
    cluster.getSolrClient().add("shop_query_rewrite", store.convertToSolrDoc(null, mapper.readValue("{\"type\":\"block_list\","
        + "\"id\":\"e1\",\"name\":\"no zeta socks\",\"search_terms\":[\"socks\"],\"matching\":\"text\",\"enabled\":true,"
        + "\"field_name\":\"brand\",\"field_values\":[\"zeta\"]}", QueryRewrite.class)));
    cluster.getSolrClient().commit("shop_query_rewrite");
    // Unlike the other tests, this lookup component is given a document loader, which fills an
    // embedded in-memory Solr copy of the rules collection.
    SidecarLookupComponent sidecar = new SidecarLookupComponent(searchClusters, ignite, new DefaultSidecarDocLoader(searchClusters).get());
    // Loading the copy takes time, so this polls up to 100 times at 100 ms until the embedded
    // server is present.
    for (int i = 0; i < 100 && !sidecar.getEmbeddedSolrServer("shop_query_rewrite",
        "query_rewrite_embedded/solrconfig.xml", "query_rewrite_embedded/solr.xml").isPresent(); i++) {
      Thread.sleep(100);
    }
    // the copy answers for the rule once it is gone from the collection
    cluster.getSolrClient().deleteById("shop_query_rewrite", "e1");
    cluster.getSolrClient().commit("shop_query_rewrite");

    RulesQueryStageConfig rulesConfig = (RulesQueryStageConfig) mapper.readValue("{\"type\":\"query-rules\",\"id\":\"rules\","
        + "\"handler\":\"select\",\"method\":\"POST\",\"useEmbeddedSolrServer\":true}", StageConfig.class);
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "socks");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    context.put("collection", "shop");
    new RulesProcessingStage(new StageAssistFactoryParams("rules", DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics, rulesConfig),
        mapper, store, null, collections, sidecar, null).process(query, context);
    assertEquals(Arrays.asList("*:* -({!terms v=$block_list_e1 f=brand})"), query.request.getParam("fq"));
  }

  @Test
  public void aCollectionLookedUpBeforeItJoinsAnAppGetsTheAppsRulesOnceLinked() throws Throwable {
    // Counting the links makes the link cache start, so the later link change reaches the store
    // through the cache.
    links.getLinks(false).count(); // the link cache runs, as after the API's first cached link read
    // Before outlet is linked to an app, it has no rules collection to query.
    assertFalse(store.resolveCollectionToQueryIfRulesActive(null, "outlet").isPresent());
    links.addLink(Link.create(FusionResource.collection("outlet"), FusionResource.app("shop"), LinkType.InContextOf));
    Optional<String> rules = Optional.empty();
    // The cache updates apart from this thread, so the lookup is retried up to 100 times at 50 ms
    // intervals.
    for (int i = 0; i < 100 && !rules.isPresent(); i++) {
      Thread.sleep(50);
      rules = store.resolveCollectionToQueryIfRulesActive(null, "outlet");
    }
    // Once outlet is in the context of app shop, it resolves to the app's rules collection,
    // shop_query_rewrite.
    assertEquals(Optional.of("shop_query_rewrite"), rules);
  }

  // the tagger corrects a misspelt word, boosts a known phrase and replaces a
  // whole tail query with its better form
  @Test
  public void taggerAppliesSpellPhraseAndTailRewrites() throws Throwable {
    for (String json : Arrays.asList(
        "{\"type\":\"spell\",\"id\":\"sp1\",\"surface_form\":\"jaket\",\"output\":[\"jacket\"],\"action\":\"replace\"}",
        "{\"type\":\"phrase\",\"id\":\"ph1\",\"surface_form\":\"rain coat\"}",
        "{\"type\":\"tail\",\"id\":\"t1\",\"surface_form\":\"warm thing for snow\",\"output\":[\"winter jacket\"]}")) {
      cluster.getSolrClient().add("shop_query_rewrite", store.convertToSolrDoc(null, mapper.readValue(json, QueryRewrite.class)));
    }
    cluster.getSolrClient().commit("shop_query_rewrite");
    TextTaggerQueryStage tagger = new TextTaggerQueryStage(new StageAssistFactoryParams("tagger", DefaultContext.DEFAULT_CONTEXT_FACTORY, metrics,
        (TextTaggerQueryStageConfig) mapper.readValue("{\"type\":\"text-tagger\",\"id\":\"tagger\"}", StageConfig.class)),
        collections, store, mapper, new SidecarLookupComponent(searchClusters, ignite, null));
    // The spell rule with action replace swaps jaket for jacket and leaves blue as it is.
    assertEquals("blue jacket", tagged(tagger, "blue jaket").request.getFirstParam("q"));
    QueryRequestAndResponse phrase = tagged(tagger, "red rain coat");
    assertEquals("red rain coat", phrase.request.getFirstParam("q"));
    // A phrase rule leaves q unchanged and adds a boost query for the quoted phrase, with slop 10
    // and boost 2.0.
    assertEquals(Arrays.asList("\"rain coat\"~10^2.0"), phrase.request.getParam("bq"));
    // A tail rule matches the whole query and replaces it with its output.
    assertEquals("winter jacket", tagged(tagger, "warm thing for snow").request.getFirstParam("q"));
  }

  // the similar queries and ground truth that their jobs write to the
  // staging collection are found by type and read back as their rewrite types; an experiment's
  // ground truth is read from its relevance job's output
  @Test
  public void rewritesWrittenByJobsAreFoundByType() throws Throwable {
    createRulesCollection("shop_query_rewrite_staging");
    cluster.getSolrClient().add("shop_query_rewrite_staging", store.convertToSolrDoc(null, mapper.readValue(
        "{\"type\":\"simq\",\"id\":\"q1\",\"query\":\"sofa\",\"similar_query\":\"couch\",\"similarity\":0.8}", QueryRewrite.class)));
    // as the ground truth job of the experiment's relevance metric writes them
    for (Object[] truth : new Object[][] {{"g1", "sofa", "d4", 0.9}, {"g2", "sofa", "d5", 0.3}, {"g3", "lamp", "d6", 0.5}}) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", truth[0]);
      doc.setField("query", truth[1]);
      doc.setField("docId", truth[2]);
      doc.setField("weight", truth[3]);
      // The source names the experiment colors and its relevance metric ndcg, which the experiment
      // defined below uses.
      doc.setField("source", "colors-groundTruth-ndcg");
      doc.setField("sourceType", "ground_truth");
      doc.setField("type", "ground_truth");
      doc.setField("doc_type", "query_rewrite");
      cluster.getSolrClient().add("shop_query_rewrite_staging", doc);
    }
    cluster.getSolrClient().commit("shop_query_rewrite_staging");
    MultivaluedHashMap<String, String> filters = new MultivaluedHashMap<>();
    filters.add("fq", "type:simq");
    List<QueryRewrite> similar = store.find("shop", null, filters);
    assertEquals(1, similar.size());
    assertEquals("couch", ((SimilarQueries) similar.get(0)).getSimilarQuery());
    // putSingle replaces the earlier type:simq filter; with the added docId filter, only g1
    // matches.
    filters.putSingle("fq", "type:ground_truth");
    filters.add("fq", "docId:d4");
    assertEquals("sofa", ((GroundTruthQueryRewrite) store.find("shop", null, filters).get(0)).getQuery());

    // Experiments are kept as JSON under /experiments in ZooKeeper, where the manager and resource
    // below read the colors experiment.
    ItemStore<Experiment> experiments = new ItemStore<>(curator.get(), metrics, "/experiments",
        ItemReaders.newJacksonReader(mapper, Experiment.class), ItemWriters.newJacksonWriter(mapper, Experiment.class));
    experiments.putItem("colors", mapper.readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop_signals\","
        + "\"variants\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"metrics\":[{\"type\":\"relevance\",\"name\":\"ndcg\"}]}", Experiment.class), -1);
    ExperimentManager experimentManager = new ExperimentManager(config, mapper, null, null, experiments, Collections.emptyMap(),
        null, null, null, searchClusters, new DefaultExecutorComponent(metrics));
    List<GroundTruthResult> results = (List<GroundTruthResult>) new ExperimentResource(experiments, null, null, mapper, experimentManager,
        null, null).getGroundTruthResultsAsJson("colors", 10, 1).getEntity();
    // The three rows come back as two results, and the sofa result carries d4, the higher-weighted
    // of sofa's two rows.
    assertEquals(2, results.size());
    GroundTruthResult sofa = results.stream().filter(r -> r.getQuery().equals("sofa")).findFirst().get();
    assertEquals("d4", sofa.getDocId());
  }

  /**
   * Each call builds a fresh request holding only q and a fresh context naming the shop
   * collection, so no state from one tagging carries over to the next.
   */
  private static QueryRequestAndResponse tagged(TextTaggerQueryStage tagger, String q) throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", q);
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    context.put("collection", "shop");
    tagger.process(query, context);
    return query;
  }
}
