/*
 * Every request goes through sendRequestToFusion, which calls execute to add the extra headers,
 * the trusted user header and the session cookie, opening a session first when there is none. A
 * 401 clears the cookie and repeats the call once, and any other non-2xx answer becomes a
 * SolrException. getAvailableServer pings the endpoints in rotation and is also used to pick a
 * login server when a request has no host. The session cookie is the mutable state shared across
 * threads: it is volatile, only login sets it, and a 401 clears it.
 */
package com.ixsadex.spark.fusion;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for the Fusion API services at one or more endpoints ("host:port" or URLs, comma
 * separated). With a user it opens a session in the given realm (POST /api/session) and sends the
 * session cookie with each request, logging in again once when a request is refused with 401. For
 * a trusted-http realm no password is needed: the user id is sent in the trusted user header.
 */
public class FusionPipelineClient {

  private static final Logger log = LoggerFactory.getLogger(FusionPipelineClient.class);
  private static final ObjectMapper mapper = new ObjectMapper();

  private final List<String> endpoints;
  private final String fusionUser;
  private final String fusionPass;
  private final String fusionRealm;
  private final String trustedUserHeader;
  private final Map<String, String> extraHeaders;
  private final CloseableHttpClient httpClient;
  /**
   * Rotation counter shared by all callers; each getAvailableServer call advances it by one, so
   * with three endpoints and a counter of 4 the search starts at index 1.
   */
  private final AtomicInteger nextEndpoint = new AtomicInteger();
  /**
   * Null means no session is open; the next execute with a user logs in before sending.
   */
  private volatile String sessionCookie;

  public FusionPipelineClient(String endpoints) {
    this(endpoints, null, null, null, null, null);
  }

  public FusionPipelineClient(String endpoints, String fusionUser, String fusionPass, String fusionRealm) {
    this(endpoints, fusionUser, fusionPass, fusionRealm, null, null);
  }

  public FusionPipelineClient(String endpoints, String fusionUser, String fusionPass, String fusionRealm,
                              String trustedUserHeader, Map<String, String> extraHeaders) {
    this.endpoints = parseEndpoints(endpoints);
    this.fusionUser = fusionUser;
    this.fusionPass = fusionPass;
    // With no realm given, sessions are opened in the "native" realm.
    this.fusionRealm = fusionRealm != null ? fusionRealm : "native";
    this.trustedUserHeader = trustedUserHeader;
    // The map is copied, so later changes to the caller's map do not affect the headers sent.
    this.extraHeaders = extraHeaders != null ? new HashMap<>(extraHeaders) : Collections.<String, String>emptyMap();
    // 10 s to connect and 120 s between bytes read; the pool allows 20 connections per host and
    // 100 in all.
    RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(120000).build();
    this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).setMaxConnPerRoute(20).setMaxConnTotal(100).build();
  }

  static List<String> parseEndpoints(String endpoints) {
    if (endpoints == null || endpoints.trim().isEmpty()) {
      throw new IllegalArgumentException("No Fusion endpoints given");
    }
    List<String> list = new ArrayList<>();
    for (String e : endpoints.split(",")) {
      String endpoint = e.trim();
      if (endpoint.isEmpty()) {
        continue;
      }
      if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
        endpoint = "http://" + endpoint;
      }
      while (endpoint.endsWith("/")) {
        endpoint = endpoint.substring(0, endpoint.length() - 1);
      }
      list.add(endpoint);
    }
    return list;
  }

  public String getFusionUser() {
    return fusionUser;
  }

  public String getFusionRealm() {
    return fusionRealm;
  }

  /**
   * The base URL of an endpoint that answers, trying them in turn from the one after the last
   * used; throws IllegalStateException if none does.
   */
  public String getAvailableServer() {
    int start = nextEndpoint.getAndIncrement();
    Exception lastError = null;
    for (int i = 0; i < endpoints.size(); i++) {
      // floorMod keeps the index non-negative once the counter overflows to negative values.
      String server = endpoints.get(Math.floorMod(start + i, endpoints.size()));
      HttpGet ping = new HttpGet(server + "/api");
      try (CloseableHttpResponse resp = httpClient.execute(ping)) {
        // Consuming the entity returns the connection to the pool before the response is closed.
        EntityUtils.consumeQuietly(resp.getEntity());
        // Any status below 500, such as 401 or 404, counts as a live server.
        if (resp.getStatusLine().getStatusCode() < 500) {
          return server;
        }
        lastError = new IOException(server + " answered " + resp.getStatusLine());
      } catch (Exception e) {
        lastError = e;
      }
    }
    throw new IllegalStateException("No Fusion API service is available at " + endpoints + ": " + lastError, lastError);
  }

  /** Sends the request and returns its (buffered) response entity. */
  public HttpEntity sendRequestToFusion(HttpUriRequest request) throws Exception {
    return sendRequestToFusion(request, false);
  }

  /**
   * Sends the request; with keepOpen the entity is streamed and returned as an
   * HttpEntityAndResponse that the caller must close. A non-2xx answer throws a SolrException with
   * its status code (callers take a 404 as "not found") and the response body.
   */
  public HttpEntity sendRequestToFusion(HttpUriRequest request, boolean keepOpen) throws Exception {
    CloseableHttpResponse response = execute(request);
    int status = response.getStatusLine().getStatusCode();
    // Without a user there is no session to renew, so a 401 falls through to the error below.
    if (status == 401 && fusionUser != null) {
      EntityUtils.consumeQuietly(response.getEntity());
      response.close();
      sessionCookie = null;
      // The same request object is sent again; execute replaces its Cookie header through
      // setHeader with the new session cookie.
      response = execute(request);
      status = response.getStatusLine().getStatusCode();
    }
    if (status < 200 || status >= 300) {
      try {
        // The body is read before the finally block closes the response, so it can go into the
        // exception message.
        String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
        throw new org.apache.solr.common.SolrException(org.apache.solr.common.SolrException.ErrorCode.getErrorCode(status),
            request.getMethod() + " " + request.getURI() + " failed with " + response.getStatusLine() + ": " + body);
      } finally {
        response.close();
      }
    }
    if (keepOpen) {
      // The response stays open here; closing the returned wrapper releases it.
      return new HttpEntityAndResponse(response.getEntity(), response);
    }
    try {
      // The buffered copy holds the content in memory, so it stays readable after the response is
      // closed.
      return response.getEntity() != null ? new BufferedHttpEntity(response.getEntity()) : null;
    } finally {
      response.close();
    }
  }

  private CloseableHttpResponse execute(HttpUriRequest request) throws Exception {
    // Extra headers go first, so a trusted user header or Cookie with the same name set below
    // overrides them.
    for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
      request.setHeader(h.getKey(), h.getValue());
    }
    if (trustedUserHeader != null && fusionUser != null) {
      request.setHeader(trustedUserHeader, fusionUser);
    }
    if (fusionUser != null) {
      if (sessionCookie == null) {
        // The session is opened on the server the request targets, so the cookie matches that
        // host.
        login(serverOf(request));
      }
      request.setHeader("Cookie", sessionCookie);
    }
    return httpClient.execute(request);
  }

  private String serverOf(HttpUriRequest request) {
    java.net.URI uri = request.getURI();
    if (uri.getHost() == null) {
      return getAvailableServer();
    }
    return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
  }

  /**
   * Synchronized with the null check repeated inside, so threads that find no cookie at the same
   * time open just one session; the others return once it is set.
   */
  private synchronized void login(String server) throws IOException {
    if (sessionCookie != null) {
      return;
    }
    HttpPost post = new HttpPost(server + "/api/session?realmName=" + java.net.URLEncoder.encode(fusionRealm, "UTF-8"));
    if (trustedUserHeader != null) {
      post.setHeader(trustedUserHeader, fusionUser);
    }
    Map<String, String> creds = new HashMap<>();
    creds.put("username", fusionUser);
    // The password is left out when none is given, for example in a trusted-http realm.
    if (fusionPass != null) {
      creds.put("password", fusionPass);
    }
    post.setEntity(new StringEntity(mapper.writeValueAsString(creds), ContentType.APPLICATION_JSON));
    try (CloseableHttpResponse resp = httpClient.execute(post)) {
      int status = resp.getStatusLine().getStatusCode();
      EntityUtils.consumeQuietly(resp.getEntity());
      if (status < 200 || status >= 300) {
        throw new IOException("Login of " + fusionUser + " to " + server + " in realm " + fusionRealm + " failed with " + resp.getStatusLine());
      }
      StringBuilder cookies = new StringBuilder();
      // Each Set-Cookie value is cut at its first ';' to drop attributes, and the parts are joined
      // with "; ": "id=a; Path=/" and "x=1" give "id=a; x=1".
      for (Header h : resp.getHeaders("Set-Cookie")) {
        String cookie = h.getValue();
        int semi = cookie.indexOf(';');
        if (cookies.length() > 0) {
          cookies.append("; ");
        }
        cookies.append(semi > 0 ? cookie.substring(0, semi) : cookie);
      }
      if (cookies.length() == 0) {
        throw new IOException("Login of " + fusionUser + " to " + server + " returned no session cookie");
      }
      sessionCookie = cookies.toString();
      log.debug("Opened a Fusion session for {} at {} in realm {}", fusionUser, server, fusionRealm);
    }
  }

  /**
   * Closes the connection pool; requests sent afterwards fail.
   */
  public void shutdown() {
    try {
      httpClient.close();
    } catch (IOException e) {
      log.warn("Failed to close the HTTP client due to: {}", e.toString());
    }
  }

  /** A response entity still being streamed; closing it closes the response. */
  public static class HttpEntityAndResponse extends HttpEntityWrapper {
    private final CloseableHttpResponse response;

    public HttpEntityAndResponse(HttpEntity entity, CloseableHttpResponse response) {
      super(entity);
      this.response = response;
    }

    public CloseableHttpResponse getResponse() {
      return response;
    }

    public void close() {
      try {
        // The rest of the stream is consumed first, so the connection can go back to the pool when
        // the response closes.
        EntityUtils.consumeQuietly(wrappedEntity);
        response.close();
      } catch (IOException e) {
        log.warn("Failed to close the response due to: {}", e.toString());
      }
    }
  }
}
