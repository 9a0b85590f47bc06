package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.service.ApiGuiceContextListener;

import java.net.ServerSocket;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The API webapp, served as its web.xml has it on a port of the test's own (with a SolrCloud
 * and ZooKeeper of its own), exports a collection made with its default index and query pipelines,
 * as JSON and as a zip; once they are deleted, the zip (sent once for its substitutions, then named
 * by its token) validates and importing it makes them again. The import reaches the collection and
 * pipeline resources through the program's FusionClient, over the service registry.
 */
public class ObjectExportImportIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void exportsAndImportsACollectionWithItsPipelines() throws Exception {
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("curator.zk.connect", solr.getZkServer().getZkHost());
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", solr.getZkServer().getZkAddress());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    System.setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
    System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
    Server jetty = new Server(port);
    ServletContextHandler api = new ServletContextHandler(jetty, "/api");
    api.addEventListener(new ApiGuiceContextListener());
    api.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    Client client = ClientBuilder.newBuilder().register(MultiPartFeature.class).build();
    try {
      jetty.start();
      WebTarget v1 = client.target("http://127.0.0.1:" + port + "/api/v1");
      assertOk(v1.path("collections").request().post(Entity.json("{\"id\":\"ra05\"}")));
      // the API is ready for an import once its blob store (a system collection made at start) answers
      for (String ready : new String[] {"query-pipelines/ra05", "blobs"}) {
        Response found = null;
        for (int i = 0; i < 600 && (found == null || found.getStatus() != 200); i++) {
          Thread.sleep(100);
          found = v1.path(ready).request().get();
        }
        assertOk(found);
      }

      WebTarget export = v1.path("objects/export").queryParam("collection.ids", "ra05")
          .queryParam("index-pipeline.ids", "ra05").queryParam("query-pipeline.ids", "ra05");
      String json = assertOk(export.request(MediaType.APPLICATION_JSON).get());
      assertTrue(json, json.contains("\"indexPipelines\":[{\"id\":\"ra05\""));
      Response zip = export.request("application/zip").get();
      assertEquals(200, zip.getStatus());
      byte[] archive = zip.readEntity(byte[].class);
      assertOk(v1.path("collections/ra05").queryParam("pipelines", true).request().delete());
      assertEquals(404, v1.path("index-pipelines/ra05").request().get().getStatus());

      // the archive is sent once; its token then names it for validation and import
      String substitutions = assertOk(v1.path("objects/substitutions").request(MediaType.APPLICATION_JSON)
          .post(Entity.entity(archive, "application/zip")));
      String token = new com.fasterxml.jackson.databind.ObjectMapper().readTree(substitutions).get("zipFileToken").asText();
      FormDataMultiPart check = new FormDataMultiPart().field("importToken", token);
      String validation = assertOk(v1.path("objects/validate").request(MediaType.APPLICATION_JSON).post(Entity.entity(check, check.getMediaType())));
      assertTrue(validation, validation.contains("Validation completed with no errors"));
      FormDataMultiPart form = new FormDataMultiPart().field("importToken", token);
      String result = assertOk(v1.path("objects/import").queryParam("importPolicy", "abort").request(MediaType.APPLICATION_JSON)
          .post(Entity.entity(form, form.getMediaType())));
      assertTrue(result, !result.contains("Errors\":[\""));
      assertOk(v1.path("collections/ra05").request().get());
      assertOk(v1.path("index-pipelines/ra05").request().get());
      assertOk(v1.path("query-pipelines/ra05").request().get());
    } finally {
      client.close();
      jetty.stop();
      solr.shutdown();
      for (String name : new String[] {"curator.zk.connect", "com.ixsadex.apollo.solr.zk.connect", "var.dir",
          "com.ixsadex.apollo.app.hostname", "com.ixsadex.apollo.app.port"}) {
        System.clearProperty(name);
      }
    }
  }

  private static String assertOk(Response response) {
    String body = response.readEntity(String.class);
    assertEquals(body, 2, response.getStatus() / 100);
    return body;
  }
}
