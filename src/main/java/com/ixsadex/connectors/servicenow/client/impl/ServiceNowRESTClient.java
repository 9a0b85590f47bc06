/*
 * Sends GET requests and form-encoded POSTs to a ServiceNow instance through one shared Apache
 * HttpClient, and returns the raw status code and body bytes without judging them. start must run
 * before any request, because execute refuses to send while the client is null. shutdown closes
 * and clears the client, so a later start builds a fresh one. The context is read on every call
 * rather than copied, so a context swapped in by setContext applies from the next request on.
 */
package com.ixsadex.connectors.servicenow.client.impl;

import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceNow client over Apache HttpClient. Requests carry the OAuth bearer token of the context;
 * tokens come from the instance's "oauth_token.do" endpoint.
 */
public class ServiceNowRESTClient implements ServiceNowClient {

  private static final Logger logger = LoggerFactory.getLogger(ServiceNowRESTClient.class);

  /**
   * volatile, so a context set by setContext on one thread is seen by request threads without
   * locking.
   */
  private volatile ServiceNowContext context;
  /**
   * Null until start and again after shutdown; only those two synchronized methods assign it.
   */
  private CloseableHttpClient httpClient;

  public ServiceNowRESTClient(ServiceNowContext context) {
    this.context = context;
  }

  @Override
  public void setContext(ServiceNowContext context) {
    this.context = context;
  }

  @Override
  public synchronized void start() {
    // This guard makes start idempotent: a second call keeps the existing client instead of
    // creating and leaking another.
    if (httpClient == null) {
      httpClient = HttpClients.createDefault();
    }
  }

  @Override
  public ServiceNowResponseWrapper get(String url) throws Exception {
    HttpGet get = new HttpGet(url);
    get.setHeader("Accept", "application/json");
    // With no token, no Authorization header is added and the request goes out without
    // credentials.
    if (context.accessToken != null) {
      get.setHeader("Authorization", "Bearer " + context.accessToken);
    }
    return execute(get);
  }

  @Override
  public ServiceNowResponseWrapper requestAccessToken(boolean refresh) throws Exception {
    List<NameValuePair> form = new ArrayList<>();
    form.add(new BasicNameValuePair("client_id", context.oauthApplicationClientId));
    form.add(new BasicNameValuePair("client_secret", context.oauthApplicationClientSecret));
    // Both grants send the client id and secret. refresh chooses the refresh_token grant with the
    // stored refresh token; otherwise the password grant sends the username and password.
    if (refresh) {
      form.add(new BasicNameValuePair("grant_type", "refresh_token"));
      form.add(new BasicNameValuePair("refresh_token", context.refreshToken));
    } else {
      form.add(new BasicNameValuePair("grant_type", "password"));
      form.add(new BasicNameValuePair("username", context.username));
      form.add(new BasicNameValuePair("password", context.password));
    }
    HttpPost post = new HttpPost(stripSlash(context.instanceURL) + "/oauth_token.do");
    post.setHeader("Accept", "application/json");
    post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
    return execute(post);
  }

  private ServiceNowResponseWrapper execute(HttpRequestBase request) throws IOException {
    if (httpClient == null) {
      // Calling get or requestAccessToken before start ends here, and no request is sent.
      throw new IllegalStateException("ServiceNow client is not started");
    }
    // Diagnostic mode logs only the method and URI; headers and the form body are not written.
    if (context.diagnosticMode) {
      logger.info("{} {}", request.getMethod(), request.getURI());
    }
    // try-with-resources closes the response only after the body has been read fully into memory,
    // so the wrapper does not depend on the open stream.
    try (CloseableHttpResponse response = httpClient.execute(request)) {
      ServiceNowResponseWrapper wrapper = new ServiceNowResponseWrapper();
      wrapper.httpStatus = response.getStatusLine().getStatusCode();
      // A response without an entity gives an empty array rather than null, so callers can decode
      // the body without a null check.
      wrapper.body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
      return wrapper;
    }
  }

  @Override
  public synchronized void shutdown() {
    if (httpClient != null) {
      try {
        httpClient.close();
      } catch (IOException e) {
        logger.warn("Failed to close the ServiceNow HTTP client", e);
      }
      // The client is cleared even when close failed, so start can still create a new one.
      httpClient = null;
    }
  }

  private static String stripSlash(String url) {
    // A null URL becomes "", so a missing instance URL gives the relative path "/oauth_token.do"
    // rather than a NullPointerException.
    String res = url == null ? "" : url.trim();
    while (res.endsWith("/")) {
      res = res.substring(0, res.length() - 1);
    }
    return res;
  }
}
