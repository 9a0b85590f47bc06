/*
 * Exercises the JDBC plugin in two ways. Class setup writes the plugin's connector config into a
 * temporary plugin folder and builds a connectors injector around an in-process ZooKeeper.
 * ConnectorPluginManager then registers the plugin, and its controller is kept for the H2 tests,
 * which start jobs directly and poll their status. The other tests go through
 * ConnectorsClassicWebappIT and ShellIT to a running program: a crawl and delta crawl over the
 * MySQL driver, a driver upload and deletion over HTTP, and an IMAPS mail crawl against a
 * GreenMail server. DIHConnector.DS_DIR is a static that setup redirects to a temporary folder and
 * teardown restores, so every test in the class shares it.
 */
package com.ixsadex.connectors.dih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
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
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.shell.ShellIT;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.connectors.dih.config.JdbcConfig;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.modules.ConnectorsModule;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;
import com.ixsadex.connectors.resources.ConnectorsResourceV3;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.KeyGenerator;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JDBC connector (lucid.jdbc: DIHConnector, its fetcher, type and listener, loaded as a
 * plugin) crawls an H2 database through Solr's DataImportHandler: the rows of the select
 * statement reach the job's pipeline as documents keyed by the primary key, and the next run
 * after a row changed is a delta import of that row only; an import DIH reports failed ends the
 * job in error, and a sample of the datasource stops the import at the sample's size. The
 * plugin's mail type crawls an IMAPS folder of a GreenMail server through DIH's mail entity processor.
 */
public class JdbcCrawlTest {

  /**
   * A ClassRule keeps the folders made in setup (datasources, plugin, resources) alive for all
   * tests and removes them after the class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /** The plugin's connectors.json. */
  private static final ConnectorConfig CONNECTOR = new ConnectorConfig("lucid.jdbc", "1.0.0", DIHConnector.class.getName(), null,
      DIHFetcher.class.getName(), null, Collections.singletonList(DIHConnectorListener.class.getName()), null, null, null, null,
      ImmutableMap.of("jdbc", JDBCType.class.getName(), "mail", MailDataSourceType.class.getName()), null);

  /**
   * Holds the value DIHConnector.DS_DIR had before setup, so close can restore it.
   */
  private static String dsDir;
  private static TestingServer zk;
  private static Injector injector;
  private static ConnectorManagerController controller;

  /**
   * Builds the connectors service's injector from ConnectorsModule plus the Curator, link, crypto
   * and client bindings, using one fresh AES key for both the encryptor and the decryptor.
   */
  private static Injector connectorsInjector(TestingServer zk) throws Exception {
    CuratorConfiguration conf = new CuratorConfiguration();
    conf.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    conf.namespace = Suppliers.ofInstance("connectors-test");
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
      binder.bind(ClientFactory.class).to(ClientComponent.class).in(Singleton.class);
      binder.install(new LinkModule());
      // No driver jars in the blob store: H2 is on the class path.
      binder.bind(BlobClientResource.class).toInstance((BlobClientResource) Proxy.newProxyInstance(JdbcCrawlTest.class.getClassLoader(),
          new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> {
            // Only listBlobManifests answers, with an empty list; any other blob call throws with
            // the method's name, so an unexpected trip to the blob store fails visibly.
            if ("listBlobManifests".equals(method.getName())) {
              return Collections.emptyList();
            }
            throw new UnsupportedOperationException(method.getName());
          }));
    }, new ConnectorsModule());
  }

  /**
   * Starts a job and polls its status every 100 ms until it reports finished or 60 seconds pass;
   * on timeout the last unfinished status is returned, so the caller's state assertion fails
   * instead of hanging.
   */
  private static JobStatus crawl(ConnectorManagerController controller, DataSource ds, PipelineProcessor pipeline) throws Exception {
    controller.startJob(ds, controller.getConnector("lucid.jdbc"), pipeline);
    long deadline = System.currentTimeMillis() + 60000L;
    JobStatus status = controller.getStatus(ds.getId());
    while (!status.getFinished() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100L);
      status = controller.getStatus(ds.getId());
    }
    return status;
  }

  /** One controller for the class, as in the connectors webapp: the DIH update chain keeps the first it is given. */
  @BeforeClass
  public static void loadJdbcPlugin() throws Exception {
    // The previous DS_DIR is saved before it is pointed at a temporary folder, so close can put it
    // back.
    dsDir = DIHConnector.DS_DIR;
    DIHConnector.DS_DIR = tmp.newFolder("datasources").getPath();
    zk = new TestingServer(true);
    injector = connectorsInjector(zk);
    File pluginDir = tmp.newFolder("lucid.jdbc");
    // connectors.json is written as a one-element array holding CONNECTOR, serialized with
    // Jackson.
    Files.write(new File(pluginDir, "connectors.json").toPath(), new ObjectMapper().writeValueAsBytes(new ConnectorConfig[] {CONNECTOR}));
    ConnectorPluginManager plugins = injector.getInstance(ConnectorPluginManager.class);
    plugins.initRegistryForPluginDir("lucid.jdbc", pluginDir, tmp.newFolder("resources"));
    // Every H2 test starts its jobs and adds its datasources through this controller.
    controller = plugins.getController();
  }

  @AfterClass
  public static void close() throws Exception {
    // The Curator client is closed before the ZooKeeper server, and DS_DIR is restored last.
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
    DIHConnector.DS_DIR = dsDir;
  }

  /**
   * Builds a lucid.jdbc datasource with the H2 driver, the given url and select, collection shop
   * and pipeline shop-default. The primary key is ID in upper case, as H2 reports unquoted column
   * names, and callers override properties as needed.
   */
  private static DataSource datasource(String id, String url, String select) {
    DataSource ds = new DataSource(id, "lucid.jdbc", "jdbc");
    ds.setCollection("shop");
    ds.setPipeline("shop-default");
    ds.setProperty("url", url);
    ds.setProperty(JdbcConfig.DRIVER, "org.h2.Driver");
    ds.setProperty(JdbcConfig.SQL_SELECT_STATEMENT, select);
    ds.setProperty(JdbcConfig.PRIMARY_KEY, "ID");
    return ds;
  }

  /**
   * Through the running program, on a MariaDB database (localhost:3306, user fusion), whose
   * driver the datasource names from connectors-classic's class path.
   */
  @Test
  public void crawlsTheRowsOfADatabaseThenOnlyTheChangedOnes() throws Exception {
    try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "fusion", "fusion"); Statement sql = db.createStatement()) {
      // Dropping and recreating the database makes each run start from the same three rows.
      sql.execute("DROP DATABASE IF EXISTS connectors_shop");
      sql.execute("CREATE DATABASE connectors_shop");
      sql.execute("CREATE TABLE connectors_shop.products (id INT PRIMARY KEY, name VARCHAR(40), modified DATETIME)");
      sql.execute("INSERT INTO connectors_shop.products VALUES (1, 'lamp', '2020-01-01 00:00:00'), (2, 'desk', '2020-01-01 00:00:00'),"
          + " (3, 'chair', '2020-01-01 00:00:00')");
    }
    // name is aliased to name_s, the field the crawl collects below, and the select runs against
    // the database named in the url.
    DataSource ds = datasource("shop-db", "jdbc:mysql://localhost:3306/connectors_shop", "SELECT id, name AS name_s FROM products");
    ds.setProperty(JdbcConfig.DRIVER, "com.mysql.cj.jdbc.Driver");
    ds.setProperty("username", "fusion");
    ds.setProperty("password", "fusion");
    // Lower-case id overrides the helper's upper-case ID so it matches the column as written in
    // the select.
    ds.setProperty(JdbcConfig.PRIMARY_KEY, "id");
    // The delta query picks the ids whose modified value is newer than the placeholder, and the
    // delta import query reloads each such id through the same placeholder.
    ds.setProperty(JdbcConfig.DELTA_SQL_QUERY, "SELECT id FROM products WHERE modified > $");
    ds.setProperty(JdbcConfig.DELTA_IMPORT_QUERY, "SELECT id, name AS name_s FROM products WHERE id = $");

    Map<String, Object> crawled = new TreeMap<>();
    // crawled is filled by document id with the name_s values, and the TreeMap keeps ids sorted so
    // the string comparison is stable.
    JobStatus status = ConnectorsClassicWebappIT.crawl(CONNECTOR, ds, crawled, "name_s");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{1=lamp, 2=desk, 3=chair}", crawled.toString());
    // All three rows are new on the first run.
    assertEquals(3, status.getCounter("new"));

    try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/connectors_shop", "fusion", "fusion");
         Statement sql = db.createStatement()) {
      // The far-future modified value puts row 1 after anything the previous run could have
      // recorded, so the delta picks up that row alone.
      sql.execute("UPDATE products SET name = 'floor lamp', modified = '2999-01-01 00:00:00' WHERE id = 1");
    }
    status = ConnectorsClassicWebappIT.crawl(CONNECTOR, ds, crawled, "name_s");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{1=floor lamp, 2=desk, 3=chair}", crawled.toString());
    // Exactly one document changes, and it may be counted as either new or updated.
    assertEquals(1, status.getCounter("new") + status.getCounter("updated"));
  }

  /** A driver uploaded to the plugin for a datasource is listed and deleted, through the running program. */
  @Test
  public void driverUploadedForADatasourceIsListedAndDeleted() throws Exception {
    // This is the plugin's resource path on the running program, and the id query parameter ties
    // the uploaded file to shop-drivers.
    String resources = ConnectorsClassicWebappIT.CLASSIC + "/plugins/lucid.jdbc/resources";
    ByteArrayOutputStream form = new ByteArrayOutputStream();
    // Hand-built multipart body with boundary "part": one file field named mysql.jar whose bytes
    // are the driver's jar, located from the Driver class's code source, followed by the closing
    // boundary.
    form.write("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mysql.jar\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    form.write(Files.readAllBytes(new File(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath()));
    form.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
    HttpURLConnection upload = ShellIT.send("POST", resources + "/mysql.jar?id=shop-drivers", "multipart/form-data; boundary=part", form.toByteArray());
    assertEquals(ShellIT.body(upload), 204, upload.getResponseCode());
    assertTrue(ShellIT.get(resources + "?id=shop-drivers").contains("\"mysql.jar\""));

    HttpURLConnection delete = ShellIT.send("DELETE", resources + "/mysql.jar?id=shop-drivers", ShellIT.JSON, new byte[0]);
    assertEquals(ShellIT.body(delete), 204, delete.getResponseCode());
    // After the deletion the listing is an empty JSON array.
    assertEquals("[]", ShellIT.get(resources + "?id=shop-drivers"));
  }

  /**
   * The mail type of the plugin, through the running program: DIH's mail entity processor reads the folder of an IMAPS
   * account (connectors-classic trusts the test server's certificate); each mail keeps its subject, sender, date and text.
   */
  @Test
  public void crawlsTheMailsOfAnImapFolder() throws Exception {
    int port;
    // Binding port 0 and then closing the socket gives a free port for the IMAPS server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
    mail.start();
    try {
      GreenMailUser jane = mail.setUser("jane@localhost", "jane", "secret");
      // Two messages, each made of a subject and the material used in its text; both share one
      // sent date, so their expected dates are equal.
      for (String[] subject : new String[][] {{"lamp offer", "brass"}, {"desk delivery", "oak"}}) {
        // A null Session is enough to build the message, because GreenMail delivers it straight
        // into the user's mailbox.
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress("shop@localhost"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("jane@localhost"));
        message.setSubject(subject[0]);
        message.setSentDate(new Date(1600000000000L));
        message.setText("Made of " + subject[1]);
        jane.deliver(message);
      }
      DataSource ds = new DataSource("jane-inbox", "lucid.jdbc", "mail");
      ds.setProperty("username", "jane");
      ds.setProperty("password", "secret");
      // Host and port go together in one property, in host:port form.
      ds.setProperty(MailDataSourceType.EMAIL_HOST, "127.0.0.1:" + port);
      ds.setProperty(MailDataSourceType.FOLDERS, "INBOX");
      // required, with the schema's defaults, which the UI fills in
      ds.setProperty(MailDataSourceType.BATCH_SIZE, 100);
      ds.setProperty("dih_data_config_xml_provider_class", "com.ixsadex.crawl.dih.MailDataConfigXmlProvider");

      Map<String, Object> crawled = new TreeMap<>();
      // Each crawled value joins the four listed fields with spaces, as the expected strings show.
      JobStatus status = ConnectorsClassicWebappIT.crawl(CONNECTOR, ds, crawled, "title", "author", "dateCreated", "body");
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      // A TreeSet sorts the values by text, so the desk mail comes before the lamp mail whatever
      // order they were crawled in.
      assertEquals("[desk delivery shop@localhost 2020-09-13T12:26:40Z Made of oak, lamp offer shop@localhost 2020-09-13T12:26:40Z Made of brass]",
          new TreeSet<>(crawled.values()).toString());
      // found by a word of its subject, and by a word of its text
      String select = ConnectorsClassicWebappIT.API + "/solr/" + ds.getCollection() + "/select?fl=title&q=";
      // (?s) lets .* span the response's line breaks, and numFound 1 shows that each word matches
      // only its own mail.
      assertTrue(ShellIT.get(select + "offer").matches("(?s).*\"numFound\":1,.*lamp offer.*"));
      assertTrue(ShellIT.get(select + "oak").matches("(?s).*\"numFound\":1,.*desk delivery.*"));
    } finally {
      // The server is stopped in finally, so a failed assertion does not leave it holding the
      // port.
      mail.stop();
    }
  }

  @Test
  public void importWhoseStatementFailsEndsTheJobFailed() throws Exception {
    // This pipeline accepts everything: boolean methods return false and all others null.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    // The table does not exist, so the import's select fails; DB_CLOSE_DELAY=-1 keeps the
    // in-memory database open between connections.
    DataSource ds = datasource("broken-db", "jdbc:h2:mem:broken;DB_CLOSE_DELAY=-1", "SELECT id FROM no_such_table");
    // Access verification is turned off for a datasource whose select cannot run.
    ds.setProperty("verify_access", false);
    controller.addDataSource(ds, true);

    // The stored datasource is read back from the controller before the job starts, rather than
    // reusing the local object.
    JobStatus status = crawl(controller, controller.getDataSource("broken-db").get(), pipeline);
    assertEquals(JobStatus.State.EXCEPTION, status.getState());
    // The message is also the assertion's failure text, so it shows what else ended the job.
    assertTrue(status.getMessage(), status.getMessage().contains("Data import handler returned failed status"));
  }

  @Test
  public void resourceSamplesTheRowsOfADatabase() throws Throwable {
    String url = "jdbc:h2:mem:sample;DB_CLOSE_DELAY=-1";
    // Closing this connection keeps the rows, because DB_CLOSE_DELAY=-1 holds the in-memory
    // database open until the JVM exits.
    try (Connection db = DriverManager.getConnection(url); Statement sql = db.createStatement()) {
      sql.execute("CREATE TABLE notes (id INT PRIMARY KEY, body VARCHAR(40))");
      // SYSTEM_RANGE(1, 50) yields 50 rows, with ids 1 to 50 and bodies "note 1" to "note 50".
      sql.execute("INSERT INTO notes SELECT x, 'note ' || x FROM SYSTEM_RANGE(1, 50)");
    }
    // The index pipeline resource is registered in the service registry before sampling, so that
    // service can be found through it.
    injector.getInstance(CuratorServiceRegistryComponent.class).registerService(
        injector.getInstance(ServiceInstanceFactory.class).create(IndexPipelineResource.class));
    controller.addDataSource(datasource("notes-db", url, "SELECT id, body FROM notes ORDER BY id"), true);

    List<PipelineDocument> sample = injector.getInstance(ConnectorsResourceV3.class)
        .datasourceDocsSample("notes-db", 5, 20, true, 1024, false);
    assertEquals(5, sample.size());
  }
}
