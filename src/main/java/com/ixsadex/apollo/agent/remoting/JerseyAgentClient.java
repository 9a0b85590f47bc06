/*
 * Implements Agent by calling a remote agent over HTTP through the JerseyAgent contract. Launch
 * first asks for status so it can size its wait from the services' start and init timeouts, then
 * posts asynchronously. If that wait fails, launch returns an error response that carries a fresh
 * status. Stop and status send one asynchronous request per service name and merge the results
 * through Requester under a shared five-minute budget. One Client, created lazily and bound to the
 * given ObjectMapper, is reused by every call.
 */
package com.ixsadex.apollo.agent.remoting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.agent.model.BaseRequest;
import com.ixsadex.apollo.agent.model.BaseResponse;
import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopRequest;
import com.ixsadex.apollo.agent.model.StopResponse;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonMappingExceptionMapper;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonParseExceptionMapper;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyAgentClient implements Agent
{

  private static final Logger log = LoggerFactory.getLogger(JerseyAgentClient.class);
  final AgentLaunchConfig launchConfig;
  final ObjectMapper objectMapper;
  /**
   * Created on the first getWebTarget call under the instance lock and reused afterwards; this
   * class does not close it.
   */
  private Client client;

  public JerseyAgentClient(AgentLaunchConfig launchConfig,
                           ObjectMapper objectMapper)
  {
    this.launchConfig = launchConfig;
    this.objectMapper = objectMapper;
  }

  /**
   * Waits for the launch result for 1.5 times an estimate in seconds. The estimate is the sum of
   * every service's startSecs plus the largest initTimeoutSecs, or 360 if status fails or the sum
   * is not positive. Example: startSecs 30 and 60 with init timeouts 20 and 45 give 90 + 45 = 135,
   * so the wait is Math.round(202.5) = 203 seconds.
   */
  @Override
  public LaunchResponse launch(LaunchRequest request)
  {
    // default to 6 minutes
    Integer startSecs = 6 * 60;
    try {
      // Failures here cost only the estimate: the catch logs them and keeps the default. This
      // includes the IllegalArgumentException that makeRequests throws for a null or empty name
      // list.
      StatusResponse statusResponse = status(new StatusRequest(request.getServiceNames()));
      if (statusResponse.getServices() != null &&
          !statusResponse.getServices().isEmpty()
          ) {
        // A null config, startSecs or initTimeoutSecs fails on unboxing inside the stream, lands
        // in the catch below, and leaves the 360-second default.
        Integer totalStartSecs = statusResponse.getServices().stream()
            .map(s -> s.getConfig().getStartSecs())
            .reduce(0, Integer::sum);

        Integer maxTimeoutSecs = statusResponse.getServices().stream()
            .map(s -> s.getConfig().getInitTimeoutSecs())
            .reduce(0, Integer::max);

        Integer aggStartSecs = totalStartSecs + maxTimeoutSecs;
        if (aggStartSecs > 0) {
          startSecs = aggStartSecs;
        }
      }
    } catch (Exception e) {
      log.warn("error while getting status of " + request.getServiceNames()
          + " before launching. This is non-terminal: "
          + e.getMessage());
      log.debug("Error was: ", e);
    }
    // Submitted asynchronously so that the get below can bound the wait with the computed timeout.
    Future<LaunchResponse> response = getWebTarget().request()
        .buildPost(Entity.entity(request, MediaType.APPLICATION_JSON_TYPE))
        .submit(LaunchResponse.class);
    log.debug("Submitted request {}, awaiting response for a max {} seconds", request, startSecs);
    int errorCode;
    String errorMessage;
    try {
      return response.get(Math.round(startSecs * 1.5), TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // These codes are the same 123, 124 and 125 that Requester uses for the same three failures.
      errorCode = 123;
      errorMessage = "Interrupted while waiting for a response from the agent.";
    } catch (ExecutionException e) {
      errorCode = 124;
      errorMessage = "Error while waiting for a response from the agent: " + e.getMessage();
    } catch (TimeoutException e) {
      errorCode = 125;
      errorMessage = "Timed out while waiting for a response from the agent process.";
    }
    // After a failed wait the agent is asked again so the caller still sees each service's state.
    // This call is outside any catch, so its exceptions propagate.
    StatusResponse statusResponse = status(new StatusRequest(request.getServiceNames()));
    return new LaunchResponse(errorCode, errorMessage, statusResponse.getServices());
  }

  /**
   * The first call builds a Client bound to the shared ObjectMapper, so JSON on the wire matches
   * the server's mapping; later calls reuse it.
   */
  private synchronized WebTarget getWebTarget()
  {
    // The base URI is rebuilt on every call from launchConfig and extended by the interface's
    // @Path, so targets sit under /services.
    final UriBuilder baseURI = JerseyAgentService.getBaseURI(launchConfig).path(JerseyAgent.class);
    if (client == null) {
      client = ClientBuilder.newClient();
      JacksonJaxbJsonProvider jacksonJsonProvider = new JacksonJaxbJsonProvider();
      // This makes Jersey only use our ObjectMapper class
      jacksonJsonProvider.setMapper(objectMapper);
      // The provider is registered for both reader and writer roles, so request and response
      // bodies both go through the shared ObjectMapper.
      client.register(JsonParseExceptionMapper.class);
      client.register(JsonMappingExceptionMapper.class);
      client.register(jacksonJsonProvider,
                      MessageBodyReader.class,
                      MessageBodyWriter.class);
    }
    final WebTarget target = client.target(baseURI);
    return target;
  }

  /**
   * Sends one DELETE per service name. If any reply or wait produced an error, the result becomes
   * an error response holding the last non-null code and the last non-null message seen, which may
   * come from different services.
   */
  @Override
  public StopResponse stop(StopRequest request)
  {
    List<Future<StopResponse>> f = makeRequests(request, StopResponse.class, "DELETE");
    Requester requester = new Requester(f).invoke();
    Integer errorCode = requester.getErrorCode();
    String errorMessage = requester.getErrorMessage();
    List<ServiceStatus> list = requester.getList();
    if (errorCode != null) {
      return new StopResponse(errorCode, errorMessage, list);
    } else {
      return new StopResponse(list);
    }
  }

  /**
   * Every request is submitted before any result is awaited, so they run concurrently. Each target
   * is the base path plus one service name, for example /services/web. A null or empty name list
   * is rejected before anything is sent.
   */
  private <T> List<Future<T>> makeRequests(BaseRequest request, Class<T> responseClass, String method)
  {
    List<Future<T>> responses = new ArrayList<>();
    List<String> serviceNames = request.getServiceNames();
    if (serviceNames == null || serviceNames.isEmpty()) {
      throw new IllegalArgumentException("We require at least one service to make a request for");
    }
    for (String serviceName : serviceNames) {
      final WebTarget t = getWebTarget().path(serviceName);
      responses.add(t.request().build(method).submit(responseClass));
    }
    log.debug("Submitted request, awaiting response");
    return responses;
  }

  /**
   * Same fan-out and merge as stop, using one GET per service name.
   */
  @Override
  public StatusResponse status(StatusRequest request)
  {
    List<Future<StatusResponse>> f = makeRequests(request, StatusResponse.class, "GET");
    Requester requester = new Requester(f).invoke();
    Integer errorCode = requester.getErrorCode();
    String errorMessage = requester.getErrorMessage();
    List<ServiceStatus> list = requester.getList();
    if (errorCode != null) {
      return new StatusResponse(errorCode, errorMessage, list);
    } else {
      return new StatusResponse(list);
    }
  }

  public AgentLaunchConfig getConfig()
  {
    return launchConfig;
  }

  /**
   * Awaits the futures in list order, gathering all returned ServiceStatus entries and the error
   * state. invoke must run before the getters, which return null until it does.
   */
  private class Requester
  {

    private List<ServiceStatus> list;
    /**
     * Holds futures of BaseResponse subtypes. It is typed loosely so stop and status can share the
     * class, and invoke casts each element back.
     */
    private List<?> f;
    private Integer errorCode;
    private String errorMessage;

    public Requester(List<?> f)
    {
      this.f = f;
    }

    public List<ServiceStatus> getList()
    {
      return list;
    }

    public Integer getErrorCode()
    {
      return errorCode;
    }

    public String getErrorMessage()
    {
      return errorMessage;
    }

    /**
     * One five-minute budget covers all futures together, not each one, so a slow first reply
     * shortens how long later ones may wait. A failed future adds no statuses, but the loop
     * continues to the next one.
     */
    public Requester invoke()
    {
      long timeout, start;
      // default to 5 mins
      timeout = TimeUnit.MINUTES.toMillis(5);
      start = System.currentTimeMillis();
      list = new ArrayList<>(f.size());
      errorCode = null;
      errorMessage = null;
      for (Object o : f) {
        Future<? extends BaseResponse> responseFuture = (Future<? extends BaseResponse>) o;
        try {
          BaseResponse resp = responseFuture.get(getRemainingTimeout(timeout, start), TimeUnit.MILLISECONDS);
          list.addAll(resp.getServices());
          if (resp.getErrorCode() != null) {
            errorCode = resp.getErrorCode();
          }
          if (resp.getErrorMessage() != null) {
            errorMessage = resp.getErrorMessage();
          }
        } catch (InterruptedException e) {
          errorCode = 123;
          errorMessage = "Interrupted while waiting for a response from the agent.";
        } catch (ExecutionException e) {
          errorCode = 124;
          errorMessage = "Error while waiting for a response from the agent: " + e.getMessage();
        } catch (TimeoutException e) {
          errorCode = 125;
          errorMessage = "Timed out while waiting for a response from the agent process.";
        }
      }
      return this;
    }

    /**
     * Once the budget is spent this returns 1 ms instead of zero or a negative value, so later
     * futures get only a near-immediate check. Example: with a 300000 ms budget, 299500 ms elapsed
     * gives 500, and 301000 ms elapsed gives 1.
     */
    private long getRemainingTimeout(long timeout, long start) {
      long now = System.currentTimeMillis();
      long remaining = timeout - (now - start);
      if (remaining <= 0) {
        remaining = 1;
      }
      return remaining;
    }
  }
}
