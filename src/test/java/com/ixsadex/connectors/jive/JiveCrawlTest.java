package com.ixsadex.connectors.jive;

import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.serverError;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.jive.impl.JiveRESTClient;
import com.ixsadex.connectors.jive.util.JiveCrawlDB;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A crawl of the documents of a Jive community served by a stand-in of its core v3 REST API
 * (WireMock with the mappings of saas/jive; basic authentication), through the running program:
 * each document of the contents listing reaches the datasource's collection keyed by its page URL,
 * with its subject and text.
 */
public class JiveCrawlTest {

  @Rule
  public WireMockRule jive = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/jive")
      .extensions(new ResponseTemplateTransformer(false)));

  @Test
  public void crawlsTheDocumentsOfACommunity() throws Exception {
    ConnectorConfig connector = new ConnectorConfig("lucid.jive", null, JiveConnector.class.getName(), null,
        JiveFetcher.class.getName(), null, Collections.singletonList(JiveConnectorListener.class.getName()), null, null, null, null,
        Collections.singletonMap("jive", JiveType.class.getName()), null);
    DataSource ds = new DataSource("jive-docs", "lucid.jive", "jive");
    ds.setProperty("jive_instance_url", jive.baseUrl() + "/");
    ds.setProperty("jive_username", "admin");
    ds.setProperty("jive_password", "secret");
    ds.setProperty("contents_to_crawl", "document");
    ds.setProperty("places_to_crawl", "");
    ds.setProperty("fetch_announcements", false);
    ds.setProperty("batch_size", 25L);
    ds.setProperty("requests_timeout", 10000L);

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "subject_s", "_raw_content_");

    assertEquals(JobStatus.State.FINISHED, status.getState());
    assertEquals("{" + jive.baseUrl() + "/docs/DOC-1001=Welcome <p>Hello Jive</p>, " + jive.baseUrl() + "/docs/DOC-1002=Travel policy <p>Book early</p>}",
        crawled.toString());

    // A second crawl asks the site for the changes since the first (none).
    status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "subject_s");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());

    // A call that fails is counted and the crawl goes on.
    jive.stubFor(get(urlPathEqualTo("/api/core/v3/search/contents")).atPriority(1).willReturn(serverError()));
    status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "subject_s");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals(1, status.getCounter("failed"));

    // Removing the datasource (its connector's listener) deletes its documents from the collection, not those of another
    // datasource there (the same site by another host name, so other ids).
    String other = "http://127.0.0.1:" + jive.port();
    DataSource second = new DataSource(ds);
    second.setId("jive-other");
    second.setProperty("jive_instance_url", other + "/");
    ConnectorsClassicWebappIT.crawl(connector, second, crawled, "_lw_data_source_s");
    ConnectorsClassicWebappIT.remove(ds, crawled, "_lw_data_source_s");
    assertEquals("{" + other + "/docs/DOC-1001=" + second.getId() + ", " + other + "/docs/DOC-1002=" + second.getId() + "}", crawled.toString());
  }

  /** A page as full as the batch size whose links name no next page is the last one. */
  @Test
  public void aFullPageWithoutANextLinkEndsTheListing() throws Exception {
    DataSource ds = new DataSource("jive-docs", "lucid.jive", "jive");
    ds.setProperty("jive_instance_url", jive.baseUrl() + "/");
    ds.setProperty("jive_username", "admin");
    ds.setProperty("jive_password", "secret");
    ds.setProperty("contents_to_crawl", "document");
    ds.setProperty("batch_size", 2L);
    ds.setProperty("requests_timeout", 10000L);
    JiveContext context = JiveFetcher.createContext(ds);
    JiveService service = new JiveService(new JiveRESTClient(context), context, false);
    try {
      service.startIteration(JiveService.Service.CONTENTS, "document");
      assertEquals(2, service.getNextBatch(null).size());
      assertFalse(service.hasNext());
    } finally {
      service.stop();
    }
  }

  /** The crawl DB keeps the failed items of every run for a content type, not only those of the first. */
  @Test
  public void theCrawlDbKeepsTheFailedItemsOfEachRun() throws Exception {
    String id = "jive-db-" + System.nanoTime();
    String doc = jive.baseUrl() + "/api/core/v3/contents/";
    JiveCrawlDB db = new JiveCrawlDB(id, false);
    db.setFailedCrawlURLItem("document", new HashMap<>(Collections.singletonMap(doc + "1001", "item_crawl")));
    db.commit();
    db.setFailedCrawlURLItem("document", new HashMap<>(Collections.singletonMap(doc + "1002", "item_new")));
    db.commit();
    db.close();
    db = new JiveCrawlDB(id, false);
    try {
      assertEquals("{" + doc + "1001=item_crawl, " + doc + "1002=item_new}", new TreeMap<>(db.getFailedCrawlURLItem("document")).toString());
    } finally {
      db.close();
    }
  }
}
