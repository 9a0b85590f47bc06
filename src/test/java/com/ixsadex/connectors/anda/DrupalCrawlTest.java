/*
 * Runs a Drupal datasource against an in-process HTTP server that answers with fixed JSON looked
 * up by request path, then checks what two crawls index. The test fills the shared site map before
 * starting the server, and rewrites one node between the crawls so that only that node should
 * count as updated. The static helpers connector, datasource and crawl are also used by the other
 * crawl tests in this document. connector builds a Connector from the packaged plugin zip,
 * datasource fixes the collection and pipeline, and crawl runs a job in this JVM against a proxy
 * pipeline that records what it is sent.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.job.DefaultConnectorJob;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * A Drupal datasource (lucid.drupal, the Anda crawl of DrupalFetcher) against a local server
 * answering the Services module's REST calls, through the running program: the nodes listed from
 * the base URL reach the datasource's collection with their body, and a second crawl sends only
 * the node whose change time moved.
 */
public class DrupalCrawlTest {

  /**
   * Path-to-body table the server answers from. It is concurrent because the server reads it on
   * its own thread while the test thread rewrites node 2 between crawls.
   */
  private final Map<String, String> site = new ConcurrentHashMap<>();
  private HttpServer server;

  @After
  public void stopServer() {
    // The server is still null when the test fails before creating it.
    if (server != null) {
      server.stop(0);
    }
  }

  /** The connector as the plugin the program ships for it describes it (apps/connectors/bootstrap-plugins). */
  static Connector connector(String name) throws Exception {
    ConnectorConfig config;
    // Only the first zip entry is read, and it must be a JSON array of connector configs; only the
    // array's first element is used.
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/fusion-home/apps/connectors/bootstrap-plugins/" + name + ".zip"))) {
      zip.getNextEntry();
      config = new ObjectMapper().readValue(zip, ConnectorConfig[].class)[0];
    }
    Connector connector = new Connector();
    // The delegate gets a Guice injector with no modules and null for its two last arguments.
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(config);
    connector.init();
    return connector;
  }

  static DataSource datasource(String id, String connector, String type) {
    DataSource ds = new DataSource(id, connector, type);
    // Every datasource built here indexes into the collection docs through the pipeline
    // docs-default.
    ds.setCollection("docs");
    ds.setPipeline("docs-default");
    return ds;
  }

  /**
   * Crawls the datasource once; returns the status, the documents sent go to crawled (id to the
   * field's value, or to the document's content as text for a null field).
   */
  static JobStatus crawl(Connector connector, DataSource ds, Map<String, Object> crawled, String field) throws Exception {
    // A dynamic proxy stands in for the pipeline and records only the two-argument process call;
    // any other call returns false where the return type is boolean, and null otherwise.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(DrupalCrawlTest.class.getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            // With a null field the value is the raw content decoded as UTF-8, which
            // GoogleDriveCrawlTest uses for file bytes; otherwise it is the field's first value. A
            // repeated id overwrites the earlier entry.
            crawled.put(doc.getId(), field == null ? new String(doc.getContent(), StandardCharsets.UTF_8) : doc.getFirstFieldValue(field));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    DefaultConnectorJob job = new DefaultConnectorJob();
    job.init(connector, ds, pipeline);
    // The status is read as soon as start returns, and every caller asserts FINISHED on it.
    job.start();
    return job.getJobStatus();
  }

  /**
   * The body text is "About " plus the title, and every node tags term 5. Example: node("2",
   * "Desks", 1600000000L) yields body "About Desks" with changed 1600000000.
   */
  private String node(String nid, String title, long changed) {
    return "{\"nid\":\"" + nid + "\",\"title\":\"" + title + "\",\"changed\":\"" + changed + "\",\"comment_count\":\"0\","
        + "\"body\":{\"und\":[{\"value\":\"About " + title + "\"}]},\"field_tags\":{\"und\":[{\"tid\":\"5\"}]}}";
  }

  @Test
  public void crawlsTheNodesThenOnlyTheChangedOne() throws Exception {
    // A listing with nids 1 and 2, both node documents, a term listing, and term 5, which both
    // nodes tag.
    site.put("/rest/node.json", "[{\"nid\":\"1\"},{\"nid\":\"2\"}]");
    site.put("/rest/taxonomy_term.json", "[{\"tid\":\"5\"}]");
    site.put("/rest/node/1.json", node("1", "Lamps", 1600000000L));
    site.put("/rest/node/2.json", node("2", "Desks", 1600000000L));
    site.put("/rest/taxonomy_term/5.json", "{\"tid\":\"5\",\"name\":\"furniture\"}");
    // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // Any page parameter other than page=0 gets an empty array, so paging ends after the first
      // page. Example: /rest/node.json?page=1 returns [], while a request with no query or with
      // page=0 falls through to the map.
      String query = exchange.getRequestURI().getQuery();
      // Listings have one page.
      String body = query != null && query.startsWith("page=") && !query.startsWith("page=0") ? "[]"
          : site.get(exchange.getRequestURI().getPath());
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      // A path missing from the map gets 404 with length -1, which tells HttpServer that no body
      // follows, so writing the empty array adds nothing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort() + "/";
    Connector connector = connector("lucid.drupal");
    DataSource ds = datasource("drupal-site", "lucid.drupal", "drupal");
    // The only start link is the site's base URL.
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList(base));

    // A TreeMap keeps the ids sorted, so toString gives a fixed order to compare against.
    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector.getConfig(), ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // Ids are the base URL plus rest/node/<nid>, without .json, and the values are the node
    // bodies.
    assertEquals("{" + base + "rest/node/1=About Lamps, " + base + "rest/node/2=About Desks}", crawled.toString());

    // Node 2 gets a new title and a later changed value, while node 1 stays as it was.
    site.put("/rest/node/2.json", node("2", "Standing desks", 1700000000L));
    // The map is reused, so the string check alone cannot tell whether node 1 was sent again; the
    // updated counter of 1 below is what checks that only node 2 counted.
    status = ConnectorsClassicWebappIT.crawl(connector.getConfig(), ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{" + base + "rest/node/1=About Lamps, " + base + "rest/node/2=About Standing desks}", crawled.toString());
    assertEquals(1, status.getCounter("updated"));
  }
}
