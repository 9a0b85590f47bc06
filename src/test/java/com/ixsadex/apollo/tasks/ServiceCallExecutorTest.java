/*
 * Builds a ServiceCallExecutor whose CallFactory knows one CallBuilder, for the http scheme, which
 * makes HttpCall instances on a Jersey client. It runs rest-call tasks parsed from JSON against a
 * local HttpServer that records each request's method and URI. The server answers 500 for /broken
 * and 204 for any other path, giving one success path and one failure path.
 */
package com.ixsadex.apollo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Task;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.ws.rs.client.Client;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A "rest-call" task, read from its JSON as /tasks stores it, runs its call against a local HTTP server.
 */
public class ServiceCallExecutorTest {

  private HttpServer server;
  private Client client;
  /**
   * Copy-on-write because the server thread appends while the test thread reads.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();
  private ServiceCallExecutor executor;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      int status = exchange.getRequestURI().getPath().equals("/broken") ? 500 : 204;
      // -1 sends no body, which suits both the 204 and the 500 answer.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    client = new JerseyClientBuilder().build();
    CallBuilder http = new CallBuilder() {
      @Override
      public HttpCall build(CallParams callParams) {
        return new HttpCall(client, callParams);
      }

      @Override
      public String[] getSchemes() {
        return new String[] {"http"};
      }
    };
    executor = new ServiceCallExecutor(new CallFactory(Collections.singleton(http)));
  }

  @After
  public void stop() {
    client.close();
    server.stop(0);
  }

  /**
   * The JSON is parsed as the base Task type, so the type value rest-call has to map to
   * ServiceCallTask or the cast fails.
   */
  private Task.ServiceCallTask task(String path) throws Exception {
    String json = "{\"type\":\"rest-call\",\"id\":\"refresh\",\"callParams\":{\"uri\":\"http://127.0.0.1:"
        + server.getAddress().getPort() + path + "\",\"method\":\"POST\",\"queryParams\":{\"collection\":\"docs\"}}}";
    return (Task.ServiceCallTask) new ObjectMapper().readValue(json, Task.class);
  }

  @Test
  public void taskRunCallsTheService() throws Exception {
    Task.ServiceCallTask task = task("/refresh");
    assertTrue(executor.isAuthorized(task));

    executor.getRunnable(task).run();

    // The POST method and the collection query parameter both come from callParams, and the line
    // shows them exactly as the server received them.
    assertEquals(Collections.singletonList("POST /refresh?collection=docs"), received);
  }

  @Test
  public void failedCallFailsTheRun() throws Exception {
    try {
      executor.getRunnable(task("/broken")).run();
      fail("a 500 answer must fail the task run");
    } catch (RuntimeException expected) {
      // Exactly one request reached the server, so the failure came from the 500 answer and no
      // second request was sent.
      assertEquals(1, received.size());
    }
  }
}
