/*
 * Runs classic connector plugins against an in-process ZooKeeper. Each test builds a Guice
 * injector with connectorsInjector, registers a Subversion connector plugin from a temporary
 * folder with loadSubversionPlugin, and then drives the returned ConnectorManagerController
 * directly or through the ConnectorsResourceV3 made on the same injector. Crawls read a local
 * repository built by svnRepository and send their documents to a dynamic-proxy PipelineProcessor,
 * so the test sees exactly what was processed. Jobs run asynchronously, so awaitEnd polls the
 * status until the run ends. Every test closes the injector's CuratorComponent in a finally block
 * inside the TestingServer's try-with-resources, so the client is shut down before the server it
 * talks to.
 */
package com.ixsadex.connectors.manager;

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
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorModule;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.modules.ConnectorsModule;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.resources.ConnectorsResourceV3;
import com.ixsadex.connectors.plugin.install.ConnectorPluginInstaller;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;
import com.ixsadex.connectors.subversion.SubversionConnector;
import com.ixsadex.connectors.subversion.SubversionFetcher;
import com.ixsadex.connectors.subversion.SubversionType;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;

import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A classic connector plugin loaded from its folder by the plugin manager is served by the
 * controller the connectors resources ask: a datasource stored in ZooKeeper is crawled (a local
 * Subversion repository) through the job the manager starts, its status ends FINISHED, and the
 * finished run goes to the datasource's history when the next one starts. A plugin zip is
 * installed into the plugins folder and serves its connector until it is uninstalled.
 */
public class ClassicConnectorsTest {

  /**
   * A fresh folder per test holds every plugin folder, repository, staging and data folder;
   * because newFolder refuses a name that already exists, loadSubversionPlugin and svnRepository
   * can each be called only once per test with the same rule.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The classic connectors service's injector on the ZooKeeper (also for the API's connector job back-end test). */
  public static Injector connectorsInjector(TestingServer zk) throws Exception {
    // The connect string comes from the TestingServer, and the Curator namespace keeps every znode
    // of the test under "connectors-test".
    CuratorConfiguration conf = new CuratorConfiguration();
    conf.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    conf.namespace = Suppliers.ofInstance("connectors-test");
    // A new 128-bit AES key is made per injector, and the same key backs both the encryptor and
    // the decryptor bound below, so anything encrypted through this injector can be decrypted by
    // it.
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(128);
    javax.crypto.SecretKey key = generator.generateKey();
    return Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(conf);
      binder.install(new CuratorModule());
      binder.bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
      binder.bind(StringEncryptor.class).toInstance(new StringEncryptor(key));
      binder.bind(StringDecryptor.class).toInstance(new KeyRingStringDecryptor(key));
      // Bound in singleton scope, so every request for a ClientFactory gets the one
      // ClientComponent.
      binder.bind(ClientFactory.class).to(ClientComponent.class).in(Singleton.class);
      binder.install(new LinkModule());
      // The plugin synchronizer the module binds is not run here.
      binder.bind(BlobClientResource.class).toInstance((BlobClientResource) Proxy.newProxyInstance(BlobClientResource.class.getClassLoader(),
          new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> {
            // Each method of this blob client proxy throws with its own name, so any path that
            // touches blob storage fails at once; the install tests hand plugin zips to the
            // installer as stream suppliers and never need it.
            throw new UnsupportedOperationException(method.getName());
          }));
    }, new ConnectorsModule());
  }

  /**
   * Writes a connectors.json holding a one-entry array that names the connector and fetcher
   * classes (both on the test classpath), registers the folder under the plugin name and returns
   * the manager's controller.
   */
  public static ConnectorManagerController loadSubversionPlugin(Injector injector, TemporaryFolder tmp) throws Exception {
    File pluginDir = tmp.newFolder("lucid.subversion");
    // Built by concatenation; the class names hold no quotes or backslashes, so no JSON escaping
    // is needed.
    Files.write(new File(pluginDir, "connectors.json").toPath(), ("[{\"name\":\"lucid.subversion\",\"connectorClass\":\""
        + SubversionConnector.class.getName() + "\",\"fetcherClass\":\"" + SubversionFetcher.class.getName() + "\"}]")
        .getBytes(StandardCharsets.UTF_8));
    ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
    // The second folder is a separate, empty resources folder for the plugin.
    plugins.initRegistryForPluginDir("lucid.subversion", pluginDir, tmp.newFolder("resources"));
    return plugins.getController();
  }

  /** A Subversion datasource of the repository at the address, indexed through docs-default (into the collection, if one is given). */
  public static DataSource svnDataSource(String id, String url, String collection) {
    // The connector id matches the "name" written into connectors.json by loadSubversionPlugin;
    // without that match the controller would not know the connector.
    DataSource ds = new DataSource(id, "lucid.subversion", SubversionConnector.SUBVERSION_TYPE);
    // A null collection leaves the datasource's collection unset.
    if (collection != null) {
      ds.setCollection(collection);
    }
    ds.setPipeline("docs-default");
    ds.setProperty("url", url);
    ds.setProperty(SubversionType.SUBVERSION_NATIVE_LIBRARY, "svnkit");
    return ds;
  }

  /** The classic connectors resource: it asks for the API's index pipelines service when it is made. */
  public static ConnectorsResourceV3 connectorsResource(Injector injector) throws Exception {
    // The index pipelines service is registered in the Curator service registry before the
    // resource is requested, because the resource looks it up while it is being made.
    injector.getInstance(CuratorServiceRegistryComponent.class).registerService(
        injector.getInstance(ServiceInstanceFactory.class).create(IndexPipelineResource.class));
    return injector.getInstance(ConnectorsResourceV3.class);
  }

  /**
   * Polls every 100 ms for at most 30 seconds and returns the last status read even when the run
   * has not finished, so callers assert the state to catch a timeout. Example: a run that ends at
   * 250 ms is seen on the fourth read, taken at about 300 ms.
   */
  private static JobStatus awaitEnd(ConnectorManagerController controller, String dsId) throws Exception {
    long deadline = System.currentTimeMillis() + 30000L;
    JobStatus status = controller.getStatus(dsId);
    while (!status.getFinished() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100L);
      status = controller.getStatus(dsId);
    }
    return status;
  }

  /** A local Subversion repository holding readme.txt and notes.txt. */
  public static SVNURL svnRepository(TemporaryFolder tmp) throws Exception {
    // The two files are written to a plain folder first, then imported into the new repository in
    // one commit.
    File folder = tmp.newFolder("docs");
    Files.write(new File(folder, "readme.txt").toPath(), "hello subversion".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder, "notes.txt").toPath(), "release notes".getBytes(StandardCharsets.UTF_8));
    // The repository is made in an empty new folder, so creation does not need to force over
    // existing content.
    SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
    SVNClientManager svn = SVNClientManager.newInstance();
    try {
      // No revision properties, no global ignores, and infinite depth, so both files are
      // committed.
      svn.getCommitClient().doImport(folder, url, "import docs", null, false, false, SVNDepth.INFINITY);
    } finally {
      // Client resources are released even when the import throws.
      svn.dispose();
    }
    return url;
  }

  @Test
  public void crawlsADatasourceThroughTheControllerAndKeepsItsHistory() throws Exception {
    SVNURL url = svnRepository(tmp);
    Map<String, String> crawled = new TreeMap<>();
    // Records each two-argument process call as document id mapped to its UTF-8 content; the
    // TreeMap keeps keys sorted, so the expected string lists notes.txt before readme.txt. Boolean
    // methods answer false and all others null.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId(), new String(doc.getContent(), StandardCharsets.UTF_8));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });

    // TestingServer(true) starts the server at once; it stops only after the inner finally has
    // closed the Curator client.
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        // Only the plugin just registered is known to the controller.
        assertEquals(Collections.singleton("lucid.subversion"), controller.getConnectorTypes());

        DataSource ds = svnDataSource("svn-docs", url.toString(), "docs");
        // The second argument is true, so the datasource is validated before being stored; the
        // security test passes false to skip that.
        controller.addDataSource(ds, true);
        // The stored copy is read back and used for both runs.
        DataSource stored = controller.getDataSource("svn-docs").get();

        controller.startJob(stored, controller.getConnector("lucid.subversion"), pipeline);
        // startJob returns before the crawl ends, so the test waits here before reading results.
        JobStatus status = awaitEnd(controller, "svn-docs");
        assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
        assertEquals("{notes.txt=release notes, readme.txt=hello subversion}", crawled.toString());
        assertEquals(2, status.getCounter("new"));
        // A finished run moves to the history only when the next run starts, so after the first
        // run the history is still empty.
        assertTrue(controller.getHistory("svn-docs").isEmpty());

        // Starting a second run pushes the first run's status into the history, giving exactly one
        // entry.
        controller.startJob(stored, controller.getConnector("lucid.subversion"), pipeline);
        awaitEnd(controller, "svn-docs");
        assertEquals(1, controller.getHistory("svn-docs").size());
        // String.valueOf compares the entry's crawl state the same way whether it is stored as a
        // string or an enum.
        assertEquals(JobStatus.State.FINISHED.toString(),
            String.valueOf(controller.getHistory("svn-docs").get(0).get(JobStatus.CRAWL_STATE)));
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void typesOfTheLoadedPluginAreListedByCategoryWithTheirSchemas() throws Exception {
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        // and the web connector the program ships (an Anda type)
        File web = tmp.newFolder("lucid.web");
        // The path is relative to the working directory, so the test must run from the module
        // root.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
            new java.io.FileInputStream("src/main/fusion-home/apps/connectors/bootstrap-plugins/lucid.web.zip"))) {
          // Only the first entry of the zip is read and copied as connectors.json, so that zip
          // must hold the descriptor first.
          zip.getNextEntry();
          Files.copy(zip, new File(web, "connectors.json").toPath());
        }
        injector.getInstance(ConnectorPluginManager.class).initRegistryForPluginDir("lucid.web", web, tmp.newFolder("web-resources"));
        // Category name, then plugin name, then that plugin's types, each a map with name and
        // title.
        Map<String, Map<String, java.util.Collection<Map<String, String>>>> byCategory = controller.getConnectorTypesByCategory();
        // The Web category holds only the web plugin, with its single type.
        assertEquals("{lucid.web=[{name=web, title=Web}]}", byCategory.get("Web").toString());
        Map<String, String> type = byCategory.get("Repository").get("lucid.subversion").iterator().next();
        assertEquals("subversion", type.get("name"));
        assertEquals("Subversion", type.get("title"));
        // The Subversion type's schema nests its settings under a "properties" object, whose
        // required list must name url.
        ObjectType properties = (ObjectType) controller.getConnectorSchemaType("lucid.subversion", SubversionConnector.SUBVERSION_TYPE)
            .getSchema().getProperties().get("properties");
        assertTrue(properties.getRequired().contains("url"));
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void datasourceOfAnUnknownConnectorOrWithATakenIdIsRefused() throws Exception {
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        try {
          // An unknown connector id makes validation fail, and the first error is reported on the
          // "connector" field.
          controller.validateDataSource(new DataSource("x", "lucid.nosuch", "web"), false, true);
          fail("unknown connector accepted");
        } catch (DatasourceValidationException e) {
          assertEquals("connector", e.getErrors().get(0).field);
        }
        // The address is never read in this test, so it need not exist.
        DataSource ds = svnDataSource("svn-one", "file:///tmp/repo", null);
        controller.addDataSource(ds, true);
        // The same object, with a changed url, is offered again under an id already taken.
        ds.setProperty("url", "file:///tmp/other");
        try {
          controller.addDataSource(ds, true);
          fail("a second datasource with the id accepted");
        } catch (IllegalArgumentException e) {
          // The refusal is an IllegalArgumentException whose message says the id already exists.
          assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
        }
        // The refused add overwrote nothing: the stored url is still the first one.
        assertEquals("file:///tmp/repo", controller.getDataSource("svn-one").get().getString("url"));
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void pluginZipIsInstalledAndUninstalled() throws Exception {
    // An in-memory plugin zip with a single connectors.json entry, holding the same descriptor
    // that loadSubversionPlugin writes.
    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
      out.putNextEntry(new java.util.zip.ZipEntry("connectors.json"));
      out.write(("[{\"name\":\"lucid.subversion\",\"connectorClass\":\"" + SubversionConnector.class.getName()
          + "\",\"fetcherClass\":\"" + SubversionFetcher.class.getName() + "\"}]").getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
        // Points the connectors data folder at a temporary folder for the installer; the property
        // is cleared in finally so later tests do not inherit it.
        System.setProperty("apollo.connectors.data", tmp.newFolder("data").getPath());
        File base = tmp.newFolder("plugins");
        // Plugins are unpacked under base, with a separate staging folder.
        ConnectorPluginInstaller installer = new ConnectorPluginInstaller(plugins, base.toPath(), tmp.newFolder("staging").toPath());
        ConnectorConfig config = new ConnectorConfig("lucid.subversion", SubversionConnector.class.getName());

        // The supplier makes a new stream on each call, so the installer may read the zip more
        // than once; "sum-1" is the checksum passed with it.
        installer.doConnectorUpdateOrInstall(config, "sum-1", () -> new java.io.ByteArrayInputStream(zip.toByteArray()));
        // Installing unpacks the zip into a folder named after the connector.
        assertTrue(new File(base, "lucid.subversion/connectors.json").isFile());
        // The installed plugin serves its connector at once, with no separate load step.
        assertEquals(Collections.singleton("lucid.subversion"), plugins.getController().getConnectorTypes());

        // Uninstalling removes the connector from both the controller's types and the plugin
        // manager.
        installer.uninstall("lucid.subversion");
        assertTrue(plugins.getController().getConnectorTypes().isEmpty());
        assertEquals(null, plugins.getConnector("lucid.subversion"));
      } finally {
        System.clearProperty("apollo.connectors.data");
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void failedPluginUpdateRestoresTheInstalledPlugin() throws Exception {
    // Same single-entry plugin zip as the install test, used here for the version that must
    // survive.
    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
      out.putNextEntry(new java.util.zip.ZipEntry("connectors.json"));
      out.write(("[{\"name\":\"lucid.subversion\",\"connectorClass\":\"" + SubversionConnector.class.getName()
          + "\",\"fetcherClass\":\"" + SubversionFetcher.class.getName() + "\"}]").getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
        System.setProperty("apollo.connectors.data", tmp.newFolder("data").getPath());
        File base = tmp.newFolder("plugins");
        ConnectorPluginInstaller installer = new ConnectorPluginInstaller(plugins, base.toPath(), tmp.newFolder("staging").toPath());
        ConnectorConfig config = new ConnectorConfig("lucid.subversion", SubversionConnector.class.getName());
        // The first install succeeds and puts the descriptor in place.
        installer.doConnectorUpdateOrInstall(config, "sum-1", () -> new java.io.ByteArrayInputStream(zip.toByteArray()));

        // the new version cannot be read, so the old one must be put back
        try {
          // Every read of this stream throws, so the update cannot get the new version's bytes.
          installer.doConnectorUpdateOrInstall(config, "sum-2", () -> new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
              throw new java.io.IOException("blob not readable");
            }
          });
          fail("an unreadable plugin was installed");
        } catch (java.io.IOException e) {
          // The stream's IOException reaches the caller unchanged.
          assertEquals("blob not readable", e.getMessage());
        }
        // The previously installed descriptor is still in the plugin folder after the failed
        // update.
        assertTrue(new File(base, "lucid.subversion/connectors.json").isFile());
      } finally {
        System.clearProperty("apollo.connectors.data");
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void resourceServesPluginsSchemasUsageAndNodeAssignments() throws Throwable {
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        ConnectorsResourceV3 resource = connectorsResource(injector);
        // The resource reports the same connector types as the controller on the same injector.
        assertEquals(Collections.singleton("lucid.subversion"), resource.getConnectorTypes());
        assertEquals(Collections.singleton(SubversionConnector.SUBVERSION_TYPE), resource.getConnectorSchemaTypes("lucid.subversion"));
        // The schema is returned as JSON text, which must mention the url setting.
        assertTrue(resource.getConnectorSchemaType("lucid.subversion", SubversionConnector.SUBVERSION_TYPE).contains("\"url\""));

        DataSource ds = svnDataSource("svn-a", "file:///tmp/repo", null);
        controller.addDataSource(ds, true);
        // The usage count of datasources rises to one after the single add.
        assertEquals(Long.valueOf(1), resource.getUsageNumbers().get("datasources"));
        // a file address is suggested as a local-filesystem datasource (a type not installed here)
        String suggested = (String) resource.suggestDataSourceConfig("file:///tmp/other").getEntity();
        assertTrue(suggested, suggested.contains("{\"type\":\"lucid.file\",\"title\":\"Local Filesystem\""));

        resource.assignDatasourceNode("svn-a", "node-2");
        // The assigned node comes back as a JSON string, quotes included.
        assertEquals("\"node-2\"", resource.getAssignedDatasourceNode("svn-a").getEntity());
        resource.unassignDatasourceNode("svn-a");
        try {
          // Once unassigned, asking for the node raises a RESTError with HTTP status 204 instead
          // of returning an empty entity.
          resource.getAssignedDatasourceNode("svn-a");
          fail("an unassigned datasource has a node");
        } catch (RESTError e) {
          assertEquals(204, e.getHttpStatus());
        }
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void resourceSamplesTheDocumentsOfADatasource() throws Throwable {
    SVNURL url = svnRepository(tmp);
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        ConnectorsResourceV3 resource = connectorsResource(injector);
        DataSource ds = svnDataSource("svn-sample", url.toString(), null);
        controller.addDataSource(ds, true);

        // Sampling reads the two-file repository directly, without any job being started, and
        // returns both documents.
        List<PipelineDocument> sample = resource.datasourceDocsSample("svn-sample", 10, 20, true, 1024, false);
        assertEquals(2, sample.size());
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  /** The crawl DB and the history of a datasource, read and dropped through the resource. */
  @Test
  public void resourceReadsAndDropsTheCrawlDbAndHistoryOfADatasource() throws Throwable {
    SVNURL url = svnRepository(tmp);
    // This pipeline discards every document; the test needs only the runs' histories and the crawl
    // DB.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        ConnectorsResourceV3 resource = connectorsResource(injector);
        DataSource ds = svnDataSource("svn-db", url.toString(), "docs");
        controller.addDataSource(ds, true);
        // Two runs, so the first one ends up in the history.
        for (int run = 0; run < 2; run++) {
          controller.startJob(controller.getDataSource("svn-db").get(), controller.getConnector("lucid.subversion"), pipeline);
          awaitEnd(controller, "svn-db");
        }
        // the datasource's crawl DB, as a connector that keeps one writes it
        ConnectorDb db = controller.getConnectorDb("svn-db");
        // Two items are written under update "1", and they are expected only after commitUpdates
        // for the same id.
        db.beginUpdates("1");
        db.finishProcessing("a.txt", new FetchItem("100", 1));
        db.finishProcessing("b.txt", new FetchItem("100", 1));
        db.commitUpdates("1");

        Map<String, Object> items = resource.getItems("svn-db", ConnectorDb.ITEMS_TABLE, null, 0);
        assertEquals(items.toString(), 2, items.size());
        // Any item key works here; the first one returned by getItems is used.
        String first = items.keySet().iterator().next();
        assertTrue(resource.getItem("svn-db", ConnectorDb.ITEMS_TABLE, first) != null);
        resource.deleteItem("svn-db", ConnectorDb.ITEMS_TABLE, first);
        // Deleting one item through the resource leaves a table of size 1.
        assertEquals(1, resource.getTableStats("svn-db", ConnectorDb.ITEMS_TABLE).get("size"));
        // Two runs leave exactly one history entry.
        assertEquals(1, resource.getHistory(false, "svn-db").size());

        resource.removeHistory("svn-db");
        assertTrue(resource.getHistory(false, "svn-db").isEmpty());
        // Dropping the DB empties its items table; the history was already removed separately just
        // before.
        resource.dropDb("svn-db", false);
        assertTrue(resource.getItems("svn-db", ConnectorDb.ITEMS_TABLE, null, 0).isEmpty());
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  /**
   * The security filter of a collection lets a user see the documents of its public
   * datasource; a security-trimmed one whose connector builds no filter for the user is denied.
   */
  @Test
  public void securityFilterOpensPublicDatasourcesAndDeniesTrimmedOnesWithoutAFilter() throws Throwable {
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        ConnectorsResourceV3 resource = connectorsResource(injector);
        for (String id : new String[] {"svn-public", "svn-trimmed"}) {
          DataSource ds = svnDataSource(id, "file:///tmp/repo", "docs");
          // Only svn-trimmed has security trimming switched on.
          ds.setProperty(DataSource.SECURITY_TRIMMING_PROPERTY, id.equals("svn-trimmed"));
          // stored unvalidated: the Subversion schema has no trimming switch
          controller.addDataSource(ds, false);
        }

        // User alice searching collection docs, with an empty set as the third argument.
        SecurityFilter filter = resource.getSecurityFilter(Subject.createSimpleSubject("alice"),
            Collections.singleton("docs"), Collections.emptySet());
        Map<String, String> clauses = filter.getNestedClauses();
        // The public datasource's id appears among the filter's nested clauses.
        assertTrue(clauses.toString(), clauses.containsValue("svn-public"));
        // The trimmed datasource's clause is keyed by the DS prefix, its id and "_lw_dsfilter",
        // and it denies everything because no filter is built for the user.
        assertEquals(SecurityFilterConstants.DENY_ALL, clauses.get(SecurityFilterConstants.DS_PREFIX + "svn-trimmed_lw_dsfilter"));
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }

  @Test
  public void runningCrawlKeepsItsDatasourceAndIsStopped() throws Exception {
    SVNURL url = svnRepository(tmp);
    // The latch opens at the first processed document; the one-second sleep per document keeps the
    // job running while the test acts.
    java.util.concurrent.CountDownLatch first = new java.util.concurrent.CountDownLatch(1);
    // A concurrent map, because the job thread writes it while the test thread reads it.
    Map<String, String> crawled = new java.util.concurrent.ConcurrentHashMap<>();
    PipelineProcessor slow = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            crawled.put(((PipelineDocument) args[0]).getId(), "");
            first.countDown();
            Thread.sleep(1000L);
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    try (TestingServer zk = new TestingServer(true)) {
      Injector injector = connectorsInjector(zk);
      try {
        ConnectorManagerController controller = loadSubversionPlugin(injector, tmp);
        DataSource ds = svnDataSource("svn-stop", url.toString(), "docs");
        controller.addDataSource(ds, true);
        controller.startJob(controller.getDataSource("svn-stop").get(), controller.getConnector("lucid.subversion"), slow);
        assertTrue(first.await(10, java.util.concurrent.TimeUnit.SECONDS));
        try {
          // A running job blocks removal with a JobStateException, and the datasource stays
          // stored.
          controller.removeDataSource("svn-stop", false);
          fail("the datasource of a running crawl was removed");
        } catch (com.ixsadex.connectors.exception.JobStateException e) {
          assertTrue(controller.exists("svn-stop"));
        }

        // stopJob waits up to 10 seconds and reports true once the job has stopped.
        assertTrue(controller.stopJob("svn-stop", false, 10000L));
        assertEquals(JobStatus.State.STOPPED, controller.getStatus("svn-stop").getState());
        // The stop arrives during the first document's sleep, so only that one document was
        // processed.
        assertEquals(1, crawled.size());
      } finally {
        injector.getInstance(CuratorComponent.class).close();
      }
    }
  }
}
