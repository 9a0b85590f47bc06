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
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * RQ-07: signals sent through a query profile reach the signals service for the profile's
 * collection; with an experiment on the profile, users outside its traffic share and signals naming
 * one of its variants go to the experiment's base collection; an unknown profile is a 404.
 */
public class QueryProfileSignalsTest {

  @Test
  public void signalsAreRoutedByTheProfileAndItsExperiment() throws Throwable {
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
      curator.get().create().creatingParentsIfNeeded().forPath("/query-profiles/plain",
          "{\"id\":\"plain\",\"queryPipeline\":\"shop\",\"collection\":\"shop\",\"searchHandler\":\"/select\"}".getBytes(StandardCharsets.UTF_8));
      curator.get().create().forPath("/query-profiles/nobody",
          ("{\"id\":\"nobody\",\"queryPipeline\":\"shop\",\"collection\":\"shop_b\",\"searchHandler\":\"/select\","
              + "\"experiment\":{\"id\":\"ab\",\"percentOfTraffic\":0.0}}").getBytes(StandardCharsets.UTF_8));
      curator.get().create().forPath("/query-profiles/everybody",
          ("{\"id\":\"everybody\",\"queryPipeline\":\"shop\",\"collection\":\"shop_b\",\"searchHandler\":\"/select\","
              + "\"experiment\":{\"id\":\"ab\",\"percentOfTraffic\":100.0}}").getBytes(StandardCharsets.UTF_8));

      ItemStore<Experiment> experiments = new ItemStore<>(curator.get(), metrics, "/experiments",
          ItemReaders.newJacksonReader(mapper, Experiment.class), ItemWriters.newJacksonWriter(mapper, Experiment.class));
      experiments.putItem("ab", mapper.readValue("{\"id\":\"ab\",\"baseSignalsCollection\":\"shop\",\"variants\":["
          + "{\"id\":\"a\",\"collection\":\"shop\",\"queryPipeline\":\"shop\"},{\"id\":\"b\",\"collection\":\"shop_b\",\"queryPipeline\":\"shop\"}]}",
          Experiment.class), -1);
      ExperimentManager experimentManager = new ExperimentManager(new ConfigurationComponent(null, metrics), mapper, null, null,
          experiments, Collections.emptyMap(), null, null, null, null, new DefaultExecutorComponent(metrics));

      List<String> routedTo = new ArrayList<>();
      SignalRedirector redirector = injector.getInstance(SignalRedirector.class);
      redirector.init((SignalClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{SignalClientResource.class}, (proxy, method, args) -> {
            routedTo.add((String) args[0]);
            return null;
          }), (IndexPipelineClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{IndexPipelineClientResource.class}, (proxy, method, args) -> null));
      QueryProfileCache profiles = new QueryProfileCache(curator, metrics, mapper);
      QueryProfileResource resource = new QueryProfileResource(profiles, experimentManager, redirector);

      resource.submitSignal("plain", null, null, null, null, false, false, signals(click("u1", null)));
      resource.submitSignal("nobody", null, null, null, null, false, false, signals(click("u1", null)));
      resource.submitSignal("everybody", null, null, null, null, false, false, signals(click("u1", null)));
      resource.submitSignal("everybody", null, null, null, null, false, false, signals(click("u2", "ab:b")));
      assertEquals(Arrays.asList("shop", "shop", "shop_b", "shop"), routedTo);

      try {
        resource.submitSignal("missing", null, null, null, null, false, false, signals(click("u1", null)));
        fail("an unknown profile took signals");
      } catch (RESTError e) {
        assertEquals(404, e.getHttpStatus());
      }
      curator.get().close();
    }
  }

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
