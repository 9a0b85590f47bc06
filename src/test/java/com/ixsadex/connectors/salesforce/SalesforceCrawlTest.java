package com.ixsadex.connectors.salesforce;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

/**
 * A crawl of an sObject of a Salesforce org served by a local stand-in of its OAuth token and
 * REST (v32.0) endpoints: after logging in at the login URL the datasource names, the connector
 * describes the sObject, selects its fields and follows the query's next page, sending every
 * record as a document keyed by its URL on the instance.
 */
public class SalesforceCrawlTest {

  private final HttpServer salesforce = startSalesforce();

  private static HttpServer startSalesforce() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
        int status = 200;
        String body;
        if (path.equals("/services/oauth2/token")) {
          body = "{\"access_token\":\"00D-token\",\"instance_url\":\"" + base + "\",\"token_type\":\"Bearer\"}";
        } else if (!"Bearer 00D-token".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          status = 401;
          body = "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]";
        } else if (path.equals("/services/data/v32.0/sobjects/Account/describe.json")) {
          body = "{\"name\":\"Account\",\"fields\":[{\"name\":\"Id\",\"type\":\"id\",\"soapType\":\"tns:ID\"},"
              + "{\"name\":\"Name\",\"type\":\"string\",\"soapType\":\"xsd:string\"},"
              + "{\"name\":\"NumberOfEmployees\",\"type\":\"int\",\"soapType\":\"xsd:int\"}],\"childRelationships\":[]}";
        } else if (path.equals("/services/data/v32.0/query.json") && query.endsWith("q=SELECT Id,Name,NumberOfEmployees FROM Account")) {
          body = "{\"totalSize\":2,\"done\":false,\"nextRecordsUrl\":\"/services/data/v32.0/query/01g-2000\",\"records\":["
              + record("001A", "Acme", 120) + "]}";
        } else if (path.equals("/services/data/v32.0/query/01g-2000")) {
          body = "{\"totalSize\":2,\"done\":true,\"records\":[" + record("001B", "Globex", 40) + "]}";
        } else {
          status = 400;
          body = "[{\"message\":\"unexpected request\",\"errorCode\":\"MALFORMED_QUERY\"}]";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Sforce-Limit-Info", "api-usage=3/15000");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      server.start();
      return server;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String record(String id, String name, int employees) {
    return "{\"attributes\":{\"type\":\"Account\",\"url\":\"/services/data/v32.0/sobjects/Account/" + id + "\"},"
        + "\"Id\":\"" + id + "\",\"Name\":\"" + name + "\",\"NumberOfEmployees\":" + employees + "}";
  }

  @After
  public void stop() {
    salesforce.stop(0);
  }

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
    DataSource ds = new DataSource("sf-accounts", "lucid.salesforce", "salesforce");
    ds.setProperty(SalesforceFetcher.LOGIN_URL, "http://127.0.0.1:" + salesforce.getAddress().getPort());
    ds.setProperty(SalesforceType.SALESFORCE_USERNAME, "admin@example.com");
    ds.setProperty(SalesforceType.SALESFORCE_PASSWORD, "secret");
    ds.setProperty(SalesforceType.CONNECTED_APP_CLIENT_ID, "fusion");
    ds.setProperty(SalesforceType.CONNECTED_APP_CLIENT_SECRET, "app-secret");
    ds.setProperty(SalesforceType.OBJECTS_TO_CRAWL, Collections.singletonList("Account"));

    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{/001A=Acme 120, /001B=Globex 40}", crawled.toString());
  }
}
