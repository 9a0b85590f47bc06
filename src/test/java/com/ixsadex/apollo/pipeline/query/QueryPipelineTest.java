package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.query.stages.SearchFieldsStage;
import com.ixsadex.apollo.pipeline.query.stages.SetQueryParamStage;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import java.util.Arrays;
import java.util.Collections;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * A query pipeline stored in ZooKeeper, one of its stages a reference to a stored stage config, is
 * built by the query pipeline manager through the query stage factory and run on a request.
 */
public class QueryPipelineTest {

  @Test
  public void storedPipelineRunsItsStagesOnARequest() throws Exception {
    try (TestingServer zk = new TestingServer(true)) {
      CuratorConfiguration config = new CuratorConfiguration();
      config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      config.startupConnectMs = Suppliers.ofInstance(5000);
      MetricRegistry metrics = new MetricRegistry();
      Injector core = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(config);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      CuratorComponent curator = core.getInstance(CuratorComponent.class);
      ObjectMapper mapper = ObjectMapperFactory.create();
      QueryPipelineDefinitionStore pipelines = new QueryPipelineDefinitionStore(curator, metrics, mapper, s -> s, null);
      QueryStageConfigItemStore stages = new QueryStageConfigItemStore(curator, metrics, mapper, null, s -> s);

      stages.putItem("fields", mapper.readValue("{\"type\":\"search-fields\",\"id\":\"fields\",\"rows\":5,"
          + "\"queryFields\":[{\"field\":\"title\",\"boost\":2.0},{\"field\":\"body\"}],\"returnFields\":[\"id\"]}", StageConfig.class));
      pipelines.register(mapper.readValue("{\"id\":\"shop\",\"stages\":["
          + "{\"type\":\"set-params\",\"id\":\"p\",\"params\":[{\"key\":\"q\",\"value\":\"shoes\",\"policy\":\"default\"},"
          + "{\"key\":\"fq\",\"value\":\"instock:true\",\"policy\":\"append\"},{\"key\":\"debug\",\"policy\":\"remove\"}]},"
          + "{\"type\":\"ref\",\"id\":\"fields\"}]}", QueryPipelineDefinition.class));

      Injector injector = Guice.createInjector(binder -> binder.bind(new TypeLiteral<StageFactory<QueryRequestAndResponse>>() {})
          .toInstance(new QueryStageFactory(ImmutableSet.of(SetQueryParamStage.class, SearchFieldsStage.class), binder)));
      QueryPipelineManager manager = new QueryPipelineManager(pipelines, metrics, stages,
          injector.getInstance(Key.get(new TypeLiteral<StageFactory<QueryRequestAndResponse>>() {})),
          core.getInstance(ConfigurationComponent.class));

      Pipeline<QueryRequestAndResponse> pipeline = manager.getOrCreatePipeline("shop", Collections.emptyMap());
      pipeline.start();
      MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
      params.add("q", "boots");
      params.add("fq", "color:red");
      params.add("debug", "true");
      params.add("rows", "20");
      QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
      pipeline.send(query, Collections.emptyMap());

      assertEquals("boots", query.request.getFirstParam("q"));
      assertEquals(Arrays.asList("color:red", "instock:true"), query.request.getParam("fq"));
      assertTrue(!query.request.hasParam("debug"));
      assertEquals("edismax", query.request.getFirstParam("defType"));
      assertEquals("20", query.request.getFirstParam("rows"));
      assertEquals(Arrays.asList("title^2.0", "body"), query.request.getParam("qf"));
      assertEquals(Pipeline.State.RUNNING, pipeline.getState());
      curator.get().close();
    }
  }
}
