package com.ixsadex.connectors.zendesk;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.JerseyClientBuilder;

import org.junit.After;
import org.junit.Test;

/**
 * A crawl of a Zendesk account served by a local stand-in of its REST API: each ticket of the
 * incremental export and each of its comments reaches the pipeline as a document, and the
 * checkpoint keeps the export's end time for the next run.
 */
public class ZendeskCrawlTest {

  private final HttpServer zendesk = startZendesk();

  private static HttpServer startZendesk() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/api/v2/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        String body;
        String auth = "Basic " + Base64.getEncoder().encodeToString("admin@example.com/token:secret-token".getBytes(StandardCharsets.UTF_8));
        if (path.endsWith("/users/me.json") && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          // Zendesk answers credentials it does not accept with the anonymous user.
          body = "{\"user\":{\"id\":null,\"name\":\"Anonymous user\",\"role\":\"end-user\"}}";
        } else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          body = "{\"error\":\"Couldn't authenticate you\"}";
        } else if (path.endsWith("/users/me.json")) {
          body = "{\"user\":{\"id\":7,\"name\":\"Admin\",\"role\":\"admin\"}}";
        } else if (path.endsWith("/incremental/tickets.json")) {
          String metrics = ",\"satisfaction_rating\":{\"score\":\"unoffered\"},\"metric_set\":{\"replies\":1,"
              + "\"reply_time_in_minutes\":{\"calendar\":5},\"agent_wait_time_in_minutes\":{\"calendar\":0},"
              + "\"requester_wait_time_in_minutes\":{\"calendar\":5},\"on_hold_time_in_minutes\":{\"calendar\":0}}}";
          body = "{\"end_time\":1600000000,\"tickets\":[{\"id\":11,\"subject\":\"Printer jam\",\"status\":\"open\"" + metrics
              + ",{\"id\":12,\"subject\":\"Old ticket\",\"status\":\"deleted\"" + metrics + "]}";
        } else if (path.endsWith("/tickets/11/comments.json")) {
          body = "{\"comments\":[{\"id\":101,\"body\":\"Paper stuck in tray 2\",\"author_id\":7,"
              + "\"metadata\":{\"system\":{\"client\":\"Mozilla/5.0\",\"ip\":\"10.0.0.8\"}},\"attachments\":[]}]}";
        } else {
          body = "{\"comments\":[]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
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
    zendesk.stop(0);
  }

  private final ClientComponent clients = clients();

  private static ClientComponent clients() {
    try {
      return new ClientComponent(null, null, null, null, null) {
        @Override
        protected ClientResourceFactory initializeFactory(CuratorComponent curator) {
          return null;
        }

        @Override
        public Client getJerseyClient() {
          return JerseyClientBuilder.createClient();
        }
      };
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private DataSource datasource(String password) {
    DataSource ds = new DataSource("zd-tickets", "lucid.zendesk", "zendesk");
    ds.setProperty(ZendeskDataSourceType.BASE_URL, "http://127.0.0.1:" + zendesk.getAddress().getPort() + "/api/v2");
    ds.setProperty(ZendeskDataSourceType.AUTH_KEY, "admin@example.com");
    ds.setProperty(ZendeskDataSourceType.AUTH_VAL, password);
    ds.setProperty(ZendeskDataSourceType.USE_TOKEN_AUTH, true);
    return ds;
  }

  @Test
  public void credentialsZendeskRefusesFailValidation() {
    ZendeskDataSourceType type = new ZendeskDataSourceType(clients);
    assertEquals("[]", type.validate(datasource("secret-token")).toString());
    List<ValidationError> errors = type.validate(datasource("wrong-token"));
    assertEquals(1, errors.size());
    assertEquals(ZendeskDataSourceType.AUTH_KEY + " or " + ZendeskDataSourceType.AUTH_VAL, errors.get(0).field);
  }

  @Test
  public void crawlsTicketsAndCommentsAndKeepsTheExportTime() throws Exception {
    Map<String, Object> crawled = new TreeMap<>();
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId(), doc.getFirstFieldValue("type_s"));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new ZendeskConnector();
    connector.setDelegate(new DefaultConnectorDelegate(connector,
        Guice.createInjector(binder -> binder.bind(ClientComponent.class).toInstance(clients)), null, null));
    connector.setConfig(new ConnectorConfig("lucid.zendesk", null, ZendeskConnector.class.getName(), null,
        ZendeskFetcher.class.getName(), null, null, null, null, null, null, null, null));
    DataSource ds = datasource("secret-token");

    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{zdt_11=ticket, zdt_12=ticket, zdtc_101=comment}", crawled.toString());
    assertEquals(1600000000, job.getCheckpoint().get(ZendeskFetcher.INC_TICKET_LAST_FETCH_TIME_KEY));
  }
}
