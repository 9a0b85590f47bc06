/*
 * Serves a local Agent over HTTP: Jersey routes JerseyAgent calls to this resource, which wraps
 * each single service name in a one-element request and delegates. Launch, stop and status catch
 * any Throwable and return an error response with code 1 and no services, so those failures reach
 * the client as JSON bodies. The class also adds a root GET probe and a per-service health check
 * that answers with bare HTTP status codes. startServer must run before join, and close stops and
 * destroys the Jetty server if one exists.
 */
package com.ixsadex.apollo.agent.remoting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopRequest;
import com.ixsadex.apollo.agent.model.StopResponse;
import com.ixsadex.apollo.launcher.Exceptions;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonMappingExceptionMapper;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonParseExceptionMapper;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyAgentService implements JerseyAgent
{

  private static final Logger log = LoggerFactory.getLogger(JerseyAgentService.class);
  final Agent agent;
  Server server;

  public JerseyAgentService(Agent agent)
  {
    this.agent = agent;
  }

  @POST
  @Override
  public LaunchResponse launch(LaunchRequest request)
  {
    try {
      log.debug("Got request to launch services {}", request);
      return agent.launch(request);
    } catch (Exceptions.ServiceAlreadyRunningException e) {
      // An already running service is reported with the exception's own message and logged only at
      // debug level, unlike other failures.
      log.debug("Service already running", e);
      return new LaunchResponse(1, e.getMessage(), Collections.emptyList());
    } catch (Throwable t) {
      log.error("Unhandled error: ", t);
      return new LaunchResponse(1, "Unhandled error: " + t.getMessage(), Collections.emptyList());
    }
  }

  @DELETE
  @Override
  @Path("/{serviceName}")
  public StopResponse stop(@PathParam("serviceName") String serviceName)
  {
    try {
      log.debug("Client asked me to stop '"+ serviceName +"'");
      // The path names exactly one service, so the request always holds a single name.
      return agent.stop(new StopRequest(Collections.singletonList(serviceName)));
    } catch (Throwable t) {
      log.error("Unhandled error: ", t);
      return new StopResponse(1, "Unhandled error: " + t.getMessage(), Collections.emptyList());
    }
  }

  @GET
  @Override
  @Path("/{serviceName}")
  public StatusResponse status(@PathParam("serviceName") String serviceName)
  {
    try {
      return agent.status(new StatusRequest(Collections.singletonList(serviceName)));
    } catch (Throwable t) {
      log.error("Unhandled error: ", t);
      return new StatusResponse(1, "Unhandled error: " + t.getMessage(), Collections.emptyList());
    }
  }

  /**
   * A void resource method, so Jersey answers this root GET with 204 and no body.
   */
  @GET
  @Path("/")
  public void up()
  {
    return;
  }

  /**
   * Registers this instance rather than the class, so every request is served by this object and
   * its agent. The JSON setup uses the same ObjectMapper wiring as the client.
   */
  public void startServer(AgentLaunchConfig config, ObjectMapper objectMapper) throws Exception
  {
    URI baseUri = getBaseURI(config).build();
    ResourceConfig resourceConfig = new ResourceConfig();
    JacksonJaxbJsonProvider jacksonJsonProvider = new JacksonJaxbJsonProvider();
    // This makes Jersey only use our ObjectMapper class
    jacksonJsonProvider.setMapper(objectMapper);
    resourceConfig.registerInstances(new JsonMappingExceptionMapper());
    resourceConfig.registerInstances(new JsonParseExceptionMapper());
    resourceConfig.registerInstances(jacksonJsonProvider, MessageBodyReader.class, MessageBodyWriter.class);
    resourceConfig.registerInstances(this);
    server = JettyHttpContainerFactory.createServer(baseUri, resourceConfig);
    server.start();
  }

  /**
   * Blocks until the server stops. It needs startServer first, because server is null until then.
   */
  public void join() throws InterruptedException
  {
    server.join();
  }

  /**
   * Does nothing if no server was created. A failed stop is logged, and destroy still runs.
   */
  public void close()
  {
    if (server != null) {
      try {
        server.stop();
      } catch (Exception e) {
        log.error("Error stopping server: ", e);
      }
      server.destroy();
    }
  }

  /**
   * Used by both client and server, so both resolve the same address. A null bind address becomes
   * localhost; for example, a null address with port 8080 gives host localhost on port 8080.
   */
  public static UriBuilder getBaseURI(AgentLaunchConfig config)
  {
    String bindAddress = config.getBindAddress() == null ? "localhost" : config.getBindAddress();
    return UriBuilder.fromUri("http://" + bindAddress + "/").port(config.getPort());
  }

  /**
   * Maps the first returned service's state to HTTP: 200 when RUNNING, 503 for any other or null
   * state. Any thrown error, including one from an empty status list, becomes 500.
   */
  @GET
  @Path("/{serviceName}/healthCheck")
  public Response getStatus(@PathParam("serviceName") String serviceName)
  {
    try {
      StatusResponse statusResponse = agent.status(new StatusRequest(Collections.singletonList(serviceName)));
      final List<ServiceStatus> statusList = statusResponse.getServices();
      final ServiceStatus serviceStatus = statusList.get(0);
      final Agent.State serviceState = serviceStatus.getState();

      return Agent.State.RUNNING == serviceState ? Response.ok().build() : Response.status(503).build();
    } catch (Throwable t) {
      log.error("Unhandled error: ", t);
      return Response.serverError().build();
    }
  }
}
