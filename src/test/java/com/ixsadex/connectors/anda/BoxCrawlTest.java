package com.ixsadex.connectors.anda;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A Box datasource (the Anda crawl of an FS type, walked by FSFetcher) against a stand-in of Box's
 * OAuth2 token and content API (WireMock with the mappings of saas/box), through the running
 * program: from the root folder the crawl reaches the files of the root and of its subfolder and
 * each file's bytes reach the datasource's collection; a second crawl finds the files unchanged
 * and sends nothing.
 */
public class BoxCrawlTest {

  @Rule
  public WireMockRule box = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/box"));

  @Test
  public void crawlsTheFilesOfTheFoldersThenNothingUnchanged() throws Exception {
    Connector connector = DrupalCrawlTest.connector("lucid.box");
    DataSource ds = DrupalCrawlTest.datasource("box-files", "lucid.box", "box");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList("/"));
    ds.setProperty("f.fs.apiUrl", box.baseUrl());
    ds.setProperty("f.fs.apiKey", "box-app");
    ds.setProperty("f.fs.apiSecret", "app-secret");
    ds.setProperty("f.fs.refreshToken", "box-refresh");

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector.getConfig(), ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{/Sales/plan.txt=Q4: ship more, /readme.txt=Welcome to the team}", crawled.toString());

    status = ConnectorsClassicWebappIT.crawl(connector.getConfig(), ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals(0, status.getCounter("new"));
    assertEquals(2, status.getCounter("unchanged"));
  }
}
