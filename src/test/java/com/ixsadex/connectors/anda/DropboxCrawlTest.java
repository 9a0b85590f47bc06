package com.ixsadex.connectors.anda;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A Dropbox datasource (the Anda crawl of an FS type, walked by FSFetcher) against a stand-in of
 * Dropbox's v1 metadata and file API (WireMock with the mappings of saas/dropbox). The SDK fixes
 * its hosts, takes no proxy and trusts only the certificates of its own trusted-certs.jks, so this
 * test runs in its own JVM (the pom's surefire execution "dropbox") whose hosts file (saas/dropbox/hosts)
 * puts Dropbox's API hosts on this machine, WireMock answers on port 443, and the test classpath's
 * com/dropbox/core/http/trusted-certs.jks holds WireMock's key and certificate for those hosts.
 */
public class DropboxCrawlTest {

  @Rule
  public WireMockRule dropbox = new WireMockRule(options().httpDisabled(true).httpsPort(443)
      .keystorePath(DropboxCrawlTest.class.getResource("/com/dropbox/core/http/trusted-certs.jks").getPath())
      .keystoreType("JKS").keystorePassword("dropbox").keyManagerPassword("dropbox")
      .usingFilesUnderClasspath("saas/dropbox"));

  @Test
  public void crawlsTheFilesOfTheFolders() throws Exception {
    Connector connector = DrupalCrawlTest.connector("lucid.dropbox");
    DataSource ds = DrupalCrawlTest.datasource("dropbox-files", "lucid.dropbox", "dropbox");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList("/"));
    ds.setProperty("f.fs.oAuthAccessToken", "dropbox-token");

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = DrupalCrawlTest.crawl(connector, ds, crawled, null);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{/Sales/plan.txt=Q4: ship more, /readme.txt=Welcome to the team}", crawled.toString());
  }
}
