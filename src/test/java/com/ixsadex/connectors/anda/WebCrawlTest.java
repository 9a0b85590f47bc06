/*
 * Serves a small fixed site from an in-process HTTP server and crawls it as a web datasource,
 * checking link following, the depth limit, a failing page, start-link validation and script
 * rendering. Before each test the server is rebuilt on a fresh port. It answers from the static
 * PAGES table unless the path is in failing, which a test can fill between two crawls. Each crawl
 * reuses DrupalCrawlTest's connector and datasource builders, runs through
 * ConnectorsClassicWebappIT, and then reduces every stored page to its title so the assertions
 * compare short strings.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A web datasource (lucid.web, the Anda crawl of WebFetcher) on pages a local server serves,
 * crawled through the running program: links are followed inside the start link's tree as deep as
 * the datasource allows, and the pages reach the datasource's collection.
 */
public class WebCrawlTest {

  /**
   * The link graph: index.html links to a.html, to b.html with a fragment, and to a page outside
   * /site/. a.html links one level deeper to deep/c.html, and b.html links back to index.html.
   */
  private static final Map<String, String> PAGES = new HashMap<>();

  static {
    PAGES.put("/site/index.html", "<html><head><title>Home</title></head><body><a href='a.html'>A</a>"
        + " <a href='b.html#top'>B</a> <a href='/other/x.html'>out of tree</a></body></html>");
    PAGES.put("/site/a.html", "<html><head><title>A</title></head><body><a href='deep/c.html'>C</a></body></html>");
    PAGES.put("/site/b.html", "<html><head><title>B</title></head><body><a href='index.html'>home</a></body></html>");
    PAGES.put("/site/deep/c.html", "<html><head><title>C</title></head><body>too deep</body></html>");
    // js.html has no link in its markup; the link to made.html exists only after the script sets
    // innerHTML, so only a crawl that runs scripts can find it.
    PAGES.put("/site/js.html", "<html><head><title>Script</title></head><body><div id='x'></div><script>"
        + "document.getElementById('x').innerHTML = \"<a href='made.html'>made by script</a>\";</script></body></html>");
    PAGES.put("/site/made.html", "<html><head><title>Made</title></head><body>found through the rendered page</body></html>");
    // This page is served, but it lies outside the /site/ tree, so a crawl kept to the start
    // link's tree never indexes it.
    PAGES.put("/other/x.html", "<html><head><title>X</title></head></html>");
  }

  /**
   * site ends in a slash, so the start links built from it and the relative links inside the pages
   * resolve under /site/.
   */
  HttpServer server;
  String site;
  /** Paths the server fails with HTTP 500. */
  final Set<String> failing = new HashSet<>();

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // A failing path is handled like a missing page for the body but gets status 500 rather than
      // 404. Example: with /site/b.html in failing, the reply is a 500 with no body.
      String page = failing.contains(exchange.getRequestURI().getPath()) ? null : PAGES.get(exchange.getRequestURI().getPath());
      byte[] bytes = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(failing.contains(exchange.getRequestURI().getPath()) ? 500 : page == null ? 404 : 200,
          page == null ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    // The port is the one the OS bound for port 0.
    site = "http://localhost:" + server.getAddress().getPort() + "/site/";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void followsLinksInTheTreeToTheConfiguredDepth() throws Exception {
    Connector connector = DrupalCrawlTest.connector("lucid.web");
    DataSource ds = DrupalCrawlTest.datasource("web-site", "lucid.web", "web");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList(site + "index.html"));
    // With depth 1, only index.html's own links are followed. a.html and b.html are fetched,
    // deep/c.html is two hops away, and /other/x.html is outside the tree.
    ds.setProperty("depth", 1);

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = crawl(connector, ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // b.html#top ends up as plain b.html, so the fragment is dropped and the page appears once.
    assertEquals("{" + site + "a.html=A, " + site + "b.html=B, " + site + "index.html=Home}", crawled.toString());
  }

  /** A page that fails to load on a later crawl keeps its document: the crawl deletes only what it did not reach. */
  @Test
  public void aPageThatFailsOnTheNextCrawlKeepsItsDocument() throws Exception {
    Connector connector = DrupalCrawlTest.connector("lucid.web");
    DataSource ds = DrupalCrawlTest.datasource("web-failing", "lucid.web", "web");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList(site + "index.html"));
    ds.setProperty("depth", 1);
    Map<String, Object> crawled = new TreeMap<>();
    // The first crawl indexes index.html, a.html and b.html, as in the depth test.
    crawl(connector, ds, crawled);

    // From here on b.html answers 500, although index.html still links to it.
    failing.add("/site/b.html");
    JobStatus status = crawl(connector, ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // The job still finishes despite the 500, and the map still holds b.html with its title from
    // the first crawl.
    assertEquals("{" + site + "a.html=A, " + site + "b.html=B, " + site + "index.html=Home}", crawled.toString());
  }

  @Test
  public void aStartLinkThatIsNoWebAddressIsRefused() throws Exception {
    DataSource ds = DrupalCrawlTest.datasource("ftp-site", "lucid.web", "web");
    // An ftp: start link is refused by validate with true, and the first error names the field
    // properties.startLinks.
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList("ftp://localhost/pub/"));
    try {
      DrupalCrawlTest.connector("lucid.web").validate(ds, true);
      // This is reached only if validate accepts the datasource.
      fail("validated");
    } catch (DatasourceValidationException e) {
      assertEquals("properties.startLinks", e.getErrors().get(0).field);
    }
  }

  /** Through Debian's chromium and chromium-driver (the CI installs them). */
  @Test
  public void rendersScriptBuiltPagesInTheBrowser() throws Exception {
    // The test is skipped, not failed, where /usr/bin/chromedriver is missing or not executable.
    Assume.assumeTrue("chromium and chromium-driver are not installed", new File("/usr/bin/chromedriver").canExecute());
    Connector connector = DrupalCrawlTest.connector("lucid.web");
    DataSource ds = DrupalCrawlTest.datasource("rendered-site", "lucid.web", "web");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList(site + "js.html"));
    // With f.crawlJS on, made.html is expected because its link exists only in the page the script
    // builds.
    ds.setProperty("f.crawlJS", true);

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = crawl(connector, ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{" + site + "js.html=Script, " + site + "made.html=Made}", crawled.toString());
  }

  /** Crawls through the running program; the pages the collection holds go to crawled by their title. */
  private static JobStatus crawl(Connector connector, DataSource ds, Map<String, Object> crawled) throws Exception {
    // The crawl runs first; each stored value is then rewritten in place to its title.
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector.getConfig(), ds, crawled);
    // The (?s) flag lets .* span line breaks, and the text between <title> and </title> is kept; a
    // value with no title element is left whole. Example: the index page becomes Home.
    crawled.replaceAll((url, page) -> page.toString().replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
    return status;
  }
}
