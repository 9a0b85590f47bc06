package com.ixsadex.connectors.jive;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A crawl of the documents of a Jive community served by a stand-in of its core v3 REST API
 * (WireMock with the mappings of saas/jive; basic authentication): each document of the contents
 * listing reaches the pipeline keyed by its page URL, with its subject and text.
 */
public class JiveCrawlTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @Rule
  public WireMockRule jive = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/jive")
      .extensions(new ResponseTemplateTransformer(false)));

  @BeforeClass
  public static void crawlDbFolder() throws Exception {
    System.setProperty("apollo.connectors.data", tmp.newFolder("connectors").getPath());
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
    ds.setProperty("jive_instance_url", jive.baseUrl() + "/");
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
