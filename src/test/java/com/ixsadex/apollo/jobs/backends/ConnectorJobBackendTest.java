/*
 * Starts the classic connectors service in this process on a Curator TestingServer with the
 * Subversion plugin loaded. Its V3 resource is exposed through a ResourceFactory that serves only
 * that resource class. A ConnectorJobBackend is built on top of it, with a licence component whose
 * licence client throws on every call and a history manager that finds nothing. The test adds a
 * datasource through the controller and reads it back through the back-end's listing and status.
 * It expects start to be refused, then starts a crawl directly on the controller with a slow
 * pipeline processor and aborts it through the back-end. Each test gets a fresh ZooKeeper server
 * and injector, which stop() closes.
 */
package com.ixsadex.apollo.jobs.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.security.Authorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobHistoryManager;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.backends.connector.ConnectorsLicenseComponent;
import com.ixsadex.apollo.jobs.backends.connector.ConnectorsLicenseValidator;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.resources.SignalsCollectionsTest;
import com.ixsadex.connectors.manager.ClassicConnectorsTest;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resources.ConnectorsResourceV3;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connector back-end behind /jobs, in front of the classic connectors service (its resource in
 * this process, a Subversion datasource) while connectors-rpc is down: datasources are listed as
 * jobs, a start is refused without a connectors licence, and a running crawl is watched and
 * aborted through the back-end.
 */
public class ConnectorJobBackendTest {

  /**
   * Holds the plugin and the Subversion repository for each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestingServer zk;
  private Injector injector;
  private ConnectorManagerController controller;
  private ConnectorJobBackend backend;

  /**
   * Handles a proxied call given only the method name and its arguments.
   */
  private interface Answer {
    Object apply(String method, Object[] args) throws Throwable;
  }

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Answer answer) {
    // Builds a JDK proxy of the interface, so type must be an interface. Every call, including
    // toString, equals and hashCode, reaches answer.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
  }

  @Before
  public void start() throws Exception {
    zk = new TestingServer(true);
    injector = ClassicConnectorsTest.connectorsInjector(zk);
    controller = ClassicConnectorsTest.loadSubversionPlugin(injector, tmp);
    ConnectorsResourceV3 connectors = ClassicConnectorsTest.connectorsResource(injector);
    // The crudHelper is set by reflection with an allow-all admin context. getDeclaredField
    // searches only the runtime class, so the field must be declared there and not on a
    // superclass.
    inject(connectors, "crudHelper", SignalsCollectionsTest.crudHelper(new ObjectMapper(),
        new AuthorizationContext(Authorizer.ALLOW_ALL, new Subject("admin", Collections.emptyList())), () -> injector.getInstance(LinkManager.class)));

    // the API's client calls: connectors-classic answers in this process, connectors-rpc is down
    ResourceFactory services = new ResourceFactory() {
      @Override
      @SuppressWarnings("unchecked")
      public <R> R newResource(Class<R> resourceClass, String serviceName, javax.ws.rs.client.Client client,
          javax.ws.rs.core.MultivaluedMap<String, String> headersIn, javax.ws.rs.core.MultivaluedMap<String, String> headersOut,
          javax.ws.rs.core.MultivaluedMap<String, String> queryParams, java.util.function.Consumer<Integer> statusCodeConsumer,
          AuthorizationContext authContext) {
        // Compared by identity. Any other resource class, including the one behind the V4 client,
        // fails as an unavailable service.
        if (resourceClass == ConnectorsClientResourceV3.class) {
          return (R) connectors;
        }
        throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: " + serviceName);
      }

      @Override
      public boolean isAvailable(String serviceName) {
        // Only connectors-classic reports as available, so the back-end treats connectors-rpc as
        // down.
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
    // Every Ignite method returns the fake cache.
    LicenseComponent license = new LicenseComponent(fake(Ignite.class, (m, a) -> licenseCache));
    // Every licence lookup throws FORBIDDEN with NotLicensed, which the back-end must turn into a
    // refused start.
    license.init(fake(LicenseClientResource.class, (m, a) -> {
      throw new RESTError(Response.Status.FORBIDDEN, Errors.NotLicensed, "Capability is not licensed");
    }));
    // Every history lookup returns Optional.empty(), so the back-end sees no past runs.
    JobHistoryManager noRuns = fake(JobHistoryManager.class, (m, a) -> Optional.empty());
    backend = new ConnectorJobBackend(AuthorizationContext.DEFAULT, new ConnectorsLicenseValidator(new ConnectorsLicenseComponent(license)),
        new FusionResourceClientV3(fusionClient), new FusionResourceClientV4(fusionClient), noRuns);
  }

  private static void inject(Object target, String field, Object value) throws Exception {
    java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }

  @After
  public void stop() throws Exception {
    // The Curator client is closed before the ZooKeeper server it is connected to.
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
  }

  @Test
  public void datasourceJobIsListedRefusedWithoutLicenceAndAborted() throws Exception {
    DataSource ds = ClassicConnectorsTest.svnDataSource("svn-docs", ClassicConnectorsTest.svnRepository(tmp).toString(), "docs");
    controller.addDataSource(ds, true);

    // The single datasource is the only job listed.
    assertEquals(Collections.singletonList(FusionResource.datasource("svn-docs")), backend.listJobs().collect(Collectors.toList()));
    assertEquals(JobState.READY, backend.status("svn-docs").getState());
    try {
      backend.start("svn-docs", 1000);
      fail("a connector job started without a licence");
    } catch (JobBackendException.JobLicenseException expected) {
      // The message comes from the licence client's "Capability is not licensed" error.
      assertTrue(expected.getMessage(), expected.getMessage().contains("not licensed"));
    }
    // The refused start leaves the datasource READY.
    assertEquals(JobState.READY, backend.status("svn-docs").getState());

    // a crawl the connectors service runs (each document takes a second) is aborted through the back-end
    CountDownLatch first = new CountDownLatch(1);
    PipelineProcessor slow = fake(PipelineProcessor.class, (m, a) -> {
      // Only the two-argument process call counts down the latch and takes a second; every call
      // returns FALSE. Restoring the interrupt flag keeps an interrupt from the abort from being
      // lost.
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
    // Started on the controller directly, which bypasses the back-end's licence check.
    controller.startJob(controller.getDataSource("svn-docs").get(), controller.getConnector("lucid.subversion"), slow);
    // Waits up to ten seconds for the first document to reach process, so the crawl is certainly
    // running when its status is read.
    assertTrue(first.await(10, TimeUnit.SECONDS));
    assertEquals(JobState.RUNNING, backend.status("svn-docs").getState());
    assertEquals(JobState.RUNNING, backend.listJobStatuses().findFirst().get().getState());

    assertEquals(JobState.ABORTED, backend.abort("svn-docs", 10000).getState());
    // After the abort, the status read back is terminal.
    assertTrue(backend.status("svn-docs").getState().isTerminal());
  }
}
