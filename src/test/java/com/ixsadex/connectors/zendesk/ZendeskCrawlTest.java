/*
 * Starts an in-process ZooKeeper and a Guice injector with Curator, encryption, metrics, JSON,
 * link and ConnectorsModule bindings. It writes a connectors.json for lucid.zendesk into a
 * temporary plugin folder, and ConnectorPluginManager registers it and supplies the controller.
 * Each test adds a datasource that points at the WireMock server serving the mappings under
 * saas/zendesk. crawl starts a job through the controller and polls its status until it finishes
 * or 60 seconds pass. The first test records what reaches a proxy pipeline across two crawls; the
 * second expects validation to refuse a wrong token.
 */
package com.ixsadex.connectors.zendesk;

import static com.github.tomakehurst.wiremock.client.WireMock.getRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.junit.WireMockClassRule;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorModule;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.modules.ConnectorsModule;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Zendesk connector (lucid.zendesk, loaded as a plugin and run by the connectors' controller
 * as in the connectors-classic service) against a stand-in of Zendesk's REST API (WireMock with
 * the mappings of saas/zendesk): each ticket of the incremental export and each of its comments
 * reaches the pipeline as a document, and the next crawl asks for the tickets changed since the
 * export's end time; credentials the account refuses keep the datasource out.
 */
public class ZendeskCrawlTest {

  /**
   * Class rules, so the plugin folder and the WireMock server are shared by both tests.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @ClassRule
  public static WireMockClassRule zendesk = new WireMockClassRule(options().dynamicPort().usingFilesUnderClasspath("saas/zendesk"));

  /**
   * Static because they are built once in loadZendeskPlugin. The controller keeps datasources
   * between tests, so each test uses its own id.
   */
  private static TestingServer zk;
  private static Injector injector;
  private static ConnectorManagerController controller;

  @BeforeClass
  public static void loadZendeskPlugin() throws Exception {
    // true starts the server at once, so its connect string is usable on the next line.
    zk = new TestingServer(true);
    CuratorConfiguration conf = new CuratorConfiguration();
    conf.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    // The namespace keeps the test's ZooKeeper nodes under "connectors-test".
    conf.namespace = Suppliers.ofInstance("connectors-test");
    // A new 128-bit AES key is made for each run. The encryptor and decryptor share it, so a value
    // encrypted through one can be decrypted through the other.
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
      binder.bind(com.ixsadex.apollo.security.crypto.StringEncryptor.class).toInstance(new com.ixsadex.apollo.security.crypto.StringEncryptor(key));
      binder.bind(com.ixsadex.apollo.security.crypto.StringDecryptor.class).toInstance(new com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor(key));
      // Bound as a singleton, so one ClientComponent serves every injection point.
      binder.bind(ClientFactory.class).to(ClientComponent.class).in(Singleton.class);
      binder.install(new LinkModule());
      // Every method of this proxy returns an empty list, so blob lookups find nothing.
      binder.bind(BlobClientResource.class).toInstance((BlobClientResource) Proxy.newProxyInstance(ZendeskCrawlTest.class.getClassLoader(),
          new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> Collections.emptyList()));
    }, new ConnectorsModule());
    File pluginDir = tmp.newFolder("lucid.zendesk");
    // The connector name must match the connector of the datasources and the name given to
    // initRegistryForPluginDir. The "zendesk" type maps to ZendeskDataSourceType.
    Files.write(new File(pluginDir, "connectors.json").toPath(), ("[{\"name\":\"lucid.zendesk\",\"connectorClass\":\""
        + ZendeskConnector.class.getName() + "\",\"fetcherClass\":\"" + ZendeskFetcher.class.getName()
        + "\",\"types\":{\"zendesk\":\"" + ZendeskDataSourceType.class.getName() + "\"}}]").getBytes(StandardCharsets.UTF_8));
    ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
    plugins.initRegistryForPluginDir("lucid.zendesk", pluginDir, tmp.newFolder("resources"));
    // The controller that all tests use to add datasources, start jobs and read status.
    controller = plugins.getController();
  }

  @AfterClass
  public static void close() throws Exception {
    // Closes the Curator client while the ZooKeeper server it uses is still up, then the server.
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
  }

  /**
   * Datasources differ only by id and token. Token authentication is on, and the base URL is the
   * WireMock server plus /api/v2.
   */
  private static DataSource datasource(String id, String token) {
    DataSource ds = new DataSource(id, "lucid.zendesk", "zendesk");
    ds.setCollection("tickets");
    ds.setPipeline("tickets-default");
    ds.setProperty(ZendeskDataSourceType.BASE_URL, zendesk.baseUrl() + "/api/v2");
    ds.setProperty(ZendeskDataSourceType.AUTH_KEY, "admin@example.com");
    ds.setProperty(ZendeskDataSourceType.AUTH_VAL, token);
    ds.setProperty(ZendeskDataSourceType.USE_TOKEN_AUTH, true);
    return ds;
  }

  /**
   * Polls every 100 ms until the job reports finished or 60 000 ms pass. It returns the last
   * status either way, so an unfinished job fails the caller's state assertion along with its
   * message.
   */
  private static JobStatus crawl(String dsId, PipelineProcessor pipeline) throws Exception {
    controller.startJob(controller.getDataSource(dsId).get(), controller.getConnector("lucid.zendesk"), pipeline);
    long deadline = System.currentTimeMillis() + 60000L;
    JobStatus status = controller.getStatus(dsId);
    while (!status.getFinished() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100L);
      status = controller.getStatus(dsId);
    }
    return status;
  }

  @Test
  public void crawlsTicketsAndCommentsThenOnlyWhatChangedSinceTheExport() throws Exception {
    Map<String, Object> crawled = new TreeMap<>();
    // The proxy records each two-argument process call as document id mapped to the first type_s
    // value. It answers false to boolean methods and null to all others.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId(), doc.getFirstFieldValue("type_s"));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    // Validation runs inside addDataSource, as the second test shows, so this token must pass it.
    controller.addDataSource(datasource("zd-tickets", "secret-token"), true);

    JobStatus status = crawl("zd-tickets", pipeline);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // Two ticket documents and one comment document, sorted by id.
    assertEquals("{zdt_11=ticket, zdt_12=ticket, zdtc_101=comment}", crawled.toString());

    // Cleared so that only what the second crawl sends is left to check.
    crawled.clear();
    status = crawl("zd-tickets", pipeline);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // The includes are sent as one URL-encoded, comma-separated list (%2C), followed by the
    // start_time parameter.
    zendesk.verify(getRequestedFor(urlEqualTo(
        "/api/v2/incremental/tickets.json?include=metric_sets%2Cusers%2Corganizations%2Cgroups%2Cbrands&start_time=1600000000")));
    // The second crawl sends no documents to the pipeline.
    assertEquals("{}", crawled.toString());
  }

  @Test
  public void credentialsZendeskRefusesKeepTheDatasourceOut() throws Exception {
    // addDataSource must throw for this token; reaching fail means the datasource was accepted.
    try {
      controller.addDataSource(datasource("zd-refused", "wrong-token"), true);
      fail("added a datasource whose credentials Zendesk refuses");
    } catch (DatasourceValidationException e) {
      // The first error names both credential fields joined by " or ".
      assertEquals(ZendeskDataSourceType.AUTH_KEY + " or " + ZendeskDataSourceType.AUTH_VAL, e.getErrors().get(0).field);
    }
  }
}
