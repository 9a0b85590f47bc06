/*
 * Tests the three recommendation query stages and the recommendations resource against a one-node
 * SolrCloud started in this JVM. The start method runs once before all tests, and every test reads
 * the static state it sets up. It registers the cluster through Curator on the cluster's own
 * ZooKeeper, creates and seeds the recommendations and signals-aggregation collections, and builds
 * a query stage factory whose Guice bindings mix real components with reflective proxies. Each
 * stage test turns a JSON config into a stage through recommend, runs it on a q=tv query for
 * collection shop, and compares the bq boosts the stage wrote into the request. The stop method
 * shuts the components down in reverse dependency order and deletes the temporary directory.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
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
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.stages.RecommendationStage;
import com.ixsadex.apollo.pipeline.query.stages.recommender.ItemRecommendationStage;
import com.ixsadex.apollo.pipeline.query.stages.recommender.UserRecommendationStage;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.apache.solr.client.solrj.SolrQuery;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.resources.RecommendationResource;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.netflix.governator.lifecycle.ClasspathScanner;

/**
 * The recommendation stages of a licensed install look up what the ALS recommender job wrote to a
 * recommendations collection, or what the signals aggregation wrote for the query, in a SolrCloud
 * and boost the recommended documents in the query.
 */
public class RecommendationStagesTest {
  /**
   * Temporary directory holding the Solr node's files; stop deletes it after the cluster is shut
   * down.
   */
  private static Path baseDir;
  /**
   * One Jetty node served under /solr; its embedded ZooKeeper is also the one Curator connects to.
   */
  private static MiniSolrCloudCluster cluster;
  private static CuratorComponent curator;
  private static ClientComponent clientComponent;
  private static SearchClusterComponent searchClusterComponent;
  /**
   * Assigned inside the second injector's configure lambda, so it exists only after that injector
   * is built; it can create only the three recommendation stage types.
   */
  private static QueryStageFactory factory;
  private static CollectionComponent collections;
  /**
   * Shared by the stage bindings and by the resource in the last test, so both read the same
   * recommender settings.
   */
  private static RecommendationConfig recommendationConfig;

  @BeforeClass
  public static void start() throws Throwable {
    baseDir = Files.createTempDirectory("recs-test");
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // A fixed supplier of the cluster's ZooKeeper host, so Curator and Solr share one ZooKeeper.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    // This injector exists only to build the CuratorComponent from the three bindings below.
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    // Registers the default search cluster, pointing at the mini cluster's ZooKeeper address,
    // before the cluster cache below is initialised.
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusters = new SearchClusterStore.Cache(curator, metrics, mapper);
    clusters.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    collections = new CollectionComponent(curator, metrics, mapper);
    collections.init();
    // Configuration is read through a ZooKeeperConfigurationComponent; the same object feeds the
    // client, search-cluster and collection-manager components.
    ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clientComponent = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusterComponent = new SearchClusterComponent(clusters, collectionStore, collections, clientComponent, config,
        metrics, null, null, new AuthContextComponent());
    // The collection manager creates the Solr collections that the stages and the resource query
    // below.
    CollectionManager manager = new CollectionManager(collectionStore, searchClusterComponent, null, null, config, clientComponent,
        new DefaultInterProcessLockFactory(curator), null);
    // Creates the collection the item and user stages read, and the one the third test reaches
    // without naming it in its config.
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("shop_recommendations"), -1));
    // Creates the collection the query-signals stage and the resource read clicks from.
    manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(new Collection("shop_signals_aggr"), -1));
    // the searched collection, its signals feature on
    collectionStore.putItem("shop", mapper.readValue("{\"id\":\"shop\",\"features\":{\"signals\":{\"name\":\"signals\","
        + "\"collectionId\":\"shop\",\"enabled\":true}}}", Collection.class), -1, true);
    // Polls every 100 ms, for at most 100 rounds (about 10 seconds), until the collection cache
    // shows both shop_recommendations and shop; it does not wait for shop_signals_aggr. If the
    // wait runs out, the loop ends without error and the later tests fail instead.
    for (int i = 0; i < 100 && !(collections.getCollection("shop_recommendations").isPresent() && collections.getCollection("shop").isPresent()); i++) {
      Thread.sleep(100);
    }
    // what the ALS recommender job writes (its writer adds the "type" field): similar items per item, and items per user
    Map<String, Object> typeField = new HashMap<>();
    // Defines "type" as a string field in the recommendations schema before the user rows that
    // carry that field are added.
    typeField.put("name", "type");
    typeField.put("type", "string");
    new SchemaRequest.AddField(typeField).process(cluster.getSolrClient(), "shop_recommendations");
    // Five rows: i1 and i2 give sku1's similar items sku2 (0.9) and sku3 (0.4), i3 gives sku2's,
    // and u1 and u2 give user ann's items sku3 (2.0) and sku1 (5.0).
    cluster.getSolrClient().add("shop_recommendations", Arrays.asList(
        doc("i1", "itemId_s", "sku1", "otherItemId_s", "sku2", "sim_d", 0.9, "modelId_s", "als"),
        doc("i2", "itemId_s", "sku1", "otherItemId_s", "sku3", "sim_d", 0.4, "modelId_s", "als"),
        doc("i3", "itemId_s", "sku2", "otherItemId_s", "sku1", "sim_d", 0.9, "modelId_s", "als"),
        doc("u1", "userId_s", "ann", "itemId_s", "sku3", "weight_d", 2.0, "modelId_s", "als", "type", "items-for-user"),
        doc("u2", "userId_s", "ann", "itemId_s", "sku1", "weight_d", 5.0, "modelId_s", "als", "type", "items-for-user")));
    // First commit; the loop below repeats it until the schema change has settled.
    cluster.getSolrClient().commit("shop_recommendations");
    // the core reloads for the new field while the documents come in: commit until all are searchable
    for (int i = 0; i < 100 && cluster.getSolrClient().query("shop_recommendations", new SolrQuery("*:*")).getResults().getNumFound() < 5; i++) {
      Thread.sleep(100);
      cluster.getSolrClient().commit("shop_recommendations");
    }
    // what the signals aggregation writes: clicks per query and document
    cluster.getSolrClient().add("shop_signals_aggr", Arrays.asList(
        doc("a1", "query_t", "tv", "query_s", "tv", "doc_id_s", "d1", "weight_d", 5.0, "aggr_type_s", "click@doc_id,filters,query"),
        doc("a2", "query_t", "tv", "query_s", "tv", "doc_id_s", "d2", "weight_d", 2.0, "aggr_type_s", "click@doc_id,filters,query"),
        doc("a3", "query_t", "radio", "query_s", "radio", "doc_id_s", "d3", "weight_d", 9.0, "aggr_type_s", "click@doc_id,filters,query")));
    // The signals rows are searchable after this one commit; no extra schema field is added here.
    cluster.getSolrClient().commit("shop_signals_aggr");
    // A second ZooKeeperConfigurationComponent backs the recommender settings, which init loads
    // before the stages and the resource use them.
    recommendationConfig = new RecommendationConfig(new ZooKeeperConfigurationComponent(), metrics);
    recommendationConfig.init();

    // Answers every LicenseManager call with whether its first argument is "fusion.ai", so checks
    // for that feature pass and checks for any other name return false.
    LicenseManager licensed = (LicenseManager) Proxy.newProxyInstance(RecommendationStagesTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> "fusion.ai".equals(args[0]));
    // The stage factory takes this injector's binder, so the stages it builds can receive the
    // bindings declared here.
    Guice.createInjector(binder -> {
      binder.bind(LicenseManager.class).toInstance(licensed);
      binder.bind(CollectionComponent.class).toInstance(collections);
      binder.bind(SearchClusterComponent.class).toInstance(searchClusterComponent);
      binder.bind(ObjectMapper.class).toInstance(mapper);
      binder.bind(RecommendationConfig.class).toInstance(recommendationConfig);
      // The same search-cluster component also serves as the Solr client factory, so stages reach
      // the mini cluster through it.
      binder.bind(SolrClientFactory.class).toInstance(searchClusterComponent);
      // the stage runs in the foreground unless its config asks for async
      binder.bind(ExecutorComponent.class).toInstance((ExecutorComponent) Proxy.newProxyInstance(RecommendationStagesTest.class.getClassLoader(),
          new Class<?>[]{ExecutorComponent.class}, (proxy, method, args) -> { throw new UnsupportedOperationException(method.getName()); }));
      // links are only read when the stage folds in new signals, which these configs leave off
      binder.bind(LinkManager.class).toInstance((LinkManager) Proxy.newProxyInstance(RecommendationStagesTest.class.getClassLoader(),
          new Class<?>[]{LinkManager.class}, (proxy, method, args) -> { throw new UnsupportedOperationException(method.getName()); }));
      // Only these three stage classes are registered; a config naming any other type cannot be
      // built by this factory.
      factory = new QueryStageFactory(ImmutableSet.of(ItemRecommendationStage.class, UserRecommendationStage.class, RecommendationStage.class), binder);
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // Each resource is checked for null, so a start that failed partway can still be cleaned up;
    // components close before Curator, and Curator before the cluster.
    if (searchClusterComponent != null) searchClusterComponent.shutdown();
    if (clientComponent != null) clientComponent.shutdown();
    if (curator != null) curator.get().close();
    if (cluster != null) cluster.shutdown();
    // Deleted last, after the node that writes into it has stopped.
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  /**
   * Builds a document from an id followed by name/value pairs; doc("a1", "weight_d", 5.0) gives
   * id=a1 and weight_d=5.0. An odd number of trailing arguments throws
   * ArrayIndexOutOfBoundsException at the last name.
   */
  private static SolrInputDocument doc(String id, Object... fields) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", id);
    for (int i = 0; i < fields.length; i += 2) {
      doc.addField((String) fields[i], fields[i + 1]);
    }
    return doc;
  }

  /**
   * Runs one stage end to end: the JSON config gives the stage type, id and settings; the built
   * stage is initialised, then it processes a GET request carrying q=tv plus the one extra
   * parameter. The request is returned so the test can read the boosts written into it.
   */
  private static QueryRequestAndResponse recommend(String json, String param, String value) throws Exception {
    StageConfig config = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    QueryStage<?> stage = (QueryStage<?>) factory.createStage(config.getType(), new StageAssistFactoryParams(
        config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "tv");
    params.add(param, value);
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    // The stage reads the searched collection and the authorization context from these context
    // properties.
    context.setProperty("collection", "shop");
    context.setProperty("authorizationContext", AuthorizationContext.DEFAULT);
    // The stage changes the request in place, so the caller reads the boosts from the returned
    // object.
    stage.process(query, context);
    return query;
  }

  @Test
  public void similarItemsAreBoosted() throws Exception {
    QueryRequestAndResponse query = recommend("{\"type\":\"item-recommendation\",\"id\":\"i\",\"numRecommendations\":5,\"modelID\":\"als\","
        + "\"collection\":\"shop_recommendations\",\"itemIdParam\":\"item\",\"resultsLocation\":\"As Boosts\",\"itemIdField\":\"itemId_s\","
        + "\"otherItemIdField\":\"otherItemId_s\",\"similarityScoreField\":\"sim_d\",\"modelIdField\":\"modelId_s\",\"foldInUpdates\":false,"
        + "\"boostingMethod\":\"query-param\",\"boostingParam\":\"bq\",\"boostFieldName\":\"id\"}", "item", "sku1");
    // The item param is sku1, so only i1 (sku2, 0.9) and i2 (sku3, 0.4) match; i3 belongs to sku2.
    // The boosts follow the order of the similarity scores, each as a constant-score field query
    // on id.
    assertEquals(Arrays.asList("({!field f='id' v='sku2'})^=0.9", "({!field f='id' v='sku3'})^=0.4"), query.request.getParam("bq"));
  }

  @Test
  public void itemsOfTheUserAreBoosted() throws Exception {
    QueryRequestAndResponse query = recommend("{\"type\":\"user-recommendation\",\"id\":\"u\",\"numRecommendations\":5,\"modelID\":\"als\","
        + "\"collection\":\"shop_recommendations\",\"userIdParam\":\"user\",\"resultsLocation\":\"As Boosts\",\"userIdField\":\"userId_s\","
        + "\"itemIdField\":\"itemId_s\",\"weightField\":\"weight_d\",\"modelIdField\":\"modelId_s\",\"foldInUpdates\":false,"
        + "\"boostingMethod\":\"query-param\",\"boostingParam\":\"bq\",\"boostFieldName\":\"id\"}", "user", "ann");
    // Ann's rows are u2 (sku1, 5.0) and u1 (sku3, 2.0), so the boosts come ordered by weight: sku1
    // first, then sku3.
    assertEquals(Arrays.asList("({!field f='id' v='sku1'})^=5.0", "({!field f='id' v='sku3'})^=2.0"), query.request.getParam("bq"));
  }

  // without a configured collection the stage reads the recommendations collection of the searched one
  @Test
  public void itemsOfTheUserAreBoostedFromTheDefaultRecommendationsCollection() throws Exception {
    // The config has no "collection" key, yet the boosts match the previous test's, so the stage
    // read ann's rows from shop_recommendations.
    QueryRequestAndResponse query = recommend("{\"type\":\"user-recommendation\",\"id\":\"u\",\"numRecommendations\":5,\"modelID\":\"als\","
        + "\"userIdParam\":\"user\",\"resultsLocation\":\"As Boosts\",\"userIdField\":\"userId_s\","
        + "\"itemIdField\":\"itemId_s\",\"weightField\":\"weight_d\",\"modelIdField\":\"modelId_s\",\"foldInUpdates\":false,"
        + "\"boostingMethod\":\"query-param\",\"boostingParam\":\"bq\",\"boostFieldName\":\"id\"}", "user", "ann");
    assertEquals(Arrays.asList("({!field f='id' v='sku1'})^=5.0", "({!field f='id' v='sku3'})^=2.0"), query.request.getParam("bq"));
  }

  // the query stages the API scans for (QueryPipelineGuiceModule) hold one class of this type: the
  // one that takes the config the type names
  @Test
  public void theApiFindsOneStageOfTheUserRecommendationType() {
    // Scans the stages package for classes annotated AutoDiscover and keeps those whose declared
    // type is "user-recommendation".
    List<Class<?>> found = new ClasspathScanner(Collections.singletonList("com.ixsadex.apollo.pipeline.query.stages"),
        Collections.singletonList(AutoDiscover.class)).getClasses().stream()
        .filter(c -> "user-recommendation".equals(c.getAnnotation(AutoDiscover.class).type())).collect(Collectors.toList());
    assertEquals(Collections.singletonList(UserRecommendationStage.class), found);
  }

  @Test
  public void documentsClickedForTheQueryAreBoosted() throws Exception {
    // lw.rec.fq=*:* is passed as the extra request parameter, and the stage reads up to 50 signals
    // for the clicks aggregation.
    QueryRequestAndResponse query = recommend("{\"type\":\"recommendation\",\"id\":\"r\",\"numRecommendations\":5,\"numSignals\":50,"
        + "\"aggrType\":\"click@doc_id,filters,query\",\"boostId\":\"id\",\"boostingMethod\":\"query-param\",\"boostingParam\":\"bq\"}", "lw.rec.fq", "*:*");
    // each signal document counts its weight plus one; the radio clicks don't match the query
    assertEquals(Arrays.asList("({!field f='id' v='d1'})^=6.0", "({!field f='id' v='d2'})^=3.0"), query.request.getParam("bq"));
    // The stage removes the lw.rec.fq parameter it consumed, so it does not reach Solr.
    assertFalse(query.request.hasParam("lw.rec.fq"));
  }

  // a stored config that leaves out the counts is written back with the schema's defaults
  @Test
  public void aConfigWithoutCountsIsWrittenWithTheirDefaults() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    // The config is parsed, written back as JSON and read again as a plain map, so the defaults
    // show up as JSON integers.
    Map<?, ?> written = mapper.readValue(mapper.writeValueAsString(mapper.readValue(
        "{\"type\":\"recommendation\",\"id\":\"r\",\"aggrType\":\"click@doc_id,filters,query\"}", StageConfig.class)), Map.class);
    assertEquals(10, written.get("numRecommendations"));
    assertEquals(100, written.get("numSignals"));
  }

  // the recommendations API answers items for a query and queries for an item from the
  // signals aggregation; an unknown collection is a 404 and a missing item a 400
  @Test
  public void recommendationsAreAnsweredFromTheSignalsAggregation() throws Throwable {
    // Only the dependencies these calls use are supplied; SolrSearch reaches Solr through the same
    // search-cluster component and recommender settings as the stages.
    RecommendationResource resource = new RecommendationResource(null, new SolrSearch(recommendationConfig, searchClusterComponent),
        recommendationConfig, null, collections, new UsageMetricRegistry(), clientComponent, null, ObjectMapperFactory.create(), null);
    // Items for query tv come from the clicks aggregation: d1 and d2, in the same order the boost
    // test gives them.
    List<DocumentResult> items = resource.getItemsForQuery("shop", "tv", 10, null, 100, "click@doc_id,filters,query", false).getItems();
    assertEquals(Arrays.asList("d1", "d2"), items.stream().map(DocumentResult::getDocId).collect(Collectors.toList()));
    // Queries for item d3: only a3 names d3, and its query is radio.
    List<QueryResult> queries = resource.getQueriesForItem("shop", "d3", 10, "click@doc_id,filters,query").getItems();
    assertEquals(Arrays.asList("radio"), queries.stream().map(QueryResult::getQuery).collect(Collectors.toList()));
    try {
      // A collection the collection component does not know leads to a RESTError with status 404.
      resource.getItemsForQuery("nowhere", "tv", 10, null, 100, "*", false);
      fail("an unknown collection gave recommendations");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
    try {
      // An empty item id leads to a RESTError with status 400.
      resource.getQueriesForItem("shop", "", 10, "*");
      fail("recommendations were given for no item");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
    }
  }
}
