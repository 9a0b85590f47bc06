/*
 * Runs query profiles, and the experiments on them, against an in-process ZooKeeper. Three
 * profiles and one experiment are written once for the class, and a profile cache plus an
 * experiment manager read them in every test. Signal routing is observed through proxy clients
 * that record the collection of each call, and query routing through a pipeline resource subclass
 * that records its arguments instead of querying. A third test stores profiles through the CRUD
 * resource under a caller limited to one pipeline, collection and handler. All tests share the
 * same ZooKeeper data.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.experiment.SignalRedirector;
import com.ixsadex.apollo.pipeline.query.QueryProfileCache;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.QueryPipelineComponent;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import java.util.EnumSet;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signals sent through a query profile reach the signals service for the profile's
 * collection; with an experiment on the profile, users outside its traffic share and signals naming
 * one of its variants go to the experiment's base collection; an unknown profile is a 404.
 * Queries through a profile are routed the same way.
 */
public class QueryProfileSignalsTest {

  /**
   * Static so that one ZooKeeper server and one set of stored profiles serve every test in the
   * class; stop() closes the client first and then the server.
   */
  private static TestingServer zk;
  private static CuratorComponent curator;
  private static MetricRegistry metrics;
  private static Injector injector;
  private static QueryProfileCache profiles;
  private static ExperimentManager experimentManager;

  @BeforeClass
  public static void start() throws Throwable {
    // The true argument starts the server at once, so its connect string is usable on the next
    // lines.
    zk = new TestingServer(true);
    CuratorConfiguration config = new CuratorConfiguration();
    // Curator takes its connect string through a supplier, fixed here to the test server's
    // address.
    config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    // Only these four bindings are given; the other instances the tests ask the injector for are
    // resolved by Guice on its own.
    injector = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(config);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(ObjectMapper.class).toInstance(mapper);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    curator = injector.getInstance(CuratorComponent.class);
    // creatingParentsIfNeeded makes /query-profiles for the first profile, and the two after it go
    // under that parent with a plain create. The plain profile's replace policy sets rows to 5
    // whatever the caller sends.
    curator.get().create().creatingParentsIfNeeded().forPath("/query-profiles/plain",
        ("{\"id\":\"plain\",\"queryPipeline\":\"shop\",\"collection\":\"shop\",\"searchHandler\":\"/select\","
            + "\"params\":[{\"key\":\"rows\",\"value\":\"5\",\"policy\":\"replace\"}]}").getBytes(StandardCharsets.UTF_8));
    // Same experiment as everybody but with percentOfTraffic 0.0, so every user is outside it;
    // both experiment profiles point at shop_b while the experiment's base collection is shop.
    curator.get().create().forPath("/query-profiles/nobody",
        ("{\"id\":\"nobody\",\"queryPipeline\":\"shop\",\"collection\":\"shop_b\",\"searchHandler\":\"/select\","
            + "\"experiment\":{\"id\":\"ab\",\"percentOfTraffic\":0.0}}").getBytes(StandardCharsets.UTF_8));
    // percentOfTraffic 100.0 takes every user into the experiment, so its variants decide where
    // queries go.
    curator.get().create().forPath("/query-profiles/everybody",
        ("{\"id\":\"everybody\",\"queryPipeline\":\"shop\",\"collection\":\"shop_b\",\"searchHandler\":\"/select\","
            + "\"experiment\":{\"id\":\"ab\",\"percentOfTraffic\":100.0}}").getBytes(StandardCharsets.UTF_8));

    // The experiment has its own store under /experiments, read and written as JSON with the
    // shared mapper.
    ItemStore<Experiment> experiments = new ItemStore<>(curator.get(), metrics, "/experiments",
        ItemReaders.newJacksonReader(mapper, Experiment.class), ItemWriters.newJacksonWriter(mapper, Experiment.class));
    // Variant a uses collection shop and variant b uses shop_b, both on pipeline shop; userId is
    // named as the parameter holding a user's unique id. The item version passed is -1.
    experiments.putItem("ab", mapper.readValue("{\"id\":\"ab\",\"baseSignalsCollection\":\"shop\",\"uniqueIdParameter\":\"userId\",\"variants\":["
        + "{\"id\":\"a\",\"collection\":\"shop\",\"queryPipeline\":\"shop\"},{\"id\":\"b\",\"collection\":\"shop_b\",\"queryPipeline\":\"shop\"}]}",
        Experiment.class), -1);
    experimentManager = new ExperimentManager(new ConfigurationComponent(null, metrics), mapper, null, null,
        experiments, Collections.emptyMap(), null, null, null, null, new DefaultExecutorComponent(metrics));
    // The cache reads profiles from the same ZooKeeper they were written to above.
    profiles = new QueryProfileCache(curator, metrics, mapper);
  }

  @AfterClass
  public static void stop() throws Exception {
    if (curator != null) curator.get().close();
    if (zk != null) zk.close();
  }

  @Test
  public void signalsAreRoutedByTheProfileAndItsExperiment() throws Throwable {
    List<String> routedTo = new ArrayList<>();
    SignalRedirector redirector = injector.getInstance(SignalRedirector.class);
    // Every call on the signal client proxy records its first argument, which the assertions below
    // treat as the target collection, and returns null; the index pipeline client proxy answers
    // null to everything.
    redirector.init((SignalClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{SignalClientResource.class}, (proxy, method, args) -> {
          routedTo.add((String) args[0]);
          return null;
        }), (IndexPipelineClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{IndexPipelineClientResource.class}, (proxy, method, args) -> null));
    QueryProfileResource resource = new QueryProfileResource(profiles, experimentManager, redirector);

    // plain has no experiment, so its signal goes to the profile's collection shop.
    resource.submitSignal("plain", null, null, null, null, false, false, signals(click("u1", null)));
    // nobody takes 0% of traffic, so u1 is outside the experiment and the signal goes to the base
    // collection shop, not the profile's shop_b.
    resource.submitSignal("nobody", null, null, null, null, false, false, signals(click("u1", null)));
    // everybody takes every user and this signal names no variant, so it goes to the profile's
    // collection shop_b.
    resource.submitSignal("everybody", null, null, null, null, false, false, signals(click("u1", null)));
    // A signal carrying fusionExperimentVariant ab:b names a variant of ab, so it goes to the base
    // collection shop even though the profile says shop_b.
    resource.submitSignal("everybody", null, null, null, null, false, false, signals(click("u2", "ab:b")));
    // One entry per submitted signal, in the order they were submitted.
    assertEquals(Arrays.asList("shop", "shop", "shop_b", "shop"), routedTo);

    try {
      resource.submitSignal("missing", null, null, null, null, false, false, signals(click("u1", null)));
      fail("an unknown profile took signals");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  // a query through a profile runs the profile's pipeline on its collection with its
  // params; with an experiment on the profile, the user's variant picks them and the experiment's
  // ids are added; the legacy route checks the collection and handler first
  @Test
  public void queriesAreRoutedByTheProfileAndItsExperiment() throws Throwable {
    // Each entry holds pipeline id, collection id, handler and params, in the order queryWithPost
    // received them.
    List<List<Object>> ran = new ArrayList<>();
    ConfigurationComponent config = new ConfigurationComponent(null, metrics);
    // The anonymous subclass overrides queryWithPost to record its arguments and return null, so
    // no pipeline runs; the pipeline component proxy answers null to every call.
    QueryPipelineResource pipelines = new QueryPipelineResource(config, null, metrics, null,
        (QueryPipelineComponent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{QueryPipelineComponent.class},
            (proxy, method, args) -> null), new DefaultServiceInstanceFactory(config)) {
      @Override
      public WriteableResponse queryWithPost(String pipelineId, String collectionId, String handler, HttpHeaders headers,
                                             AuthorizationContext context, MultivaluedMap<String, String> params) {
        ran.add(Arrays.asList(pipelineId, collectionId, handler, params));
        return null;
      }
    };
    QueryProfileResource resource = new QueryProfileResource(profiles, experimentManager, null);
    // rc is set by reflection to a ResourceContext proxy that returns the recording pipeline
    // resource for any call, which is how the profile resource reaches a pipeline resource here.
    Field rc = QueryProfileResource.class.getDeclaredField("rc");
    rc.setAccessible(true);
    rc.set(resource, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ResourceContext.class},
        (proxy, method, args) -> pipelines));

    // The caller asks for rows 20; the profile's replace policy turns it into 5, and its handler
    // /select arrives as select.
    resource.queryWithPost("plain", null, null, params("q", "boots", "rows", "20"));
    assertEquals(Arrays.asList("shop", "shop", "select", params("q", "boots", "rows", "5")), ran.get(0));

    // u7 is given as userId, the parameter the experiment reads a user's id from.
    resource.queryWithPost("everybody", null, null, params("q", "boots", "userId", "u7"));
    MultivaluedMap<String, String> routed = (MultivaluedMap<String, String>) ran.get(1).get(3);
    // The variant is recomputed through the manager at 100.0 percent, so the expectation follows
    // whichever variant u7 lands in: a means collection shop, b means shop_b.
    String variant = experimentManager.getVariant("u7", experimentManager.getExperimentOrThrow("ab"), 100.0, null).getId();
    assertEquals(variant.equals("a") ? "shop" : "shop_b", ran.get(1).get(1));
    // The routed params gain the experiment id, the variant as experiment id and variant id joined
    // by a colon, and the experiment's base signals collection.
    assertEquals("ab", routed.getFirst("fusionExperimentId"));
    assertEquals("ab:" + variant, routed.getFirst("fusionExperimentVariant"));
    assertEquals("shop", routed.getFirst("fusionExperimentSignalsCollection"));

    // At 0% traffic u7 stays outside the experiment: the profile's own collection shop_b is
    // queried and the params pass unchanged, unlike signals for the same profile, which went to
    // shop.
    resource.queryWithPost("nobody", null, null, params("q", "boots", "userId", "u7"));
    assertEquals(Arrays.asList("shop", "shop_b", "select", params("q", "boots", "userId", "u7")), ran.get(2));

    QueryProfileBackcompatResource legacy = new QueryProfileBackcompatResource(resource, profiles);
    // The legacy route names the collection itself; shop matches plain's collection, so the
    // profile's rows 5 is added to the query.
    legacy.formQueryWithProfile("shop", "plain", "select", params("q", "sandals"));
    assertEquals(params("q", "sandals", "rows", "5"), ran.get(3).get(3));
    try {
      // shop_b is not plain's collection, so the legacy route answers 400.
      legacy.formQueryWithProfile("shop_b", "plain", "select", params("q", "sandals"));
      fail("a profile answered for another collection");
    } catch (RESTError e) {
      assertEquals(400, e.getHttpStatus());
    }
    try {
      resource.queryWithPost("missing", null, null, params("q", "boots"));
      fail("an unknown profile answered");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }

  // a profile is stored only for a pipeline and collection the caller may query, and is
  // linked to both; a deleted profile is gone
  @Test
  public void aProfileNamesAPipelineTheCallerMayQuery() throws Throwable {
    // A child injector adds LinkModule on top of the shared bindings and leaves the parent
    // unchanged.
    Injector withLinks = injector.createChildInjector(new LinkModule());
    ObjectMapper mapper = ObjectMapperFactory.create();
    // The store writes under /query-profiles, the same path the class's profiles were written to
    // in start().
    ItemStore<QueryProfile> store = new ItemStore<>(curator.get(), metrics, "/query-profiles",
        ItemReaders.newJacksonReader(mapper, QueryProfile.class), ItemWriters.newJacksonWriter(mapper, QueryProfile.class));
    QueryProfileCRUDResource crud = new QueryProfileCRUDResource(store, null, withLinks.getInstance(LinkManager.class));
    // authzContext is set by reflection to a subject whose only permission is GET on the shop
    // pipeline, shop collection and select handler.
    Field authz = QueryProfileCRUDResource.class.getDeclaredField("authzContext");
    authz.setAccessible(true);
    authz.set(crud, new AuthorizationContext(new RegexpAuthorizer(), new Subject("searcher", Collections.singletonList(
        new GlobPermission(EnumSet.of(HttpMethod.GET), "/query-pipelines/shop/collections/shop/select")))));

    // web names exactly the permitted pipeline, collection and handler, so it is stored.
    crud.createEntity(mapper.readValue("{\"id\":\"web\",\"queryPipeline\":\"shop\",\"collection\":\"shop\",\"searchHandler\":\"select\"}",
        QueryProfile.class));
    assertEquals("shop", store.getItem("web").get().getPipelineId());
    // The link stream is built with the cache bypassed, so the count covers the links written by
    // the create just before.
    assertEquals(2, withLinks.getInstance(LinkManager.class).newLinkStreamBuilder()
        .setSubjectValue(FusionResource.queryProfile("web")).setBypassCache(true).build().count());
    try {
      // The collection salaries lies outside the one glob permission, so the create fails with
      // 403.
      crud.createEntity(mapper.readValue("{\"id\":\"hr\",\"queryPipeline\":\"shop\",\"collection\":\"salaries\",\"searchHandler\":\"select\"}",
          QueryProfile.class));
      fail("a profile on a collection the caller may not query was created");
    } catch (RESTError e) {
      assertEquals(403, e.getHttpStatus());
    }
    crud.deleteEntity("web", null);
    assertFalse(store.getItem("web").isPresent());
  }

  /**
   * Builds params from alternating keys and values; an odd count throws
   * ArrayIndexOutOfBoundsException on the missing value, and a repeated key gets a second value.
   */
  private static MultivaluedMap<String, String> params(String... keysAndValues) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.add(keysAndValues[i], keysAndValues[i + 1]);
    }
    return params;
  }

  /**
   * A click on d1 by the given user, stamped with the current time; fusionExperimentVariant is put
   * only when a variant is given.
   */
  private static Event click(String user, String variant) throws RESTError {
    java.util.Map<String, Object> params = new java.util.HashMap<>();
    params.put("userId", user);
    params.put("docId", "d1");
    if (variant != null) {
      params.put("fusionExperimentVariant", variant);
    }
    return new Event(null, System.currentTimeMillis(), "click", params);
  }

  private static List<Event> signals(Event... events) {
    return Arrays.asList(events);
  }
}
