package com.ixsadex.connectors.salesforce;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A crawl of an sObject of a Salesforce org served by a stand-in of its OAuth token and REST
 * (v32.0) endpoints (WireMock with the mappings of saas/salesforce): after logging in at the
 * login URL the datasource names, the connector describes the sObject, selects its fields and
 * follows the query's next page, sending every record as a document keyed by its URL on the
 * instance to the datasource's collection (through the running program).
 */
public class SalesforceCrawlTest {

  @Rule
  public WireMockRule salesforce = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/salesforce")
      .extensions(new ResponseTemplateTransformer(false)));

  @Test
  public void crawlsTheRecordsOfAnSObjectPageByPage() throws Exception {
    ConnectorConfig connector = new ConnectorConfig("lucid.salesforce", null, SalesforceConnector.class.getName(), null,
        SalesforceFetcher.class.getName(), null, Collections.singletonList(SalesforceConnectorListener.class.getName()), null, null, null, null,
        Collections.singletonMap("salesforce", SalesforceType.class.getName()), null);
    Map<String, Object> crawled = new TreeMap<>();
    DataSource ds = dataSource("Account");
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "Name_s", "NumberOfEmployees_l");

    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{" + salesforce.baseUrl() + "/001A=Acme 120, " + salesforce.baseUrl() + "/001B=Globex 40}", crawled.toString());

    // Removing the datasource (its connector's listener) deletes its records from the collection, not those of another
    // datasource there (the same org by another host name, so other ids).
    String other = "http://127.0.0.1:" + salesforce.port();
    DataSource second = new DataSource(ds);
    second.setId("sf-other");
    second.setProperty(SalesforceFetcher.LOGIN_URL, other);
    ConnectorsClassicWebappIT.crawl(connector, second, crawled, "_lw_data_source_s");
    ConnectorsClassicWebappIT.remove(ds, crawled, "_lw_data_source_s");
    assertEquals("{" + other + "/001A=" + second.getId() + ", " + other + "/001B=" + second.getId() + "}", crawled.toString());
  }

  /** The type's validation logs in at the datasource's login URL too and names the objects the org does not have. */
  @Test
  public void validationRefusesAnObjectTheOrgDoesNotHave() {
    List<ValidationError> errors = new SalesforceType().validate(dataSource("Account", "Invoice__c"));

    assertEquals(Collections.singletonList(new ValidationError("Object", "Invoice__c", "Invalid object")), errors);
  }

  private DataSource dataSource(String... objects) {
    DataSource ds = new DataSource("sf-accounts", "lucid.salesforce", "salesforce");
    ds.setProperty(SalesforceFetcher.LOGIN_URL, salesforce.baseUrl());
    ds.setProperty(SalesforceType.SALESFORCE_USERNAME, "admin@example.com");
    ds.setProperty(SalesforceType.SALESFORCE_PASSWORD, "secret");
    ds.setProperty(SalesforceType.CONNECTED_APP_CLIENT_ID, "fusion");
    ds.setProperty(SalesforceType.CONNECTED_APP_CLIENT_SECRET, "app-secret");
    ds.setProperty(SalesforceType.OBJECTS_TO_CRAWL, Arrays.asList(objects));
    return ds;
  }
}
