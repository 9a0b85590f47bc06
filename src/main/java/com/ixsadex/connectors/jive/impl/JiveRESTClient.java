/*
 * Sends GET and form POST requests to a Jive server through one pooled Apache HttpClient and
 * returns the status with the fully read body. The constructor builds that client from JiveContext
 * settings. Every request then goes through get or post into performRequest, which may first wait
 * on a shared DelayQueue, then executes the request, buffers the body and releases the connection.
 * A GET carries either a Bearer token stored earlier by setAccessToken or a preemptive Basic
 * header from the context credentials. A POST always uses Basic with the caller's client id and
 * secret. shutdown closes the shared client and its pool.
 */
package com.ixsadex.connectors.jive.impl;

import com.ixsadex.connectors.jive.JiveClient;
import com.ixsadex.connectors.jive.util.JiveDelayedImpl;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.DelayQueue;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveRESTClient implements JiveClient {

  private Logger logger = LoggerFactory.getLogger(JiveRESTClient.class);
  private CloseableHttpClient httpclient;
  private boolean diagnosticMode;
  /**
   * Bearer token for OAuth GETs; it stays null until setAccessToken is called.
   */
  private String accessToken;
  private int requestThreadCount;
  private int timeout;
  private JiveContext context;
  /**
   * Shared by every request on this client, so when requestDelay is positive, concurrent requests
   * wait on one queue.
   */
  private DelayQueue<JiveDelayedImpl> delayedQueue;


  public JiveRESTClient(JiveContext context) {
    this.context = context;
    this.diagnosticMode = context.diagnosticMode;
    this.requestThreadCount = context.requestThreadCount;
    this.timeout = context.requestTimeout;


    logger.info("JiveRESTClient created");

    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
      RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", SSLConnectionSocketFactory.getSocketFactory())
        .build());

    // Each route may hold requestThreadCount plus 2 open connections, e.g. 4 request threads allow
    // 6; a request beyond that waits for a lease up to the timeout.
    connectionManager.setDefaultMaxPerRoute(requestThreadCount + 2);
    // A negative value turns off the check HttpClient would otherwise run before reusing a pooled
    // connection that has been idle.
    connectionManager.setValidateAfterInactivity(-1);


    // One timeout value bounds connecting, waiting for socket data and waiting to lease a pooled
    // connection; HttpClient reads it in milliseconds, and 0 means no limit.
    RequestConfig defaultRequestConfig = RequestConfig.custom()
      .setCookieSpec(CookieSpecs.DEFAULT)
      .setExpectContinueEnabled(true)
      .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
      .setSocketTimeout(timeout)
      .setConnectTimeout(timeout)
      .setConnectionRequestTimeout(timeout)
      .build();


    HttpClientBuilder builder = HttpClients.custom()
      .setConnectionManager(connectionManager)
      .setUserAgent("Ixsadex-jive")
      .setDefaultCookieStore(new BasicCookieStore())
      .setDefaultRequestConfig(defaultRequestConfig);

    // With no proxy in the context, the client connects directly.
    if (context.proxy != null) {
      logger.info("Adding proxy to JiveRESTClient: [{}]", context.proxy.toString());
      builder.setProxy(context.proxy);
    }

    httpclient = builder.build();


    delayedQueue = new DelayQueue<>();
  }

  @Override
  public void shutdown() {
    // A close failure is logged rather than thrown, so shutdown never throws IOException.
    if (httpclient != null) {
      try {
        httpclient.close();
      } catch (IOException e) {
        logger.info("Error closing httpClient", e);
      }
    }
  }

  @Override
  public JiveResponseWrapper get(String queryURL) throws Exception {
    String query = queryURL.toString();
    logger.info("Querying: {} ", query);

    HttpGet httpGet = new HttpGet(query);

    // useOAuth picks the Bearer token; otherwise the context username and password are used.
    if (this.context.useOAuth) {
      addAccessTokenHeader(httpGet);
    } else {
      logger.info("Adding credentials to the request");

      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

      UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(context.username, context.password);
      credentialsProvider.setCredentials(AuthScope.ANY, credentials);

     // BasicScheme.authenticate builds the Authorization header directly, so credentials go out
     // with the first request instead of after a 401 challenge.
     httpGet.addHeader(new BasicScheme().authenticate(credentialsProvider.getCredentials(AuthScope.ANY), httpGet, new BasicHttpContext()));
    }

    return performRequest(httpGet, null);
  }

  @Override
  public JiveResponseWrapper post(String queryURL, String clientId, String clientSecret, UrlEncodedFormEntity requestEntity) throws Exception {
    logger.info("Querying: {}", queryURL.toString());
    HttpPost httpPost = new HttpPost(queryURL);

    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(clientId, clientSecret);
    credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    // Same preemptive Basic header as get, but built from the client id and secret passed in, not
    // from the context credentials.
    httpPost.addHeader(new BasicScheme().authenticate(credentialsProvider.getCredentials(AuthScope.ANY), httpPost, new BasicHttpContext()));

    return performRequest(httpPost, requestEntity);
  }

  private JiveResponseWrapper performRequest(HttpRequestBase httpRequest, HttpEntity httpEntity) throws Exception {

    // The entity is attached only to a POST; for a GET, any entity passed in is ignored.
    if (httpEntity != null) {
      if (httpRequest instanceof HttpPost) {
        ((HttpPost) httpRequest).setEntity(httpEntity);
      }
    }

    CloseableHttpResponse closeableHttpResponse = null;
    HttpEntity httpResponseEntity = null;
    InputStream responseInputStream = null;

    try {

      // Each request enqueues its own delay element and then takes one. take blocks until some
      // element's delay has expired, and because the queue is shared, the element taken may be one
      // that another thread put.
      if(this.context.requestDelay > 0) {
        delayedQueue.put(new JiveDelayedImpl(this.context.requestDelay));
        logger.info("Waiting to execute the request: {}", httpRequest.getURI());
        delayedQueue.take();
        logger.info("Executing request, {}", httpRequest.getURI());
      }

      closeableHttpResponse = httpclient.execute(httpRequest);

      //get the status code
      int httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();
      logger.info("response status: {}", httpStatus);

      httpResponseEntity = closeableHttpResponse.getEntity();

      if (diagnosticMode) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Header currentHeader : closeableHttpResponse.getAllHeaders()) {
          stringBuilder.append("Header :").append(currentHeader.getName()).append(" - ").append(currentHeader.getValue()).append("\n");
        }
        logger.info("\nRequest headers:\n{}", stringBuilder.toString());
      }

      // bytes stays null when the response has no entity, so callers get a null body.
      byte[] bytes = null;
      if (httpResponseEntity != null) {
        responseInputStream = httpResponseEntity.getContent();
        bytes = IOUtils.toByteArray(responseInputStream);
      }

      // Non-2xx responses are only logged; they are still returned with their status, so callers
      // must check httpStatus.
      if (httpStatus < 200 || httpStatus >= 300) {
        logger.info("Request error:\n{}", bytes == null ? "" : new String(bytes, "UTF-8"));
      }

      JiveResponseWrapper response = new JiveResponseWrapper();
      response.body = bytes;
      response.httpStatus = closeableHttpResponse.getStatusLine().getStatusCode();

      return response;
    } finally {

      // Closes the response, then the stream, then consumes the entity so the connection goes back
      // to the pool. An IOException here is logged and swallowed, so it cannot replace the
      // returned response or an exception already in flight.
      try {
        if(closeableHttpResponse != null)
          closeableHttpResponse.close();
        if(responseInputStream != null)
          responseInputStream.close();
        if(httpResponseEntity != null)
          EntityUtils.consume(httpResponseEntity);
      } catch (IOException e) {
        logger.info("Error closing response streams", e);
      }
    }
  }

  @Override
  public byte[] getContentData(String contentURL) throws Exception {
    // Unlike get, this never yields a null body; a missing body becomes an empty array. The status
    // is not checked, so the body of an error response is returned as content.
    JiveResponseWrapper responseWrapper = get(contentURL);
    if (responseWrapper.body != null)
      return responseWrapper.body;
    else
      return new byte[0];
  }

  @Override
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  private void addAccessTokenHeader(HttpGet httpGET) {
    if (diagnosticMode) {
      logger.info("Adding access token as authorization header");
    }

    // Logs only whether a token is present, never the token itself.
    logger.info("AccessToken: [{}]", this.accessToken == null ? "null" : "ok");

    Header authorizationHeader = new BasicHeader("Authorization", "Bearer " + this.accessToken);
    httpGET.addHeader(authorizationHeader);
  }

}
