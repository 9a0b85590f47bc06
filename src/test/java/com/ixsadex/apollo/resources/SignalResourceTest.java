/*
 * Posts signals through a SignalResource wired from a Guice injector over an in-process ZooKeeper
 * that holds two collection definitions: shop with the signals feature enabled and logs with no
 * features. The index pipeline client is a proxy that records the arguments of each call. The test
 * therefore reads the pipeline, target collection and documents the resource sent instead of
 * indexing them.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.signal.SignalConfig;
import com.ixsadex.apollo.service.signal.SignalToPipelineComponent;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * Signals posted for a collection with signals on go to its signals collection through the
 * signals ingest pipeline, one document per signal with its params; a collection with signals off
 * refuses them (403), and an unknown collection is a 404.
 */
public class SignalResourceTest {

  @Test
  public void postedSignalsGoToTheSignalsCollection() throws Throwable {
    // try-with-resources closes the ZooKeeper server after the body, so it outlives the Curator
    // close at the end of the block.
    try (TestingServer zk = new TestingServer(true)) {
      CuratorConfiguration config = new CuratorConfiguration();
      config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = ObjectMapperFactory.create();
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(config);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(mapper);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      CuratorComponent curator = injector.getInstance(CuratorComponent.class);
      // creatingParentsIfNeeded makes /collections for shop; logs then goes under the existing
      // parent with a plain create.
      curator.get().create().creatingParentsIfNeeded().forPath("/collections/shop",
          "{\"id\":\"shop\",\"features\":{\"signals\":{\"name\":\"signals\",\"collectionId\":\"shop\",\"enabled\":true}}}".getBytes(StandardCharsets.UTF_8));
      curator.get().create().forPath("/collections/logs", "{\"id\":\"logs\"}".getBytes(StandardCharsets.UTF_8));

      List<Object[]> sent = new ArrayList<>();
      SignalToPipelineComponent toPipeline = injector.getInstance(SignalToPipelineComponent.class);
      // whenReady hands the component its pipeline client; every call is recorded as its argument
      // array and answered with null.
      toPipeline.whenReady((IndexPipelineClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{IndexPipelineClientResource.class}, (proxy, method, args) -> {
            sent.add(args);
            return null;
          }));
      // The config, pipeline component, collection component and service factory come from the
      // same injector, so they all read the same ZooKeeper.
      SignalResource resource = new SignalResource(injector.getInstance(SignalConfig.class), toPipeline,
          injector.getInstance(CollectionComponent.class), null, metrics, mapper,
          injector.getInstance(DefaultServiceInstanceFactory.class), null, null, null, null);

      Map<String, Object> params = new HashMap<>();
      params.put("query", "boots");
      params.put("docId", "d1");
      // One click with two params is posted for shop, whose signals go to shop_signals.
      resource.createSignals("shop", null, true, false, Collections.singletonList(new Event(null, 1L, "click", params)));
      assertEquals(1, sent.size());
      // Positions 0, 1 and 11 of the recorded call hold the pipeline id, the target collection and
      // the document list of that client method.
      assertEquals("_signals_ingest", sent.get(0)[0]);
      assertEquals("shop_signals", sent.get(0)[1]);
      @SuppressWarnings("unchecked")
      List<PipelineDocument> docs = (List<PipelineDocument>) sent.get(0)[11];
      assertEquals(1, docs.size());
      // The event type becomes the type field and each param a field prefixed with params., so
      // query becomes params.query.
      assertEquals("click", docs.get(0).getFirstFieldValue("type"));
      assertEquals("boots", docs.get(0).getFirstFieldValue("params.query"));

      try {
        // logs exists but has no signals feature, so it is refused with 403.
        resource.createSignals("logs", null, false, false, Collections.singletonList(new Event(null, 1L, "click", params)));
        fail("signals were taken for a collection with signals off");
      } catch (RESTError e) {
        assertEquals(403, e.getHttpStatus());
      }
      try {
        // nope has no definition at all, so it is a 404 rather than a 403.
        resource.createSignals("nope", null, false, false, Collections.singletonList(new Event(null, 1L, "click", params)));
        fail("signals were taken for an unknown collection");
      } catch (RESTError e) {
        assertEquals(404, e.getHttpStatus());
      }
      // Curator is closed inside the block, before the server it talks to.
      curator.get().close();
    }
  }
}
