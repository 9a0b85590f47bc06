package com.ixsadex.connectors.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.ixsadex.apollo.shell.ShellIT.JSON;
import static com.ixsadex.apollo.shell.ShellIT.body;
import static com.ixsadex.apollo.shell.ShellIT.send;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.servlet.GuiceFilter;
import com.icegreen.greenmail.util.GreenMail;
import com.ixsadex.apollo.common.Constants;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.shell.ShellIT;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.DispatcherType;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connectors-classic webapp, as its Jetty base deploys it (the listener and Guice's filter at
 * /connectors), starts on a ZooKeeper and Solr where the API's services are registered, publishes
 * its own services at its address and serves /connectors/v1/connectors-classic and the merged
 * /connectors/v1/connectors facade.
 */
public class ConnectorsClassicWebappIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static final String API = "http://localhost:8765/api/v1";
  public static final String CLASSIC = "http://localhost:8984/connectors/v1/connectors-classic";
  private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  /** Ends the names of this run's datasources and collections: ZooKeeper and Solr keep theirs between runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  private static final Set<String> INSTALLED = new HashSet<>();

  /** ZooKeeper, Solr, the API and the connectors, started with the shell in the FUSION_HOME the build laid out. */
  public static void startProgram() throws Exception {
    // connectors-classic trusts the certificate of the tests' IMAPS server: GreenMail's own keystore
    File trust = new File("target/greenmail.p12").getAbsoluteFile();
    Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
    String start = ShellIT.shell("start -P \"connectors-classic.extraJvmOptions=-Djavax.net.ssl.trustStore=" + trust
        + " -Djavax.net.ssl.trustStorePassword=changeit\" zookeeper solr api connectors-rpc connectors-classic").output;
    assertTrue(start, ShellIT.get(CLASSIC + "/service/status").contains("\"status\":\"ok\""));
  }

  public static void stopProgram() throws Exception {
    // connectors-classic first: its liveness check fails once the API is down, and it would be restarted
    ShellIT.shell("stop connectors-classic");
    ShellIT.shell("stop connectors-rpc api solr zookeeper");
  }

  /**
   * Crawls the datasource as a user does in the running program: on its first crawl the
   * connector's plugin is installed (a blob of its connectors.json) unless this run did so, the
   * datasource gets a collection of its own (and that collection's index pipeline) through
   * the API unless it names one this run made, and is added to connectors-classic; then its job is
   * started there. Once the job ended and the collection's count of documents holds, its documents
   * go to crawled: id to the values of the fields, or of its raw content ({@code _raw_content_},
   * as text) without fields.
   */
  public static JobStatus crawl(ConnectorConfig connector, DataSource ds, Map<String, Object> crawled, String... fields) throws Exception {
    if (!ds.getId().endsWith(RUN)) {
      ds.setId(ds.getId() + "-" + RUN);
      if (ds.getCollection() == null || !ds.getCollection().endsWith(RUN)) {
        ds.setCollection(ds.getId());
        HttpURLConnection collection = send("POST", API + "/collections", JSON, "{\"id\":\"" + ds.getId() + "\"}");
        assertEquals(body(collection), 200, collection.getResponseCode());
      }
      ds.setPipeline(ds.getCollection());
      if (INSTALLED.add(connector.getName())) {
        connector.setVersion("1.0.0");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
          out.putNextEntry(new ZipEntry("connectors.json"));
          out.write(MAPPER.writeValueAsBytes(new ConnectorConfig[] {connector}));
        }
        HttpURLConnection put = send("PUT", API + "/blobs/" + connector.getName() + ".zip?resourceType=plugin:connector", "application/zip",
            zip.toByteArray());
        assertEquals(body(put), 200, put.getResponseCode());
      }
      HttpURLConnection added = send("POST", CLASSIC + "/datasources", JSON, MAPPER.writeValueAsString(ds));
      assertEquals(body(added), 200, added.getResponseCode());
    }
    HttpURLConnection started = send("POST", CLASSIC + "/jobs/" + ds.getId(), JSON, "");
    assertEquals(body(started), 200, started.getResponseCode());
    JobStatus status = null;
    for (int i = 0; i < 120 && (status == null || !status.getFinished()); i++) {
      Thread.sleep(500);
      status = MAPPER.readValue(ShellIT.get(CLASSIC + "/jobs/" + ds.getId()), JobStatus.class);
    }
    list(ds.getCollection(), crawled, fields);
    return status;
  }

  /** Removes the datasource from connectors-classic; then its collection's documents go to left, as crawl lists them. */
  public static void remove(DataSource ds, Map<String, Object> left, String... fields) throws Exception {
    HttpURLConnection removed = send("DELETE", CLASSIC + "/datasources/" + ds.getId(), JSON, new byte[0]);
    assertEquals(body(removed), 204, removed.getResponseCode());
    list(ds.getCollection(), left, fields);
  }

  private static void list(String collection, Map<String, Object> crawled, String... fields) throws Exception {
    List<Map<String, Object>> docs = null;
    for (int i = 0, found = -1; i < 30 && (docs == null || docs.isEmpty() || docs.size() != found); i++) {
      found = docs == null ? -1 : docs.size();
      Thread.sleep(1000);
      send("POST", API + "/solr/" + collection + "/update?commit=true", JSON, "{}").getResponseCode();
      Map<String, Object> select = MAPPER.readValue(ShellIT.get(API + "/solr/" + collection + "/select?q=*:*&rows=1000&wt=json"), Map.class);
      docs = (List<Map<String, Object>>) ((Map<String, Object>) select.get("response")).get("docs");
    }
    crawled.clear();
    for (Map<String, Object> doc : docs) {
      StringJoiner values = new StringJoiner(" ");
      for (String field : fields.length == 0 ? new String[] {"_raw_content_"} : fields) {
        Object value = doc.get(field);
        value = value instanceof List ? ((List<?>) value).get(0) : value;
        values.add(field.equals("_raw_content_") && value != null
            ? new String(Base64.getDecoder().decode((String) value), StandardCharsets.UTF_8) : String.valueOf(value));
      }
      crawled.put((String) doc.get("id"), values.toString());
    }
  }

  private static String get(int port, String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/connectors/v1/" + path).openConnection();
    assertEquals(path, 200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  @Test
  public void webappStartsAndServesTheClassicConnectors() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().build());
    String zk = solr.getZkServer().getZkAddress().replace("/solr", "");
    System.setProperty("curator.zk.connect", zk);
    System.setProperty("curator.namespace", "fusion");
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", zk + "/solr");
    System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
    System.setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    System.setProperty("apollo.connectors.app", tmp.newFolder("app").getPath());
    System.setProperty("apollo.connectors.data", tmp.newFolder("data").getPath());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    try (CuratorFramework curator = CuratorFrameworkFactory.builder().connectString(zk).namespace("fusion")
        .retryPolicy(new RetryOneTime(100)).build()) {
      curator.start();
      // The API's services the webapp asks for while it starts.
      ServiceDiscovery<ResourceDescriptor> discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class).client(curator)
          .basePath(Constants.DEFAULT_CURATOR_SERVICES_PATH).serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class)).build();
      discovery.start();
      for (String name : new String[] {"blobs", "index-pipelines", "connectors-experimental"}) {
        String uri = "http://localhost:1/api/v1/" + name;
        discovery.registerService(ServiceInstance.<ResourceDescriptor>builder().name(Version.getServiceNameWithVersion(name))
            .address("localhost").port(1).uriSpec(new UriSpec(uri)).payload(new ResourceDescriptor(uri, Version.CURRENT_API_VERSION)).build());
      }

      Server server = new Server(port);
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/connectors");
      context.addEventListener(new ConnectorServiceGuiceContextListener());
      context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      server.setHandler(context);
      server.start();
      try {
        assertEquals("[]", get(port, "connectors-classic/plugins"));
        assertTrue(get(port, "connectors-classic/service/status").contains("\"status\":\"ok\""));
        assertEquals("{\"datasources\":0}", get(port, "connectors-classic/usage"));
        // The merged facade asks this service (classic) and the connectors-rpc one, which is down here.
        assertEquals("[]", get(port, "connectors/plugins"));
        assertTrue(get(port, "nodes").contains("\"connectors-classic::v1\":[\"http://localhost:" + port + "/connectors/v1/connectors-classic\"]"));
      } finally {
        server.stop();
        discovery.close();
      }
    } finally {
      solr.shutdown();
    }
  }
}
