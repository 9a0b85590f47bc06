package com.ixsadex.apollo.jobs.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorModule;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.security.Authorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobHistoryManager;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.backends.connector.ConnectorsLicenseComponent;
import com.ixsadex.apollo.jobs.backends.connector.ConnectorsLicenseValidator;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.modules.ConnectorsModule;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;
import com.ixsadex.connectors.resources.ConnectorsResourceV3;
import com.ixsadex.connectors.subversion.SubversionConnector;
import com.ixsadex.connectors.subversion.SubversionFetcher;
import com.ixsadex.connectors.subversion.SubversionType;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.crypto.KeyGenerator;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The connector back-end behind /jobs, in front of the classic connectors service (its resource in
 * this process, a Subversion datasource) while connectors-rpc is down: datasources are listed as
 * jobs, a start is refused without a connectors licence, and a running crawl is watched and
 * aborted through the back-end.
 */
public class ConnectorJobBackendTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestingServer zk;
  private Injector injector;
  private ConnectorManagerController controller;
  private ConnectorJobBackend backend;

  private interface Answer {
    Object apply(String method, Object[] args) throws Throwable;
  }

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
  }

  @Before
  public void start() throws Exception {
    zk = new TestingServer(true);
    CuratorConfiguration conf = new CuratorConfiguration();
    conf.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    conf.namespace = Suppliers.ofInstance("connector-backend-test");
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(128);
    javax.crypto.SecretKey key = generator.generateKey();
    injector = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(conf);
      binder.install(new CuratorModule());
      binder.bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
      binder.bind(StringEncryptor.class).toInstance(new StringEncryptor(key));
      binder.bind(StringDecryptor.class).toInstance(new KeyRingStringDecryptor(key));
      binder.bind(ClientFactory.class).to(ClientComponent.class).in(Singleton.class);
      binder.install(new LinkModule());
      binder.bind(BlobClientResource.class).toInstance(fake(BlobClientResource.class, (m, a) -> {
        throw new UnsupportedOperationException();
      }));
    }, new ConnectorsModule());

    File pluginDir = tmp.newFolder("lucid.subversion");
    Files.write(new File(pluginDir, "connectors.json").toPath(), ("[{\"name\":\"lucid.subversion\",\"connectorClass\":\""
        + SubversionConnector.class.getName() + "\",\"fetcherClass\":\"" + SubversionFetcher.class.getName() + "\"}]")
        .getBytes(StandardCharsets.UTF_8));
    ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
    plugins.initRegistryForPluginDir("lucid.subversion", pluginDir, tmp.newFolder("resources"));
    controller = plugins.getController();
    injector.getInstance(CuratorServiceRegistryComponent.class).registerService(
        injector.getInstance(ServiceInstanceFactory.class).create(IndexPipelineResource.class));
    ConnectorsResourceV3 connectors = injector.getInstance(ConnectorsResourceV3.class);
    inject(connectors, "crudHelper", crudHelperOfARequest());

    // the API's client calls: connectors-classic answers in this process, connectors-rpc is down
    ResourceFactory services = new ResourceFactory() {
      @Override
      @SuppressWarnings("unchecked")
      public <R> R newResource(Class<R> resourceClass, String serviceName, javax.ws.rs.client.Client client,
          javax.ws.rs.core.MultivaluedMap<String, String> headersIn, javax.ws.rs.core.MultivaluedMap<String, String> headersOut,
          javax.ws.rs.core.MultivaluedMap<String, String> queryParams, java.util.function.Consumer<Integer> statusCodeConsumer,
          AuthorizationContext authContext) {
        if (resourceClass == ConnectorsClientResourceV3.class) {
          return (R) connectors;
        }
        throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: " + serviceName);
      }

      @Override
      public boolean isAvailable(String serviceName) {
        return "connectors-classic".equals(serviceName);
      }
    };
    DefaultFusionClient fusionClient = new DefaultFusionClient(services, null);

    // no licence is installed: the licence service refuses every capability
    Map<Object, Object> cache = new ConcurrentHashMap<>();
    IgniteCache<?, ?> licenseCache = (IgniteCache<?, ?>) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IgniteCache.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "get":
              return cache.get(args[0]);
            case "put":
              cache.put(args[0], args[1]);
              return null;
            default:
              return "license";
          }
        });
    LicenseComponent license = new LicenseComponent(fake(Ignite.class, (m, a) -> licenseCache));
    license.init(fake(LicenseClientResource.class, (m, a) -> {
      throw new RESTError(Response.Status.FORBIDDEN, Errors.NotLicensed, "Capability is not licensed");
    }));
    JobHistoryManager noRuns = fake(JobHistoryManager.class, (m, a) -> Optional.empty());
    backend = new ConnectorJobBackend(AuthorizationContext.DEFAULT, new ConnectorsLicenseValidator(new ConnectorsLicenseComponent(license)),
        new FusionResourceClientV3(fusionClient), new FusionResourceClientV4(fusionClient), noRuns);
  }

  private static void inject(Object target, String field, Object value) throws Exception {
    java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }

  /** The CRUD helper Jersey gives the connectors resource per request: no query parameters, an allow-all caller. */
  private CrudHelper crudHelperOfARequest() throws Exception {
    UriInfo uriInfo = fake(UriInfo.class, (m, a) -> m.equals("getQueryParameters") ? new MultivaluedHashMap<String, String>() : null);
    HttpHeaders headers = fake(HttpHeaders.class, (m, a) -> m.equals("getRequestHeaders") ? new MultivaluedHashMap<String, String>() : null);
    HttpServletResponse response = fake(HttpServletResponse.class, (m, a) -> null);
    CrudEventListener orchestrator = event -> { };
    AuthorizationContext caller = new AuthorizationContext(Authorizer.ALLOW_ALL, new Subject("admin", Collections.emptyList()));
    Constructor<CrudHelper> constructor = CrudHelper.class.getDeclaredConstructor(CrudEventListener.class, Supplier.class,
        Supplier.class, Supplier.class, Supplier.class, Supplier.class, Supplier.class, OrchestratorCreateStrategy.class,
        OrchestratorUpdateStrategy.class, OrchestratorDeleteStrategy.class);
    constructor.setAccessible(true);
    Supplier<UriInfo> uri = () -> uriInfo;
    Supplier<HttpServletResponse> servletResponse = () -> response;
    Supplier<HttpHeaders> httpHeaders = () -> headers;
    Supplier<AuthorizationContext> authorization = () -> caller;
    Supplier<ObjectMapper> objectMapper = ObjectMapper::new;
    Supplier<LinkManager> links = () -> injector.getInstance(LinkManager.class);
    return constructor.newInstance(orchestrator, servletResponse, httpHeaders, uri, authorization, objectMapper, links,
        new OrchestratorCreateStrategy(uri, orchestrator), new OrchestratorUpdateStrategy(uri, orchestrator),
        new OrchestratorDeleteStrategy(uri, orchestrator));
  }

  @After
  public void stop() throws Exception {
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
  }

  /** A local Subversion repository holding two documents. */
  private SVNURL svnRepository() throws Exception {
    File folder = tmp.newFolder("docs");
    Files.write(new File(folder, "readme.txt").toPath(), "hello subversion".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder, "notes.txt").toPath(), "release notes".getBytes(StandardCharsets.UTF_8));
    SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
    SVNClientManager svn = SVNClientManager.newInstance();
    try {
      svn.getCommitClient().doImport(folder, url, "import docs", null, false, false, SVNDepth.INFINITY);
    } finally {
      svn.dispose();
    }
    return url;
  }

  // RJ-01, RJ-02, BG-06 (connector back-end)
  @Test
  public void datasourceJobIsListedRefusedWithoutLicenceAndAborted() throws Exception {
    DataSource ds = new DataSource("svn-docs", "lucid.subversion", SubversionConnector.SUBVERSION_TYPE);
    ds.setCollection("docs");
    ds.setPipeline("docs-default");
    ds.setProperty("url", svnRepository().toString());
    ds.setProperty(SubversionType.SUBVERSION_NATIVE_LIBRARY, "svnkit");
    controller.addDataSource(ds, true);

    assertEquals(Collections.singletonList(FusionResource.datasource("svn-docs")), backend.listJobs().collect(Collectors.toList()));
    assertEquals(JobState.READY, backend.status("svn-docs").getState());
    try {
      backend.start("svn-docs", 1000);
      fail("a connector job started without a licence");
    } catch (JobBackendException.JobLicenseException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("not licensed"));
    }
    assertEquals(JobState.READY, backend.status("svn-docs").getState());

    // a crawl the connectors service runs (each document takes a second) is aborted through the back-end
    CountDownLatch first = new CountDownLatch(1);
    PipelineProcessor slow = fake(PipelineProcessor.class, (m, a) -> {
      if (m.equals("process") && a.length == 2) {
        first.countDown();
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return Boolean.FALSE;
    });
    controller.startJob(controller.getDataSource("svn-docs").get(), controller.getConnector("lucid.subversion"), slow);
    assertTrue(first.await(10, TimeUnit.SECONDS));
    assertEquals(JobState.RUNNING, backend.status("svn-docs").getState());
    assertEquals(JobState.RUNNING, backend.listJobStatuses().findFirst().get().getState());

    assertEquals(JobState.ABORTED, backend.abort("svn-docs", 10000).getState());
    assertTrue(backend.status("svn-docs").getState().isTerminal());
  }
}
