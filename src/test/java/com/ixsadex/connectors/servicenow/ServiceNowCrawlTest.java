package com.ixsadex.connectors.servicenow;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A crawl of a ServiceNow table served by a local stand-in of the instance's OAuth and Table API:
 * the first run sends every record of the table with its typed fields, the next run asks only for
 * the records changed since the first and deletes those the audit log lists as deleted.
 */
public class ServiceNowCrawlTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private final HttpServer instance = startInstance();

  @BeforeClass
  public static void crawlDbFolder() throws Exception {
    // The crawl DB folder is read once, when the connector's constants load.
    System.setProperty("apollo.connectors.data", tmp.newFolder("connectors").getPath());
  }

  private static HttpServer startInstance() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
        int status = 200;
        String body;
        if (path.equals("/oauth_token.do")) {
          body = "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\",\"token_type\":\"Bearer\"}";
        } else if (!"Bearer at-1".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          status = 401;
          body = "{\"error\":{\"message\":\"User Not Authenticated\"}}";
        } else if (path.equals("/api/now/table/sys_dictionary")) {
          body = "{\"result\":[{\"element\":\"\",\"internal_type\":\"collection\"},{\"element\":\"short_description\",\"internal_type\":\"string\"},"
              + "{\"element\":\"priority\",\"internal_type\":\"integer\"},{\"element\":\"opened_at\",\"internal_type\":\"glide_date_time\"}]}";
        } else if (path.equals("/api/now/table/sys_audit_delete")) {
          body = "{\"result\":[{\"documentkey\":\"inc2\",\"tablename\":\"incident\"}]}";
        } else if (query.contains("sys_updated_on>")) {
          body = "{\"result\":[{\"sys_id\":\"inc1\",\"short_description\":\"Mail is down again\",\"priority\":\"1\"}]}";
        } else {
          body = "{\"result\":[{\"sys_id\":\"inc1\",\"short_description\":\"Mail is down\",\"priority\":\"2\",\"opened_at\":\"2020-05-01 10:30:00\"},"
              + "{\"sys_id\":\"inc2\",\"short_description\":\"Printer jam\",\"priority\":\"4\"}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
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

  @After
  public void stop() {
    instance.stop(0);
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
    ds.setProperty(ServiceNowType.SERVICENOW_INSTANCE_URL, "http://127.0.0.1:" + instance.getAddress().getPort());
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
