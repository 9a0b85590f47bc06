/*
 * Builds query stages from JSON configs, mostly through one QueryStageFactory, and runs each on a
 * small request. startStageFactory creates an in-memory H2 table, a data source provider with no
 * stored drivers, and an injector that binds the mapper, the registry, the provider and an
 * executor for five stage classes. stage() builds and initializes a stage through that factory,
 * and params() gives every stage the same id-keyed parameters and configuration. The two
 * JavaScript stages are constructed directly, one of them loading its script from a local HTTP
 * server that stands in for blob storage. Other local HTTP servers answer the http stage.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.ixsadex.apollo.blob.sql.BlobStoreBackedDataSourceProvider;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.config.JavascriptQueryConfig;
import com.ixsadex.apollo.pipeline.query.stages.AsyncJoinQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.HttpCallQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.JDBCQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.JavascriptQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.LoggingQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.ManagedJavascriptQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.MoreLikeThisQueryStage;
import com.ixsadex.apollo.pipeline.util.BlobJavascriptSupplier;
import com.ixsadex.apollo.sql.DataSourceProvider;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MultivaluedHashMap;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query stage types that need no Solr, built by the query stage factory from their JSON configs
 * and run on queries: more-like-this, query-logging, jdbc-query-lookup with join, javascript-query
 * managed-js-query and http.
 */
public class QueryStageTypesTest {
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  private static final MetricRegistry METRICS = new MetricRegistry();
  /**
   * Assigned inside the injector's configure lambda, so it is set once createInjector in
   * startStageFactory returns.
   */
  private static QueryStageFactory factory;
  /**
   * Wraps a ZooKeeper configuration component and the shared registry; params() passes it to every
   * stage.
   */
  private static ConfigurationComponent config;

  @BeforeClass
  public static void startStageFactory() throws Exception {
    config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), METRICS);
    // JDBC drivers come from the blob store; none is stored, so the classpath's H2 serves
    BlobStoreBackedDataSourceProvider dataSources = new BlobStoreBackedDataSourceProvider();
    // The provider's init is given a blob client proxy whose every method returns an empty list.
    dataSources.init((BlobClientResource) Proxy.newProxyInstance(QueryStageTypesTest.class.getClassLoader(),
        new Class<?>[]{BlobClientResource.class}, (proxy, method, args) -> Collections.emptyList()));
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so the
    // stage's own connection to jdbc:h2:mem:shop later still sees the table and its two rows.
    try (Connection db = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1"); Statement sql = db.createStatement()) {
      sql.execute("CREATE TABLE product (sku VARCHAR(10), brand VARCHAR(20))");
      sql.execute("INSERT INTO product VALUES ('b7', 'acme'), ('s9', 'zenith')");
    }
    Guice.createInjector(binder -> {
      binder.bind(ObjectMapper.class).toInstance(MAPPER);
      binder.bind(MetricRegistry.class).toInstance(METRICS);
      binder.bind(DataSourceProvider.class).toInstance(dataSources);
      // The executor binding is left for the injector to build from DefaultExecutorComponent.
      binder.bind(ExecutorComponent.class).to(DefaultExecutorComponent.class);
      factory = new QueryStageFactory(ImmutableSet.of(MoreLikeThisQueryStage.class, LoggingQueryStage.class,
          JDBCQueryStage.class, AsyncJoinQueryStage.class, HttpCallQueryStage.class), binder);
    });
  }

  /**
   * Each call makes a new stage instance, chosen by the config's type, and initializes it before
   * returning it.
   */
  private static QueryStage<?> stage(String json) throws Exception {
    StageConfig stageConfig = MAPPER.readValue(json, StageConfig.class);
    QueryStage<?> stage = (QueryStage<?>) factory.createStage(stageConfig.getType(), params(stageConfig));
    stage.init();
    return stage;
  }

  /**
   * The id, the default context factory, the shared registry, the stage config and the
   * configuration component are what every stage here is built with.
   */
  private static StageAssistFactoryParams params(StageConfig stageConfig) {
    return new StageAssistFactoryParams(stageConfig.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, METRICS, stageConfig, config);
  }

  /**
   * The arguments alternate key and value and must come in an even number; a repeated key adds
   * another value to that param.
   */
  private static QueryRequestAndResponse query(String... keysAndValues) {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.add(keysAndValues[i], keysAndValues[i + 1]);
    }
    return QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
  }

  @Test
  public void moreLikeThisRewritesTheQueryOrTurnsOnTheComponent() throws Exception {
    QueryRequestAndResponse parsed = query("q", "shoes", "sku", "b7");
    // With useQueryParser, q is rewritten into mlt local params that list the fields and mintf.
    // The value searched for is the request's value of the param that docId names: sku, so b7.
    stage("{\"type\":\"more-like-this\",\"id\":\"m\",\"useQueryParser\":true,\"docId\":\"sku\",\"moreLikeThisFields\":[\"title\",\"body\"],\"mintf\":2}")
        .process(parsed, DefaultContext.newContext());
    assertEquals("{!mlt qf=title,body, mintf=2}b7", parsed.request.getFirstParam("q"));

    QueryRequestAndResponse component = query("q", "shoes");
    // Without the query parser, q is left as shoes and the more-like-this component params are
    // added instead: mlt on, count 3, and fields title.
    stage("{\"type\":\"more-like-this\",\"id\":\"m\",\"useQueryParser\":false,\"moreLikeThisFields\":[\"title\"],\"count\":3}")
        .process(component, DefaultContext.newContext());
    assertEquals("true", component.request.getFirstParam("mlt"));
    assertEquals("3", component.request.getFirstParam("mlt.count"));
    assertEquals("title", component.request.getFirstParam("mlt.fl"));
    assertEquals("shoes", component.request.getFirstParam("q"));
  }

  @Test
  public void queriesAreLogged() throws Exception {
    // The registry is shared across tests, so the count is read before the stage runs; logging one
    // query must raise it by exactly one.
    long before = METRICS.meter("info").getCount();
    stage("{\"type\":\"query-logging\",\"id\":\"log\",\"detailed\":true}").process(query("q", "shoes"), DefaultContext.newContext());
    assertEquals(before + 1, METRICS.meter("info").getCount());
  }

  @Test
  public void rowsOfASqlLookupAreJoinedIntoTheRequest() throws Exception {
    QueryRequestAndResponse q = query("q", "shoes", "sku", "b7");
    Context context = DefaultContext.newContext();
    // The lookup runs asynchronously under the id lookup, and the join waits for that id for up to
    // 10000 ms. Both stages get the same context, which is how the join finds the lookup. The
    // request's sku value b7 fills the statement's parameter. The brand column of the first
    // returned row comes back as a param named from the prefix, the column name and the row
    // number: db_BRAND_1.
    stage("{\"type\":\"jdbc-query-lookup\",\"id\":\"db\",\"driver\":\"org.h2.Driver\","
        + "\"connection\":\"jdbc:h2:mem:shop\",\"preparedStatement\":\"SELECT brand FROM product WHERE sku = ?\","
        + "\"preparedStatementKeys\":[\"sku\"],\"prefix\":\"db\",\"join\":true,\"rows\":-1,\"fetchSize\":-1,"
        + "\"asyncConfig\":{\"enabled\":true,\"asyncId\":\"lookup\"}}").process(q, context);
    stage("{\"type\":\"join\",\"id\":\"j\",\"asyncStageIds\":[\"lookup\"],\"timeoutMs\":10000,\"failFast\":false,\"strictAsyncIds\":true}").process(q, context);
    assertEquals("acme", q.request.getFirstParam("db_BRAND_1"));
    assertEquals(Long.valueOf(0), context.<Long>get("rows_retrieved"));
  }

  @Test
  public void javascriptChangesTheRequest() throws Exception {
    // The type javascript-query makes the mapper return the JavaScript config subclass, hence the
    // cast. That stage class is not in the factory's set, so it is constructed directly. The
    // script turns q from shoes into shoes OR boots.
    JavascriptQueryConfig js = (JavascriptQueryConfig) MAPPER.readValue("{\"type\":\"javascript-query\",\"id\":\"js\","
        + "\"script\":\"request.putSingleParam('q', request.getFirstParam('q') + ' OR boots');\"}", StageConfig.class);
    JavascriptQueryStage stage = new JavascriptQueryStage(params(js), null, null, null);
    stage.init();
    QueryRequestAndResponse q = query("q", "shoes");
    stage.process(q, DefaultContext.newContext());
    assertEquals("shoes OR boots", q.request.getFirstParam("q"));
  }

  @Test
  public void aScriptFromTheBlobStoreChangesTheRequest() throws Exception {
    // the blob service answering for the script blob "boost.js" as it does over HTTP
    HttpServer blobService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler answers with a one-function script and two headers, a content type and a blob
    // type, for the blob named by the stage's ref.
    blobService.createContext("/blobs/boost.js", exchange -> {
      byte[] script = "function(request, response, ctx) { request.addParam('bq', 'brand_s:acme^2'); }".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/javascript");
      exchange.getResponseHeaders().add("fusion-blob-type", "file:js-query");
      exchange.sendResponseHeaders(200, script.length);
      exchange.getResponseBody().write(script);
      exchange.close();
    });
    blobService.start();
    String url = "http://127.0.0.1:" + blobService.getAddress().getPort() + "/blobs/";
    // Every call on the blob client proxy sends a GET to the base URL plus its first argument, so
    // a fetch of boost.js reaches the handler above. The resource factory proxy returns that
    // client for every call.
    BlobClientResource blobs = (BlobClientResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BlobClientResource.class},
        (proxy, method, args) -> ClientBuilder.newClient().target(url + args[0]).request().get());
    ResourceFactory resources = (ResourceFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ResourceFactory.class}, (proxy, method, args) -> blobs);
    try {
      StageConfig managed = MAPPER.readValue("{\"type\":\"managed-js-query\",\"id\":\"mjs\",\"ref\":\"boost.js\"}", StageConfig.class);
      // The stage is built directly with a blob-backed script supplier over a client on the
      // proxied resources; the script adds bq, the one param checked.
      ManagedJavascriptQueryStage stage = new ManagedJavascriptQueryStage(params(managed), null, null,
          new BlobJavascriptSupplier(new DefaultFusionClient(resources, null)), null);
      stage.init();
      QueryRequestAndResponse q = query("q", "shoes");
      stage.process(q, DefaultContext.newContext());
      assertEquals("brand_s:acme^2", q.request.getFirstParam("bq"));
    } finally {
      // Stopping with no delay in finally frees the port even when an assertion fails.
      blobService.stop(0);
    }
  }

  // the http stage sends its request and keeps the reply in the context
  @Test
  public void anHttpCallKeepsTheReplyInTheContext() throws Exception {
    HttpServer prices = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    prices.createContext("/price", exchange -> {
      // For the query string sku=b7, substring(4) drops the four characters sku= and leaves b7,
      // which is echoed back in the JSON body.
      byte[] body = ("{\"sku\":\"" + exchange.getRequestURI().getQuery().substring(4) + "\",\"price\":12}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    prices.start();
    try {
      Context context = DefaultContext.newContext();
      // The sku=b7 query param is sent with the request. With responseEntity set, the reply's
      // status and body are kept in the context under keys built from the stage id, here price.
      stage("{\"type\":\"http\",\"id\":\"price\",\"uri\":\"http://127.0.0.1:" + prices.getAddress().getPort() + "/price\","
          + "\"method\":\"GET\",\"queryParams\":[{\"key\":\"sku\",\"value\":\"b7\"}],\"responseEntity\":true,"
          + "\"maxConnectionsTotal\":10,\"maxConnectionsPerRoute\":5,\"connectionTimeout\":500,\"readTimeout\":2000}")
          .process(query("q", "shoes"), context);
      assertEquals(200, (int) context.<Integer>get("http.response.price.status"));
      assertEquals("{\"sku\":\"b7\",\"price\":12}", context.get("http.response.price.entity"));
    } finally {
      prices.stop(0);
    }
  }

  // a reply without a Content-Type still leaves its status and body in the context
  @Test
  public void anHttpReplyWithoutAContentTypeIsKeptInTheContext() throws Exception {
    HttpServer stock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    stock.createContext("/stock", exchange -> {
      byte[] body = "12".getBytes(StandardCharsets.UTF_8);
      // No Content-Type header is added before the reply is sent.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    stock.start();
    try {
      Context context = DefaultContext.newContext();
      stage("{\"type\":\"http\",\"id\":\"stock\",\"uri\":\"http://127.0.0.1:" + stock.getAddress().getPort() + "/stock\","
          + "\"method\":\"GET\",\"responseEntity\":true,"
          + "\"maxConnectionsTotal\":10,\"maxConnectionsPerRoute\":5,\"connectionTimeout\":500,\"readTimeout\":2000}")
          .process(query("q", "shoes"), context);
      assertEquals(200, (int) context.<Integer>get("http.response.stock.status"));
      // The body is kept as the raw text 12, under keys built from the stage id stock.
      assertEquals("12", context.get("http.response.stock.entity"));
    } finally {
      stock.stop(0);
    }
  }
}
