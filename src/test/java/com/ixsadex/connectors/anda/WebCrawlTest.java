package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.anda.type.WebAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A web datasource (lucid.web, the Anda crawl of WebFetcher) on pages a local server serves:
 * links are followed inside the start link's tree as deep as the datasource allows.
 */
public class WebCrawlTest {

  private static final Map<String, String> PAGES = new HashMap<>();

  static {
    PAGES.put("/site/index.html", "<html><head><title>Home</title></head><body><a href='a.html'>A</a>"
        + " <a href='b.html#top'>B</a> <a href='/other/x.html'>out of tree</a></body></html>");
    PAGES.put("/site/a.html", "<html><head><title>A</title></head><body><a href='deep/c.html'>C</a></body></html>");
    PAGES.put("/site/b.html", "<html><head><title>B</title></head><body><a href='index.html'>home</a></body></html>");
    PAGES.put("/site/deep/c.html", "<html><head><title>C</title></head><body>too deep</body></html>");
    PAGES.put("/other/x.html", "<html><head><title>X</title></head></html>");
  }

  HttpServer server;
  String site;

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      String page = PAGES.get(exchange.getRequestURI().getPath());
      byte[] bytes = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    site = "http://localhost:" + server.getAddress().getPort() + "/site/";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void followsLinksInTheTreeToTheConfiguredDepth() throws Exception {
    Connector connector = DrupalCrawlTest.connector("lucid.web", "web", WebAndaType.class);
    DataSource ds = DrupalCrawlTest.datasource("web-site", "lucid.web", "web");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList(site + "index.html"));
    ds.setProperty("depth", 1);

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = DrupalCrawlTest.crawl(connector, ds, crawled, "title");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{" + site + "a.html=A, " + site + "b.html=B, " + site + "index.html=Home}", crawled.toString());
  }
}
