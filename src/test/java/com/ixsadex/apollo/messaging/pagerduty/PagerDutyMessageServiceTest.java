/*
 * Runs the pagerduty message service against a local HTTP endpoint at /create_event.json. The
 * handler parses each posted body as JSON into events, then replies with the current status and
 * answer fields. A test may change those fields before sending to make the endpoint refuse. A
 * message carries its fields as parameters with an _s suffix, and the first test checks that they
 * arrive under the event's own key names.
 */
package com.ixsadex.apollo.messaging.pagerduty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A "pagerduty" message service, built from its stored configuration, posts an incident event to
 * the events API (a small HTTP endpoint run by the test) and reads PagerDuty's answer.
 */
public class PagerDutyMessageServiceTest {

  private HttpServer api;
  private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the test thread writes these fields and the server's handler thread reads
   * them.
   */
  private volatile int status = 200;
  private volatile String answer = "{\"status\":\"success\",\"message\":\"Event processed\",\"incident_key\":\"crawl-42\"}";

  @Before
  public void startApi() throws Exception {
    api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    api.createContext("/create_event.json", exchange -> {
      // The request is recorded before the reply goes out, so a refused call still shows up in
      // events.
      events.add(new ObjectMapper().readValue(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class));
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      // The content length is the byte length of the UTF-8 answer, known before the body is
      // written.
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    api.start();
  }

  @After
  public void stopApi() {
    api.stop(0);
  }

  private MessageService service() throws Exception {
    // apiURL points the service at the endpoint's ephemeral port.
    PagerDutyConfiguration config = new ObjectMapper().readValue("{\"type\":\"pagerduty-config\",\"serviceKey\":\"svc-key-1\","
        + "\"apiURL\":\"http://127.0.0.1:" + api.getAddress().getPort() + "/create_event.json\"}", PagerDutyConfiguration.class);
    return new PagerDutyMessageServiceBuilder().build(config);
  }

  private static Message incident(String eventType) {
    Map<String, Object> params = new HashMap<>();
    params.put("eventType_s", eventType);
    params.put("incidentKey_s", "crawl-42");
    params.put("incidentDescription_s", "Crawl of web-1 failed");
    params.put("client_s", "Fusion");
    return new Message("pd-1", "pagerduty", params);
  }

  @Test
  public void triggerEventReachesPagerDuty() throws Exception {
    MessageResponse response = service().send(incident("trigger"));

    assertEquals(response.getErrorMessage(), 0, response.getErrorCode());
    assertEquals(1, events.size());
    Map<String, Object> event = events.get(0);
    assertEquals("svc-key-1", event.get("service_key"));
    assertEquals("trigger", event.get("event_type"));
    assertEquals("crawl-42", event.get("incident_key"));
    assertEquals("Crawl of web-1 failed", event.get("description"));
    assertEquals("Fusion", event.get("client"));
  }

  @Test
  public void unsupportedEventTypeIsNotSent() throws Exception {
    MessageResponse response = service().send(incident("escalate"));

    // escalate is expected to be rejected with error code 7 before any request is made, so the
    // endpoint records nothing.
    assertEquals(7, response.getErrorCode());
    assertTrue(events.isEmpty());
  }

  @Test
  public void throttledCallIsRetryable() throws Exception {
    // A 403 reply with an empty JSON object is expected to map to error code 2 and be marked
    // retryable.
    status = 403;
    answer = "{}";

    MessageResponse response = service().send(incident("resolve"));

    assertEquals(2, response.getErrorCode());
    assertTrue(response.isErrorRetryable());
    // The event was still posted, so the failure comes from the reply and not from building the
    // request.
    assertEquals("resolve", events.get(0).get("event_type"));
  }
}
