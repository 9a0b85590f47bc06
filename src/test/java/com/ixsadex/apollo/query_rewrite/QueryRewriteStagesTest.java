package com.ixsadex.apollo.query_rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.QueryRewrite;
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
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.RulesQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.TextTaggerQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupComponent;
import com.ixsadex.apollo.pipeline.query.stages.RulesProcessingStage;
import com.ixsadex.apollo.pipeline.query.stages.TextTaggerQueryStage;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.ws.rs.core.MultivaluedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.Test;

/**
 * An app's rules collection made as the app's creation makes it (the query_rewrite config set),
 * holding a rule and a synonym written by the query-rewrite store, is read at query time: the
 * text tagger rewrites a query with the synonym found in it, and the rules stage applies the
 * block-list rule whose search terms match the query (RQ-10, QR-04, QS query-rules and text-tagger).
 */
public class QueryRewriteStagesTest {

  @Test
  public void taggerAndRulesStagesRewriteAQueryFromTheAppsRulesCollection() throws Throwable {
    Path baseDir = Files.createTempDirectory("query-rewrite-test");
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder(true);
    finder.setAddresses(Collections.singletonList("127.0.0.1:47940..47945"));
    Ignite ignite = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("query-rewrite-test")
        .setWorkDirectory(baseDir.toAbsolutePath().toString())
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder).setLocalAddress("127.0.0.1").setLocalPort(47940).setLocalPortRange(5)));
    SearchClusterComponent searchClusters = null;
    ClientComponent clients = null;
    CuratorComponent curator = null;
    try {
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = ObjectMapperFactory.create();
      CuratorConfiguration curatorConfig = new CuratorConfiguration();
      curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
      curator = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      }).getInstance(CuratorComponent.class);
      new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
          new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
      SearchClusterStore.Cache clusterCache = new SearchClusterStore.Cache(curator, metrics, mapper);
      clusterCache.init();
      CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
      CollectionComponent collections = new CollectionComponent(curator, metrics, mapper);
      collections.init();
      ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
      clients = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
      searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
          metrics, null, null, new AuthContextComponent());
      CollectionManager manager = new CollectionManager(collectionStore, searchClusters, null, null, config, clients,
          new com.ixsadex.apollo.component.DefaultInterProcessLockFactory(curator), null);
      Constructor<LinkStore> linkStore = LinkStore.class.getDeclaredConstructor(CuratorComponent.class, MetricRegistry.class, ObjectMapper.class);
      linkStore.setAccessible(true);
      Constructor<DefaultLinkManager> linkManager = DefaultLinkManager.class.getDeclaredConstructor(ItemReadWriteStore.class, LinkCache.class);
      linkManager.setAccessible(true);
      LinkManager links = linkManager.newInstance(linkStore.newInstance(curator, metrics, mapper), new LinkCache(curator, metrics, mapper));

      // the app's rules collection, as the app listener asks for it
      Collection rules = new Collection("shop_query_rewrite");
      rules.type = Collection.CollectionType.QUERY_REWRITE;
      rules.solrParams.numShards = 1;
      rules.solrParams.replicationFactor = 1;
      rules.solrParams.addAdditionalProperty("configTemplate", "solr/conf/query_rewrite.zip");
      rules.setRelatedCollectionId("shop");
      manager.getCreateBuilder().build().apply(ItemReadStore.ItemAndVersion.of(rules, -1));
      for (int i = 0; i < 100 && !collections.getCollection("shop_query_rewrite").isPresent(); i++) {
        Thread.sleep(100);
      }
      links.addLink(Link.create(FusionResource.collection("shop"), FusionResource.app("shop"), LinkType.InContextOf));

      QueryRewriteStore store = new QueryRewriteStore(manager, collections, links, searchClusters, mapper, ignite, null);
      for (String json : Arrays.asList(
          "{\"type\":\"block_list\",\"id\":\"b1\",\"name\":\"no acme shoes\",\"search_terms\":[\"shoes\"],\"matching\":\"text\","
              + "\"enabled\":true,\"field_name\":\"brand\",\"field_values\":[\"acme\"]}",
          "{\"type\":\"synonym\",\"id\":\"s1\",\"surface_form\":\"sneakers\",\"mappings\":[{\"synonym\":\"trainers\"}]}")) {
        cluster.getSolrClient().add("shop_query_rewrite", store.convertToSolrDoc(null, mapper.readValue(json, QueryRewrite.class)));
      }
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
      List<Rule> applied = context.get("lw.rules");
      assertEquals("b1", applied.get(0).getId());
      assertEquals(Arrays.asList("*:* -({!terms v=$block_list_b1 f=brand})"), ruled.request.getParam("fq"));

      // a query no rule's terms match is left alone
      params = new MultivaluedHashMap<>();
      params.add("q", "hats");
      QueryRequestAndResponse unmatched = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
      Context other = DefaultContext.newContext();
      other.put("collection", "shop");
      rulesStage.process(unmatched, other);
      assertFalse(unmatched.request.hasParam("fq"));
    } finally {
      if (searchClusters != null) searchClusters.shutdown();
      if (clients != null) clients.shutdown();
      if (curator != null) curator.get().close();
      ignite.close();
      cluster.shutdown();
      FileUtils.deleteQuietly(baseDir.toFile());
    }
  }
}
