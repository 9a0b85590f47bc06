/*
 * main turns the arguments into options, and run drives one page. It takes the first page target
 * from the browser's /json/list, opens a WebSocket to it and sends DevTools commands through call,
 * one at a time. call and Listener share the map of pending futures keyed by message id, and the
 * loaded future that the load event completes. Output lines carry ChromeWorker's markers, and the
 * exit code is 0 on success and 1 on any failure.
 */
package com.ixsadex.connectors.webdriver.chrome;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The page evaluator {@link ChromeWorker} runs ("chrome-remote-interface-js-eval-tool"): attaches
 * to the browser's page through its remote debugging port (Chrome DevTools Protocol), loads the
 * URL, waits for the load event and the minimum wait, and prints the page's DOM as rendered between
 * the page-contents markers, and a screenshot when asked. Its options are those ChromeWorker passes.
 */
public final class CriJsEvalTool {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Integer, CompletableFuture<JsonNode>> calls = new ConcurrentHashMap<>();
  private final CompletableFuture<Void> loaded = new CompletableFuture<>();
  private WebSocket socket;

  private CriJsEvalTool() {
  }

  public static void main(String[] args) {
    Map<String, String> opts = new HashMap<>();
    // Each "--name" takes the next argument as its value unless that argument also starts with
    // "--" or there is none; then the value is "true". For example --port 9222 --mobile --url u
    // gives port=9222, mobile=true, url=u.
    for (int i = 0; i < args.length; i++) {
      boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
      opts.put(args[i].replaceFirst("^--", ""), flag ? "true" : args[++i]);
    }
    try {
      new CriJsEvalTool().run(opts);
      System.exit(0);
    } catch (Exception e) {
      System.out.println(ChromeWorker.LW_FUSION_ERROR + " " + e);
      System.exit(1);
    }
  }

  private void run(Map<String, String> opts) throws Exception {
    boolean diagnostic = opts.containsKey("diagnosticMode");
    // With disableRequestCounterMaxWait the wait for the load event is a fixed 60 s; otherwise it
    // is requestCounterMaxWaitMs, or 30 s when that is absent.
    long maxWait = opts.containsKey("disableRequestCounterMaxWait") ? 60000L : Long.parseLong(opts.getOrDefault("requestCounterMaxWaitMs", "30000"));
    HttpClient http = HttpClient.newHttpClient();
    String targets = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + opts.get("port") + "/json/list")).build(),
        HttpResponse.BodyHandlers.ofString()).body();
    String pageSocket = null;
    for (JsonNode target : MAPPER.readTree(targets)) {
      if ("page".equals(target.path("type").asText()) && pageSocket == null) {
        pageSocket = target.path("webSocketDebuggerUrl").asText();
      }
    }
    if (pageSocket == null) {
      throw new IllegalStateException("The browser on port " + opts.get("port") + " has no page");
    }
    socket = http.newWebSocketBuilder().buildAsync(URI.create(pageSocket), new Listener()).get(10, TimeUnit.SECONDS);
    // The overrides are sent before Page.navigate, so the page is requested and laid out with
    // them.
    if (opts.containsKey("userAgent")) {
      call("Network.setUserAgentOverride", params().put("userAgent", opts.get("userAgent")));
    }
    if (opts.containsKey("viewportWidth") || opts.containsKey("mobile")) {
      boolean mobile = opts.containsKey("mobile");
      // Mobile takes mobileWidth and mobileHeight, otherwise viewportWidth and viewportHeight;
      // both fall back to 1280 by 800, with a scale factor of 1.
      call("Emulation.setDeviceMetricsOverride", params()
          .put("width", Integer.parseInt(opts.getOrDefault(mobile ? "mobileWidth" : "viewportWidth", "1280")))
          .put("height", Integer.parseInt(opts.getOrDefault(mobile ? "mobileHeight" : "viewportHeight", "800")))
          .put("deviceScaleFactor", Integer.parseInt(opts.getOrDefault("deviceScaleFactor", "1")))
          .put("mobile", mobile));
    }
    // Page events, including Page.loadEventFired, arrive only after Page.enable, so without it the
    // loaded future would never complete.
    call("Page.enable", params());
    call("Page.navigate", params().put("url", opts.get("url")));
    // Throws TimeoutException if the load event has not arrived within maxWait; main reports that
    // as an error and exits with 1.
    loaded.get(maxWait, TimeUnit.MILLISECONDS);
    Thread.sleep(Long.parseLong(opts.getOrDefault("requestCounterMinWaitMs", "0")));
    // returnByValue makes the reply carry the HTML string itself, which is read below as
    // result.value.
    JsonNode html = call("Runtime.evaluate", params().put("expression", "document.documentElement.outerHTML").put("returnByValue", true));
    if (diagnostic) {
      System.out.println(ChromeWorker.LW_FUSION_LOG + " Evaluated " + opts.get("url"));
    }
    System.out.println(ChromeWorker.LW_FUSION_PAGE_CONTENTS);
    System.out.println(html.path("result").path("value").asText());
    System.out.println(ChromeWorker.LW_END_FUSION_PAGE_CONTENTS);
    if (opts.containsKey("takeScreenshot")) {
      // With screenshotFullscreen the capture covers the page beyond the viewport; the base64 data
      // follows the marker on the same line with no space.
      JsonNode shot = call("Page.captureScreenshot", params().put("captureBeyondViewport", opts.containsKey("screenshotFullscreen")));
      System.out.println(ChromeWorker.LW_FUSION_SCREENSHOT + shot.path("data").asText());
    }
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
  }

  private static ObjectNode params() {
    return MAPPER.createObjectNode();
  }

  private JsonNode call(String method, ObjectNode params) throws Exception {
    int id = ids.incrementAndGet();
    CompletableFuture<JsonNode> result = new CompletableFuture<>();
    // Ids start at 1 and grow with each call. The future is registered before sending, so a fast
    // reply still finds it.
    calls.put(id, result);
    ObjectNode message = MAPPER.createObjectNode().put("id", id).put("method", method);
    message.set("params", params);
    // Waits up to 10 s for the send and 30 s for the reply; a DevTools error reply becomes an
    // IllegalStateException naming the method.
    socket.sendText(MAPPER.writeValueAsString(message), true).get(10, TimeUnit.SECONDS);
    JsonNode reply = result.get(30, TimeUnit.SECONDS);
    if (reply.has("error")) {
      throw new IllegalStateException(method + " failed: " + reply.get("error"));
    }
    return reply.path("result");
  }

  /** Gathers each message's frames; answers go to their call, the load event ends the wait. */
  private class Listener implements WebSocket.Listener {
    private final StringBuilder text = new StringBuilder();

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
      // A message may come in several frames; they are joined until last is true, then parsed as
      // one JSON object.
      text.append(data);
      if (last) {
        try {
          JsonNode message = MAPPER.readTree(text.toString());
          if (message.has("id")) {
            // Replies carry the id of their call; a reply whose id has no pending future is
            // dropped.
            CompletableFuture<JsonNode> call = calls.remove(message.get("id").asInt());
            if (call != null) {
              call.complete(message);
            }
          } else if ("Page.loadEventFired".equals(message.path("method").asText())) {
            // Completing an already completed future does nothing, so only the first load event
            // counts.
            loaded.complete(null);
          }
        } catch (Exception e) {
          // An unreadable message is printed with the error marker and otherwise ignored.
          System.out.println(ChromeWorker.LW_FUSION_ERROR + " Unreadable message: " + e);
        }
        text.setLength(0);
      }
      // Asks the WebSocket for the next message; without this request no further messages would be
      // delivered.
      ws.request(1);
      return null;
    }
  }
}
