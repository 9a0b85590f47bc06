package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.resources.SignalClientResource.CollectionNames;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.AuthContextComponent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.signal.SignalConfig;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConfigurationManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * RS-02: asking for a collection's signals collections makes the signals and signals aggregation
 * collections in Solr through the collections service, the signals one from the signals config set.
 */
public class SignalsCollectionsTest {

  @Test
  public void signalsCollectionsAreMadeForACollection() throws Throwable {
    Path baseDir = Files.createTempDirectory("signals-collections-test");
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    CuratorComponent curator = Guice.createInjector(binder -> {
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
    ZooKeeperConfigurationComponent zkConfig = new ZooKeeperConfigurationComponent();
    ConfigurationComponent config = new ConfigurationComponent(zkConfig, metrics);
    ClientComponent clients = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    SearchClusterComponent searchClusters = new SearchClusterComponent(clusterCache, collectionStore, collections, clients, config,
        metrics, null, null, new AuthContextComponent());
    CollectionManager manager = new CollectionManager(collectionStore, searchClusters, null, null, config, clients,
        new DefaultInterProcessLockFactory(curator), null);
    CollectionResource collectionResource = new CollectionResource(null, manager, collectionStore, null, searchClusters,
        clients, new CollectionMetricHelper(searchClusters), mapper, null);

    // the collections service served and registered, with the request bindings the API's Jersey module makes
    CrudHelper crudHelper = crudHelper(mapper);
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/v1");
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(collectionResource)
        .register(JacksonFeature.withoutExceptionMappers()).register(new AbstractBinder() {
          @Override
          protected void configure() {
            bind(crudHelper).to(CrudHelper.class);
          }
        }))), "/*");
    server.setHandler(context);
    server.start();
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
        ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    CuratorServiceRegistryComponent registry = new CuratorServiceRegistryComponent(curator);
    try {
      registry.registerService(new DefaultServiceInstanceFactory(config).create(CollectionResource.class));
      SignalResource signals = new SignalResource(new SignalConfig(zkConfig, metrics), null, collections, manager, metrics, mapper,
          new DefaultServiceInstanceFactory(config), clients, null, null, searchClusters);

      CollectionNames names = signals.createSignalsCollections("shop", null);
      assertEquals("shop_signals", names.getSignalsCollection());
      assertEquals("shop_signals_aggr", names.getSignalsAggrCollection());
      assertTrue(manager.collectionExists("shop_signals"));
      assertTrue(manager.collectionExists("shop_signals_aggr"));
      assertEquals(Collection.CollectionType.SIGNALS, collectionStore.getItem("shop_signals").get().type);
      assertEquals("shop", collectionStore.getItem("shop_signals_aggr").get().getRelatedCollectionId());
    } finally {
      registry.close();
      server.stop();
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
      searchClusters.shutdown();
      clients.shutdown();
      curator.get().close();
      cluster.shutdown();
      FileUtils.deleteQuietly(baseDir.toFile());
    }
  }

  /** The CRUD helper of a request without parameters, by an unrestricted caller, the orchestrator not listening. */
  public static CrudHelper crudHelper(ObjectMapper mapper) throws Exception {
    ClassLoader loader = SignalsCollectionsTest.class.getClassLoader();
    UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(loader, new Class<?>[] {UriInfo.class},
        (proxy, method, args) -> method.getName().equals("getQueryParameters") ? new MultivaluedHashMap<String, String>() : null);
    HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(loader, new Class<?>[] {HttpHeaders.class},
        (proxy, method, args) -> method.getName().equals("getRequestHeaders") ? new MultivaluedHashMap<String, String>() : null);
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class},
        (proxy, method, args) -> null);
    CrudEventListener orchestrator = event -> { };
    Constructor<CrudHelper> constructor = CrudHelper.class.getDeclaredConstructor(CrudEventListener.class, Supplier.class,
        Supplier.class, Supplier.class, Supplier.class, Supplier.class, Supplier.class, OrchestratorCreateStrategy.class,
        OrchestratorUpdateStrategy.class, OrchestratorDeleteStrategy.class);
    constructor.setAccessible(true);
    Supplier<UriInfo> uri = () -> uriInfo;
    Supplier<HttpServletResponse> servletResponse = () -> response;
    Supplier<HttpHeaders> httpHeaders = () -> headers;
    Supplier<AuthorizationContext> authorization = () -> AuthorizationContext.DEFAULT;
    Supplier<ObjectMapper> objectMapper = () -> mapper;
    Supplier<LinkManager> links = () -> null;
    return constructor.newInstance(orchestrator, servletResponse, httpHeaders, uri, authorization, objectMapper, links,
        new OrchestratorCreateStrategy(uri, orchestrator), new OrchestratorUpdateStrategy(uri, orchestrator),
        new OrchestratorDeleteStrategy(uri, orchestrator));
  }
}
