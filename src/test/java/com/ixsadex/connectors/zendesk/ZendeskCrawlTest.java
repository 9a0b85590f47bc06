package com.ixsadex.connectors.zendesk;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.junit.WireMockRule;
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

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.Rule;
import org.junit.Test;

/**
 * A crawl of a Zendesk account served by a stand-in of its REST API (WireMock with the mappings
 * of saas/zendesk): each ticket of the incremental export and each of its comments reaches the
 * pipeline as a document, and the checkpoint keeps the export's end time for the next run.
 */
public class ZendeskCrawlTest {

  @Rule
  public WireMockRule zendesk = new WireMockRule(options().dynamicPort().usingFilesUnderClasspath("saas/zendesk"));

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

  private DataSource datasource(String token) {
    DataSource ds = new DataSource("zd-tickets", "lucid.zendesk", "zendesk");
    ds.setProperty(ZendeskDataSourceType.BASE_URL, zendesk.baseUrl() + "/api/v2");
    ds.setProperty(ZendeskDataSourceType.AUTH_KEY, "admin@example.com");
    ds.setProperty(ZendeskDataSourceType.AUTH_VAL, token);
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

    ConnectorJob job = new ConnectorJob();
    job.init(connector, datasource("secret-token"), pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{zdt_11=ticket, zdt_12=ticket, zdtc_101=comment}", crawled.toString());
    assertEquals(1600000000, job.getCheckpoint().get(ZendeskFetcher.INC_TICKET_LAST_FETCH_TIME_KEY));
  }
}
