package com.ixsadex.connectors.jive;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A crawl of the documents of a Jive community served by a local stand-in of its core v3 REST
 * API (basic authentication): each document of the contents listing reaches the pipeline keyed by
 * its page URL, with its subject and text.
 */
public class JiveCrawlTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private final HttpServer jive = startJive();

  @BeforeClass
  public static void crawlDbFolder() throws Exception {
    System.setProperty("apollo.connectors.data", tmp.newFolder("connectors").getPath());
  }

  private static HttpServer startJive() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
          status = 401;
          body = "{\"error\":{\"status\":401}}";
        } else if (path.equals("/api/version")) {
          body = "{\"jiveVersion\":\"8.0.3.0\",\"jiveCoreVersions\":[{\"version\":3,\"revision\":15,\"uri\":\"/api/core/v3\"}]}";
        } else if (path.equals("/api/core/v3/contents")) {
          body = "throw 'allowIllegalResourceCall is false.';\n{\"list\":[" + document(base, "1001", "Welcome", "Hello Jive")
              + "," + document(base, "1002", "Travel policy", "Book early") + "],\"links\":{}}";
        } else {
          status = 404;
          body = "{\"error\":{\"status\":404}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      server.start();
      return server;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String document(String base, String id, String subject, String text) {
    return "{\"id\":\"" + id + "\",\"type\":\"document\",\"subject\":\"" + subject + "\",\"visibility\":\"all\","
        + "\"content\":{\"type\":\"text/html\",\"text\":\"<p>" + text + "</p>\"},"
        + "\"published\":\"2020-01-01T10:00:00.000+0000\",\"updated\":\"2020-01-02T10:00:00.000+0000\","
        + "\"author\":{\"id\":\"1\",\"displayName\":\"Admin\",\"jive\":{\"username\":\"admin\"}},"
        + "\"resources\":{\"self\":{\"ref\":\"" + base + "/api/core/v3/contents/" + id + "\"},"
        + "\"html\":{\"ref\":\"" + base + "/docs/DOC-" + id + "\"}}}";
  }

  @After
  public void stop() {
    jive.stop(0);
  }

  @Test
  public void crawlsTheDocumentsOfACommunity() throws Exception {
    Map<String, Object> crawled = new TreeMap<>();
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId().replaceFirst("^http://[^/]+", ""),
                doc.getFirstFieldValue("subject_s") + ": " + new String(doc.getContent(), StandardCharsets.UTF_8));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new JiveConnector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.jive", null, JiveConnector.class.getName(), null,
        JiveFetcher.class.getName(), null, null, null, null, null, null, null, null));
    DataSource ds = new DataSource("jive-docs", "lucid.jive", "jive");
    ds.setProperty("jive_instance_url", "http://127.0.0.1:" + jive.getAddress().getPort() + "/");
    ds.setProperty("jive_username", "admin");
    ds.setProperty("jive_password", "secret");
    ds.setProperty("contents_to_crawl", "document");
    ds.setProperty("places_to_crawl", "");
    ds.setProperty("fetch_announcements", false);
    ds.setProperty("batch_size", 25L);
    ds.setProperty("requests_timeout", 10000L);

    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{/docs/DOC-1001=Welcome: <p>Hello Jive</p>, /docs/DOC-1002=Travel policy: <p>Book early</p>}", crawled.toString());
  }
}
