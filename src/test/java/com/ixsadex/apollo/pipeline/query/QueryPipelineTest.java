/*
 * Runs stored query pipelines end to end over an in-process ZooKeeper. start() makes the curator
 * component, the pipeline definition store and the stage config store over it. It stores one stage
 * config and a pipeline named shop that refers to that config. It then builds a query stage
 * factory for three stage types, and a QueryPipelineManager over the stores and that factory. The
 * tests send requests through pipelines and through the resource's static runner. They finalize
 * and re-create instances to check the live instance and its history, then store, update and run
 * pipelines through the REST resource and try posted stage configs.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.pipeline.DefaultQueryPipelineComponent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineStatus;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.query.stages.RunQueryPipelineStage;
import com.ixsadex.apollo.pipeline.query.stages.SearchFieldsStage;
import com.ixsadex.apollo.pipeline.query.stages.SetQueryParamStage;
import com.ixsadex.apollo.resources.QueryPipelineResource;
import com.ixsadex.apollo.resources.QueryStageResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A query pipeline stored in ZooKeeper, one of its stages a reference to a stored stage config, is
 * built by the query pipeline manager through the query stage factory and run on a request; another
 * pipeline runs it through its run-query-pipeline stage.
 */
public class QueryPipelineTest {
  private static TestingServer zk;
  /**
   * Closed in stop() before the ZooKeeper server it connects to; both null checks cover a start()
   * that failed part way.
   */
  private static CuratorComponent curator;
  /**
   * The two stores keep pipeline definitions and stage configs in ZooKeeper through the same
   * curator component.
   */
  private static QueryPipelineDefinitionStore pipelines;
  /**
   * Assigned last in start(); the second injector reaches it only through a provider, since the
   * manager needs the factory that the injector builds.
   */
  private static QueryPipelineManager manager;
  private static QueryStageConfigItemStore stages;
  /**
   * Built by the second injector; it is shared by the manager and by both resources in the last
   * test.
   */
  private static StageFactory<QueryRequestAndResponse> factory;
  private static ConfigurationComponent configuration;
  /**
   * One registry is shared by the stores, the manager and the resource, so pipeline metrics are
   * read from the same place they are recorded.
   */
  private static final MetricRegistry METRICS = new MetricRegistry();
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();

  @BeforeClass
  public static void start() throws Exception {
    zk = new TestingServer(true);
    CuratorConfiguration config = new CuratorConfiguration();
    config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    config.startupConnectMs = Suppliers.ofInstance(5000);
    MetricRegistry metrics = METRICS;
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(config);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    curator = core.getInstance(CuratorComponent.class);
    pipelines = new QueryPipelineDefinitionStore(curator, metrics, MAPPER, s -> s, null);
    stages = new QueryStageConfigItemStore(curator, metrics, MAPPER, null, s -> s);

    // Stored under the id fields so the ref stage in shop, whose id is also fields, resolves to
    // it: title boosted by 2.0, body, 5 rows and only id returned.
    stages.putItem("fields", MAPPER.readValue("{\"type\":\"search-fields\",\"id\":\"fields\",\"rows\":5,"
        + "\"queryFields\":[{\"field\":\"title\",\"boost\":2.0},{\"field\":\"body\"}],\"returnFields\":[\"id\"]}", StageConfig.class));
    // The set-params stage uses three policies: default sets q only when the request lacks it,
    // append adds a filter query after any the request has, and remove drops debug.
    pipelines.register(MAPPER.readValue("{\"id\":\"shop\",\"stages\":["
        + "{\"type\":\"set-params\",\"id\":\"p\",\"params\":[{\"key\":\"q\",\"value\":\"shoes\",\"policy\":\"default\"},"
        + "{\"key\":\"fq\",\"value\":\"instock:true\",\"policy\":\"append\"},{\"key\":\"debug\",\"policy\":\"remove\"}]},"
        + "{\"type\":\"ref\",\"id\":\"fields\"}]}", QueryPipelineDefinition.class));

    // the run-query-pipeline stage gets the manager that builds the pipeline it is in
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(new TypeLiteral<StageFactory<QueryRequestAndResponse>>() {}).toInstance(new QueryStageFactory(
          ImmutableSet.of(SetQueryParamStage.class, SearchFieldsStage.class, RunQueryPipelineStage.class), binder));
      // The provider reads the static field when something asks for the manager, not now; here the
      // field is still null, because the manager is built from this injector's factory.
      binder.bind(QueryPipelineManager.class).toProvider(() -> manager);
    });
    factory = injector.getInstance(Key.get(new TypeLiteral<StageFactory<QueryRequestAndResponse>>() {}));
    configuration = core.getInstance(ConfigurationComponent.class);
    manager = new QueryPipelineManager(pipelines, metrics, stages, factory, configuration);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (curator != null) curator.get().close();
    if (zk != null) zk.close();
  }

  @Test
  public void storedPipelineRunsItsStagesOnARequest() throws Exception {
    // getOrCreatePipeline builds shop from its stored definition, with the ref stage resolved from
    // the stage store; the pipeline is started before it is sent anything.
    Pipeline<QueryRequestAndResponse> pipeline = manager.getOrCreatePipeline("shop", Collections.emptyMap());
    pipeline.start();
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "boots");
    params.add("fq", "color:red");
    params.add("debug", "true");
    params.add("rows", "20");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    // Trace: q stays boots because the default policy does not overwrite it, fq becomes color:red
    // then instock:true, and debug is removed. The search-fields stage adds defType edismax and qf
    // title^2.0 and body. rows stays 20 although the stored config says 5, so the request's own
    // rows are kept.
    pipeline.send(query, Collections.emptyMap());

    assertEquals("boots", query.request.getFirstParam("q"));
    assertEquals(Arrays.asList("color:red", "instock:true"), query.request.getParam("fq"));
    assertTrue(!query.request.hasParam("debug"));
    assertEquals("edismax", query.request.getFirstParam("defType"));
    assertEquals("20", query.request.getFirstParam("rows"));
    assertEquals(Arrays.asList("title^2.0", "body"), query.request.getParam("qf"));
    assertEquals(Pipeline.State.RUNNING, pipeline.getState());
  }

  @Test
  public void aStageRunsAnotherPipeline() throws Exception {
    // The outer pipeline's only stage runs shop; the static runner is given the collection
    // products and the request handler select, with null in its last three arguments.
    pipelines.register(MAPPER.readValue("{\"id\":\"outer\",\"stages\":[{\"type\":\"run-query-pipeline\",\"id\":\"run\","
        + "\"pipelineToRun\":\"shop\"}]}", QueryPipelineDefinition.class));
    RequestParams params = new RequestParams();
    params.add("q", "boots");
    QueryRequestAndResponse answered = QueryPipelineResource.runQueryPipeline("outer", manager, Optional.of("products"), "select",
        params, new MultivaluedHashMap<>(), "GET", AuthorizationContext.DEFAULT, null, null, null);
    // fq holds only instock:true because the request had none, and the qf values show that shop's
    // referenced stage ran too.
    assertEquals(Arrays.asList("instock:true"), answered.request.getParam("fq"));
    assertEquals(Arrays.asList("title^2.0", "body"), answered.request.getParam("qf"));
  }

  // an instance finalized and replaced, that stops later, leaves the live instance in place
  @Test
  public void aStoppedOldInstanceLeavesTheLiveOneInPlace() throws Exception {
    pipelines.register(MAPPER.readValue("{\"id\":\"sale\",\"stages\":[{\"type\":\"set-params\",\"id\":\"p\","
        + "\"params\":[{\"key\":\"rows\",\"value\":\"5\",\"policy\":\"replace\"}]}]}", QueryPipelineDefinition.class));
    Pipeline<QueryRequestAndResponse> old = manager.getOrCreatePipeline("sale", Collections.emptyMap());
    old.start();
    // finalizeJob moves the started instance into history, and the next getOrCreatePipeline builds
    // a new live one. Stopping the old instance afterwards must not clear the live one; history
    // holds exactly the one finalized instance.
    manager.finalizeJob("sale");
    Pipeline<QueryRequestAndResponse> live = manager.getOrCreatePipeline("sale", Collections.emptyMap());
    old.stop();
    assertSame(live, manager.getPipeline("sale").orNull());
    assertEquals(1, manager.getHistoricalJobs("sale").size());
  }

  // the history of a pipeline read while another of its instances is finalized
  @Test
  public void historyIsReadWhileAnotherInstanceFinalizes() throws Exception {
    pipelines.register(MAPPER.readValue("{\"id\":\"clearance\",\"stages\":[{\"type\":\"set-params\",\"id\":\"p\","
        + "\"params\":[{\"key\":\"rows\",\"value\":\"5\",\"policy\":\"replace\"}]}]}", QueryPipelineDefinition.class));
    manager.getOrCreatePipeline("clearance", Collections.emptyMap());
    manager.finalizeJob("clearance");
    // The iterator is taken after the first finalize and moved past its only entry; a second
    // instance is then created and finalized. hasNext stays false, so the iterator does not see
    // the entry added while it was open, while a fresh read counts both.
    Iterator<PipelineStatus> reading = manager.getHistoricalJobs("clearance").iterator();
    reading.next();
    manager.getOrCreatePipeline("clearance", Collections.emptyMap());
    manager.finalizeJob("clearance");
    assertFalse(reading.hasNext());
    assertEquals(2, manager.getHistoricalJobs("clearance").size());
  }

  // a pipeline stored and updated through the resource, its metrics once a
  // query ran through it, and a posted stage config tried on a request
  @Test
  public void pipelinesAreKeptThroughTheResourceAndAStageIsTried() throws Throwable {
    // The resource and the pipeline component it wraps are given the same stores, manager,
    // factory, registry and configuration as the rest of the class, with null in the other slots.
    QueryPipelineResource resource = new QueryPipelineResource(configuration, pipelines, METRICS, null,
        new DefaultQueryPipelineComponent(pipelines, manager, MAPPER, stages, null, factory, null, METRICS, configuration),
        new DefaultServiceInstanceFactory(configuration));
    // The placeholder is the rows value: 3 when the pipeline is created and 7 when it is updated.
    String json = "{\"id\":\"crud\",\"stages\":[{\"type\":\"set-params\",\"id\":\"p\",\"params\":[{\"key\":\"rows\",\"value\":\"%s\",\"policy\":\"replace\"}]}]}";
    resource.createPipeline(MAPPER.readValue(String.format(json, "3"), QueryPipelineDefinition.class));
    try {
      // Creating an id that is already stored must fail with HTTP 409 rather than overwrite it.
      resource.createPipeline(MAPPER.readValue(String.format(json, "3"), QueryPipelineDefinition.class));
      fail("a pipeline was created twice");
    } catch (RESTError e) {
      assertEquals(409, e.getHttpStatus());
    }
    // The update replaces the stored definition, and the run that follows sets rows to 7, not 3.
    resource.createOrUpdatePipeline("crud", null, MAPPER.readValue(String.format(json, "7"), QueryPipelineDefinition.class));
    QueryRequestAndResponse answered = QueryPipelineResource.runQueryPipeline("crud", manager, Optional.of("products"), "select",
        new RequestParams(), new MultivaluedHashMap<>(), "GET", AuthorizationContext.DEFAULT, null, null, null);
    assertEquals("7", answered.request.getFirstParam("rows"));
    // Once a query has run, the pipeline's metrics include at least one name beginning with job.
    assertTrue(resource.getPipelineMetrics("crud", false, null, null, false).getMetricsList().keySet().stream()
        .anyMatch(name -> name.startsWith("job.")));

    QueryStageResource stageResource = new QueryStageResource(new DefaultServiceInstanceFactory(configuration), MAPPER, factory, manager,
        configuration, stages, null);
    // Every HttpHeaders method on this proxy returns a new empty MultivaluedHashMap, so header
    // lookups see no headers.
    HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpHeaders.class},
        (proxy, method, args) -> new MultivaluedHashMap<String, String>());
    RequestParams params = new RequestParams();
    params.add("q", "boots");
    // testStage builds the posted config through the factory and runs it on a request made from
    // params: fq gains instock:true, and q is unchanged.
    QueryRequestAndResponse tried = stageResource.testStage("products", MAPPER.readValue("{\"type\":\"set-params\",\"id\":\"t\","
        + "\"params\":[{\"key\":\"fq\",\"value\":\"instock:true\",\"policy\":\"append\"}]}", StageConfig.class), params, headers);
    assertEquals(Arrays.asList("instock:true"), tried.request.getParam("fq"));
    assertEquals("boots", tried.request.getFirstParam("q"));
    try {
      // facet is not one of the three stage classes given to the factory, so trying it must fail
      // with HTTP 404.
      stageResource.testStage("products", MAPPER.readValue("{\"type\":\"facet\",\"id\":\"x\"}", StageConfig.class), params, headers);
      fail("a stage of a type the factory does not make was tried");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
