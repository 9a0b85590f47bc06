package com.ixsadex.connectors.servicenow;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A crawl of a ServiceNow table served by a stand-in of the instance's OAuth and Table API
 * (WireMock with the mappings of saas/servicenow): the first run sends every record of the table
 * with its typed fields, the next run asks only for the records changed since the first and
 * deletes those the audit log lists as deleted.
 */
public class ServiceNowCrawlTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @Rule
  public WireMockRule instance = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/servicenow"));

  @BeforeClass
  public static void crawlDbFolder() throws Exception {
    // The crawl DB folder is read once, when the connector's constants load.
    System.setProperty("apollo.connectors.data", tmp.newFolder("connectors").getPath());
  }

  @Test
  public void crawlsATableThenOnlyItsChangesAndDeletions() throws Exception {
    List<String> crawled = Collections.synchronizedList(new ArrayList<>());
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.add(doc.getId() == null ? doc.getCommands().get(0).getName() + " " + doc.getCommands().get(0).getParams().get("query")
                : doc.getFirstFieldValue("sys_id_s") + " " + doc.getFirstFieldValue("priority_l") + " " + doc.getFirstFieldValue("title")
                    + (doc.hasField("opened_at_dt") ? " " + doc.getFirstFieldValue("opened_at_dt") : ""));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new ServiceNowConnector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.servicenow", null, ServiceNowConnector.class.getName(), null,
        ServiceNowFetcher.class.getName(), null, null, null, null, null, null, null, null));
    DataSource ds = new DataSource("sn-incidents", "lucid.servicenow", "servicenow");
    ds.setProperty(ServiceNowType.SERVICENOW_INSTANCE_URL, instance.baseUrl());
    ds.setProperty(ServiceNowType.SERVICENOW_USERNAME, "admin");
    ds.setProperty(ServiceNowType.SERVICENOW_PASSWORD, "secret");
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_ID, "fusion");
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_SECRET, "client-secret");
    ds.setProperty(ServiceNowType.TABLES_TO_CRAWL, Collections.singletonList("incident"));

    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();
    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("[inc1 2 Mail is down 2020-05-01T10:30:00Z, inc2 4 Printer jam]", crawled.toString());

    crawled.clear();
    job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();
    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("[inc1 1 Mail is down again, delete_query _query_:{!field f='sys_id_s' v='inc2'} OR _query_:{!prefix f='sys_id_s' v='inc2#'}]", crawled.toString());
  }
}
