/*
 * Runs a one-resource Jersey app in an embedded Jetty server and fetches it over HTTP with a
 * browser-style Accept header. The only resource, Select, produces any media type and returns a
 * JSONResponse, so the registered message body providers alone decide the bytes and the
 * Content-Type that reach the client.
 */
package com.ixsadex.apollo.rest.providers;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * A search answer from a "*&#47;*" method (as the query pipeline's select) reaches a browser, whose
 * Accept prefers text/html, as the Solr JSON labelled application/json, not as a 500.
 */
public class SearchResponseProvidersTest {

  @Path("select")
  public static class Select {
    @GET
    @Produces("*/*")
    public WriteableResponse select() throws Exception {
      return JSONResponse.create("{\"response\":{\"numFound\":0,\"docs\":[]}}");
    }
  }

  @Test
  public void browserAcceptGetsTheJsonAnswer() throws Exception {
    // Port 0 makes Jetty bind a free port, which is read back from the first connector when the
    // URL is built.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    // Jackson is registered without its exception mappers, next to the three response providers.
    context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(Select.class)
        .register(JacksonFeature.withoutExceptionMappers()).register(RawResponseMessageBodyProvider.class)
        .register(JSONResponseMessageBodyProvider.class).register(XMLResponseMessageBodyProvider.class))), "/*");
    server.setHandler(context);
    server.start();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
          + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/select").openConnection();
      // text/html and application/xml are preferred; the answer must still be the JSON body
      // labelled application/json.
      connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      assertEquals(200, connection.getResponseCode());
      assertEquals("application/json;charset=utf-8", connection.getContentType());
      assertEquals("{\"response\":{\"numFound\":0,\"docs\":[]}}", IOUtils.toString(connection.getInputStream(), "UTF-8"));
    } finally {
      // Stopped in finally so a failed assertion does not leave the port bound for later tests.
      server.stop();
    }
  }
}
