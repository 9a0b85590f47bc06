/*
 * The first test runs two crawls of one datasource through ConnectorsClassicWebappIT.crawl, and
 * the classpath mappings answer them differently. The second test calls
 * ServiceNowConnector.buildSecurityFilter directly, without the running program. Its extra stubs
 * give one user different roles depending on the OAuth client id that requested the token. The
 * dataSource helper builds datasources that differ only in id and client id.
 */
package com.ixsadex.connectors.servicenow;

import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.okJson;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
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

  /**
   * The dynamic port avoids clashes, and baseUrl carries it into each datasource so the connector
   * reaches this server.
   */
  @Rule
  public WireMockRule instance = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/servicenow"));

  @Test
  public void crawlsATableThenOnlyItsChangesAndDeletions() throws Exception {
    // crawl installs this as a plugin only the first time this run sees the name lucid.servicenow.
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

    // Because TreeMap sorts by document id, crawled.values() has a fixed order that the asserts
    // rely on.
    Map<String, Object> crawled = new TreeMap<>();
    // Each document's values are joined with spaces in this field order. A missing field shows as
    // "null", as opened_at_dt does for inc2.
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "sys_id_s", "priority_l", "short_description_s", "opened_at_dt");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("[inc1 2 Mail is down 2020-05-01T10:30:00Z, inc2 4 Printer jam null]", crawled.values().toString());

    // The id now ends with the run suffix, so no collection, plugin or datasource is created
    // again. A new job starts on the same collection, and crawled is cleared and refilled.
    status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "sys_id_s", "priority_l", "short_description_s", "opened_at_dt");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    // inc1 comes back with its changed values, and inc2 is gone.
    assertEquals("[inc1 1 Mail is down again null]", crawled.values().toString());
  }

  /**
   * WireMock prefers the lowest priority number, so these stubs win over the classpath mappings
   * where they match.
   */
  @Test
  public void buildsAUsersSecurityFilterForEachDatasource() throws Exception {
    // The same user is an admin on the instance seen with the "fusion" app, and has only the itil
    // role when seen with the "desk" app.
    instance.stubFor(post(urlPathEqualTo("/oauth_token.do")).atPriority(1).withRequestBody(containing("client_id=desk"))
        .willReturn(okJson("{\"access_token\": \"at-2\", \"refresh_token\": \"rt-2\", \"token_type\": \"Bearer\", \"expires_in\": 1800}")));
    // This stub matches only the admin check made with token at-1. The expected "acl_ss:*" relies
    // on the file mappings issuing at-1 to the fusion client.
    instance.stubFor(get(urlPathEqualTo("/api/now/table/sys_user_has_role")).atPriority(1)
        .withQueryParam("sysparm_query", equalTo("user.email=ann@example.com^role.name=admin"))
        .withHeader("Authorization", equalTo("Bearer at-1"))
        .willReturn(okJson("{\"result\": [{\"role.sys_id\": \"admin\"}]}")));
    // Token at-2 comes from the desk stub above. For that token, the query for all the user's
    // roles returns itil.
    instance.stubFor(get(urlPathEqualTo("/api/now/table/sys_user_has_role")).atPriority(1)
        .withQueryParam("sysparm_query", equalTo("user.email=ann@example.com"))
        .withHeader("Authorization", equalTo("Bearer at-2"))
        .willReturn(okJson("{\"result\": [{\"role.sys_id\": \"itil\"}]}")));
    // This is the fallback for any other role query, including the admin check made with at-2,
    // which gets an empty result.
    instance.stubFor(get(urlPathEqualTo("/api/now/table/sys_user_has_role")).atPriority(2)
        .willReturn(okJson("{\"result\": []}")));
    // Group memberships come back empty, so each filter comes only from roles.
    instance.stubFor(get(urlPathEqualTo("/api/now/table/sys_user_grmember")).atPriority(2)
        .willReturn(okJson("{\"result\": []}")));

    ServiceNowConnector connector = new ServiceNowConnector();
    // The admin role yields the wildcard value, while the itil-only user gets just that role.
    assertEquals("acl_ss:*", connector.buildSecurityFilter(dataSource("sn-admin", "fusion"), "ann@example.com").getFilter());
    assertEquals("acl_ss:itil", connector.buildSecurityFilter(dataSource("sn-desk", "desk"), "ann@example.com").getFilter());
  }

  /**
   * Sets no tables to crawl because the security filter needs only the connection and OAuth
   * settings.
   */
  private DataSource dataSource(String id, String clientId) {
    DataSource ds = new DataSource(id, "lucid.servicenow", "servicenow");
    ds.setProperty(ServiceNowType.SERVICENOW_INSTANCE_URL, instance.baseUrl());
    ds.setProperty(ServiceNowType.SERVICENOW_USERNAME, "admin");
    ds.setProperty(ServiceNowType.SERVICENOW_PASSWORD, "secret");
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_ID, clientId);
    ds.setProperty(ServiceNowType.OAUTH_APPLICATION_CLIENT_SECRET, "client-secret");
    return ds;
  }
}
