package com.ixsadex.connectors.servicenow;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A crawl of a ServiceNow table served by a stand-in of the instance's OAuth and Table API
 * (WireMock with the mappings of saas/servicenow): the first run sends every record of the table
 * with its typed fields to the datasource's collection (through the running program), the next run
 * asks only for the records changed since the first and deletes those the audit log lists as
 * deleted.
 */
public class ServiceNowCrawlTest {

  @Rule
  public WireMockRule instance = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/servicenow"));

  @Test
  public void crawlsATableThenOnlyItsChangesAndDeletions() throws Exception {
    ConnectorConfig connector = new ConnectorConfig("lucid.servicenow", null, ServiceNowConnector.class.getName(), null,
        ServiceNowFetcher.class.getName(), null, null, null, null, null, null,
        Collections.singletonMap("servicenow", ServiceNowType.class.getName()), null);
    DataSource ds = new DataSource("sn-incidents", "lucid.servicenow", "servicenow");
    ds.setProperty(ServiceNowType.SERVICENOW_INSTANCE_URL, instance.baseUrl());
    ds.setProperty(ServiceNowType.SERVICENOW_USERNAME, "admin");
    ds.setProperty(ServiceNowType.SERVICENOW_PASSWORD, "secret");
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_ID, "fusion");
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_SECRET, "client-secret");
    ds.setProperty(ServiceNowType.TABLES_TO_CRAWL, Collections.singletonList("incident"));

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "sys_id_s", "priority_l", "short_description_s", "opened_at_dt");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("[inc1 2 Mail is down 2020-05-01T10:30:00Z, inc2 4 Printer jam null]", crawled.values().toString());

    status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "sys_id_s", "priority_l", "short_description_s", "opened_at_dt");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("[inc1 1 Mail is down again null]", crawled.values().toString());
  }
}
