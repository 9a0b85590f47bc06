package com.ixsadex.connectors.salesforce;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.lang.reflect.Proxy;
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
 * instance.
 */
public class SalesforceCrawlTest {

  @Rule
  public WireMockRule salesforce = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/salesforce")
      .extensions(new ResponseTemplateTransformer(false)));

  @Test
  public void crawlsTheRecordsOfAnSObjectPageByPage() throws Exception {
    Map<String, Object> crawled = new TreeMap<>();
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId().replaceFirst("^http://[^/]+", ""),
                doc.getFirstFieldValue("Name_s") + " " + doc.getFirstFieldValue("NumberOfEmployees_l"));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new SalesforceConnector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.salesforce", null, SalesforceConnector.class.getName(), null,
        SalesforceFetcher.class.getName(), null, null, null, null, null, null, null, null));
    ConnectorJob job = new ConnectorJob();
    job.init(connector, dataSource("Account"), pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{/001A=Acme 120, /001B=Globex 40}", crawled.toString());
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
