/*
 * Builds Apache HttpClient builders and connection managers that report request timings and pool
 * statistics to a Dropwizard MetricRegistry. createHttpClient reads timeouts from a Commons
 * Configuration, gets a pooled, instrumented connection manager from createConnectionManager, and
 * installs an InstrumentedHttpRequestExecutor. That executor times each request once and records
 * the same duration under every name produced by the configured HttpClientMetricNameStrategy
 * instances. The connection manager's socket factories come from the JVM's default SSL socket
 * factory and the https.protocols and https.cipherSuites system properties, which are read again
 * on each call. JerseyClientFactory also calls createConnectionManager and reuses the two
 * pool-size keys declared here.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.httpclient.HttpClientMetricNameStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.configuration.Configuration;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection factory for HTTP connections.  The {@link #createHttpClient(String, MetricRegistry, Configuration)} method simply configures
 * the connection manager then delegates client creation to the {@link HttpClientBuilder} class.
 *
 * Connection configuration is done via the connection manager.
 */
public class HttpClientFactory {
  private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);
  /**
   * Configuration keys. Both timeouts are in milliseconds, and the two pool limits count
   * connections per route and across the whole pool.
   */
  public static final String READ_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.httpclient.readTimeoutMillis";
  public static final String CONNECT_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.httpclient.connectTimeoutMillis";
  public static final String DEFAULT_MAX_PER_ROUTE_PROPERTY = "com.ixsadex.httpclient.defaultMaxPerRoute";
  public static final String MAX_TOTAL_CONNECTIONS_PROPERTY = "com.ixsadex.httpclient.maxTotalConnections";


  /**
   * Returns the builder unbuilt, so the caller can still change it and must call build(). A null
   * configuration falls back to the environment merged over a snapshot of the system properties.
   */
  public static HttpClientBuilder createHttpClient(String clientName, final MetricRegistry metricRegistry, @Nullable Configuration configuration) {
    if (configuration == null) {
      configuration = JerseyClientFactory.getDefaultConfiguration();
    }

    // Each call makes a new pool registered under clientName, so clients built here never share
    // connections.
    final InstrumentedHttpClientConnectionManager connectionManager = createConnectionManager(clientName, metricRegistry, configuration);

    // The three strategies give three timer names for each request, and 3000 is the executor's
    // wait-for-continue in milliseconds. This matters because expect-continue is turned on in the
    // request config below.
    final HttpClientBuilder builder = HttpClientBuilder.create()
        .setRequestExecutor(new InstrumentedHttpRequestExecutor(metricRegistry,
            ImmutableSet.of(HOST_QUERYLESS_URL_AND_METHOD, URL_AND_METHOD, PATH_AND_METHOD), clientName, 3000, true));

    // TODO look into the differences between this stuff and the InstrumentedHttpClientBuilder from codahale
    final RequestConfig defaultRequestConfig;
    {
      // Defaults are 300000 ms (5 minutes) for reads and 30000 ms (30 s) for connecting. The same
      // connect value is also used for the wait to lease a connection from the pool.
      int READ_TIMEOUT_MILLIS = configuration.getInteger(READ_TIMEOUT_MILLIS_PROPERTY , 300000);
      int CONNECT_TIMEOUT_MILLIS = configuration.getInteger(CONNECT_TIMEOUT_MILLIS_PROPERTY, 30000);
      defaultRequestConfig = RequestConfig.custom()
          .setCookieSpec(CookieSpecs.STANDARD)
          .setExpectContinueEnabled(true)
          .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
          .setSocketTimeout(READ_TIMEOUT_MILLIS) // how long to wait to read data from the socket
          .setConnectTimeout(CONNECT_TIMEOUT_MILLIS) // how long for the initial connection to be made
          .setConnectionRequestTimeout(CONNECT_TIMEOUT_MILLIS) // how long to wait for a connection to be allocated from the connection manager
          .build();
    }

    // The request config applies to every request that sets none of its own. Pool limits live on
    // the connection manager instead.
    builder.setDefaultRequestConfig(defaultRequestConfig);
    builder.setConnectionManager(connectionManager);

    return builder;
  }

  /**
   * Requests submitted to the returned service run on executorService through the given client.
   */
  public static FutureRequestExecutionService createFutureRequestExecutionService(HttpClient client, ExecutorService executorService) {
    FutureRequestExecutionService futureRequestExecutionService = new FutureRequestExecutionService(client, executorService);
    return futureRequestExecutionService;
  }

  // retries up to three times, changing the client name after each failure
  public synchronized static InstrumentedHttpClientConnectionManager createConnectionManager(@Nullable String clientName, MetricRegistry metricRegistry, Configuration configuration) {
    // The method is synchronized on the class, so concurrent callers build managers one at a time.
    // After the loop, newConnMgr is non-null, because the loop only exits normally after a
    // successful construction.
    InstrumentedHttpClientConnectionManager newConnMgr = null;
    boolean success = false;
    int attempts = 0;
    // attempts only counts failures. With failures at attempts 0 and 1 the loop retries, and a
    // third failure (attempts == 2) rethrows, so the constructor runs at most three times.
    while (!success && attempts < 3) {
      try {
        newConnMgr = new InstrumentedHttpClientConnectionManager(getSystemSocketFactoryRegistry(), metricRegistry, clientName);
        success = true;
      } catch (Exception e) {
        if (attempts == 2) {
          throw e;
        }
        log.info("Error creating connection manager. We will change our client name and retry: ", e);
        // A null name becomes "duplicate" before the suffix is added. For example, a null name may
        // become "duplicate_1a2b3c", and a second failure appends another suffix, such as
        // "duplicate_1a2b3c_4d5e6f".
        if (clientName == null)
          clientName = "duplicate";
        clientName = clientName + "_" + UUID.randomUUID().toString().substring(30); // last 6 chars of the UUID
        ++attempts;
      }
    }

    // The pool-size defaults are 100 connections per route and 1000 in total.
    newConnMgr.setDefaultMaxPerRoute(configuration.getInteger(DEFAULT_MAX_PER_ROUTE_PROPERTY, 100));
    newConnMgr.setMaxTotal(configuration.getInteger(MAX_TOTAL_CONNECTIONS_PROPERTY, 1000));
    // A pooled connection that has been idle for more than 10000 ms is checked before it is leased
    // again.
    newConnMgr.setValidateAfterInactivity(10000);
    return newConnMgr;
  }

  // TODO - add tweaks to allow tuning of this
  protected static class InstrumentedHttpClientConnectionManager extends com.codahale.metrics.httpclient.InstrumentedHttpClientConnectionManager {
    /**
     * The name the manager's metrics are registered under, which may differ from the caller's name
     * after a retry.
     */
    protected final String name;
    public InstrumentedHttpClientConnectionManager(Registry<ConnectionSocketFactory> socketFactoryRegistry, MetricRegistry metricRegistry, String name) {
      // The two nulls leave the connection factory and scheme port resolver to the superclass. A
      // time-to-live of -1 ms puts no age limit on pooled connections.
      super(metricRegistry, socketFactoryRegistry, null, null, SystemDefaultDnsResolver.INSTANCE, -1L, TimeUnit.MILLISECONDS, name);
      this.name = name;
    }
  }

  /**
   * For a wrapped request, the host comes from the wrapper's target, because the request line may
   * hold only a relative path with no host. Either branch gives the port as -1 when none is set,
   * so example.com with no port gives "example.com--1".
   */
  protected static String getHostAndPort(HttpRequest request, URI uri) {
    String hostAndPort;
    if (request instanceof HttpRequestWrapper) {
      final HttpHost target = ((HttpRequestWrapper) request).getTarget();
      hostAndPort = target.getHostName() + "-" + target.getPort();
    } else {
      hostAndPort = uri.getHost() + "-" + uri.getPort();
    }
    return hostAndPort;
  }

  /**
   * Names a timer by host, port and path, leaving out the query string. For example, GET /a/b?x=1
   * to example.com:8080 with name "svc" becomes
   * "httpclient.svc.example.com-8080/a/b.get-requests".
   */
  public final static HttpClientMetricNameStrategy HOST_QUERYLESS_URL_AND_METHOD = new HttpClientMetricNameStrategy() {
    @Override
    public String getNameFor(String name, HttpRequest request) {
      final RequestLine requestLine = request.getRequestLine();

      final URI uri = URI.create(requestLine.getUri());
      return MetricRegistry.name("httpclient",
          name,
          getHostAndPort(request, uri) + uri.getPath(),
          methodNameString(request));
    }
  };

  /**
   * Despite the name, this uses only host and port, with no path. The example above gives
   * "httpclient.svc.example.com-8080.get-requests".
   */
  public final static HttpClientMetricNameStrategy URL_AND_METHOD = new HttpClientMetricNameStrategy() {
    @Override
    public String getNameFor(String name, HttpRequest request) {
      final RequestLine requestLine = request.getRequestLine();
      final URI uri = URI.create(requestLine.getUri());
      return MetricRegistry.name("httpclient",
          name,
          getHostAndPort(request, uri),
          methodNameString(request));
    }
  };

  /**
   * Uses only the path, so requests to different hosts with the same path share a timer, for
   * example "httpclient.svc./a/b.get-requests".
   */
  public final static HttpClientMetricNameStrategy PATH_AND_METHOD = new HttpClientMetricNameStrategy() {
    @Override
    public String getNameFor(String name, HttpRequest request) {
      final RequestLine requestLine = request.getRequestLine();
      final URI uri = URI.create(requestLine.getUri());
      return MetricRegistry.name("httpclient",
          name,
          uri.getPath(),
          methodNameString(request));
    }
  };

  /**
   * For example, "POST" becomes "post-requests".
   */
  private static String methodNameString(HttpRequest request) {
    return request.getRequestLine().getMethod().toLowerCase() + "-requests";
  }

  /**
   * Instrumented HttpClient request executor that records one timer per metric name strategy.
   */
  protected static class InstrumentedHttpRequestExecutor extends HttpRequestExecutor {
    private final MetricRegistry registry;
    /**
     * Iteration order decides which strategy's timer runs the real Timer.Context. With the
     * ImmutableSet built in createHttpClient, that is the first one inserted.
     */
    private final Collection<HttpClientMetricNameStrategy> metricNameStrategies;
    private final String name;
    private final boolean collectMetrics;

    /**
     * A single-strategy form that uses a 3000 ms wait-for-continue and always collects metrics.
     */
    public InstrumentedHttpRequestExecutor(MetricRegistry registry, final HttpClientMetricNameStrategy metricNameStrategy, String name) {
      this(registry, ImmutableSet.of(metricNameStrategy), name, 3000, true);
    }

    public InstrumentedHttpRequestExecutor(MetricRegistry registry, final Collection<HttpClientMetricNameStrategy> metricNameStrategies, String name, int waitForContinue, boolean collectMetrics) {
      super(waitForContinue);
      this.registry = registry;
      this.name = name;
      this.metricNameStrategies = metricNameStrategies;
      this.collectMetrics = collectMetrics;
    }

    @Override
    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws HttpException, IOException {
      final Timer.Context timerContext;
      // The same iterator is used in both halves of the method. The first element starts the
      // timer, and only the remaining elements are visited in the finally block.
      final Iterator<HttpClientMetricNameStrategy> timerNames = metricNameStrategies.iterator();
      // With collectMetrics false or no strategies, no timer is touched and the request simply
      // runs.
      if (collectMetrics && timerNames.hasNext()) {
        timerContext = timer(timerNames.next(), request).time();
      } else {
        timerContext = null;
      }

      try {
        return super.execute(request, conn, context);
      } finally {
        if (timerContext != null) {
          // Recording happens in finally, so requests that throw are timed as well. The elapsed
          // nanoseconds from the first timer are copied into each remaining strategy's timer,
          // giving every name the same duration.
          final long elapsed = timerContext.stop(); // call it once (stop may not be idempotent)
          while (timerNames.hasNext()) {
            timer(timerNames.next(), request).update(elapsed, TimeUnit.NANOSECONDS);
          }
        }
      }
    }

    /**
     * registry.timer returns the existing timer for a name or creates it, so repeated requests
     * accumulate under one metric.
     */
    private Timer timer(HttpClientMetricNameStrategy metricNameStrategy, HttpRequest request) {
      return registry.timer(metricNameStrategy.getNameFor(name, request));
    }
  }

  /**
   * Only the "http" and "https" schemes are registered, and each call builds a new registry.
   */
  private static Registry<ConnectionSocketFactory> getSystemSocketFactoryRegistry(){
    final PublicSuffixMatcher publicSuffixMatcher = PublicSuffixMatcherLoader.getDefault();
    // A property that is unset or blank yields null, which is passed through to
    // SSLConnectionSocketFactory in place of an explicit protocol or cipher list.
    final String[] supportedProtocols = split(System.getProperty("https.protocols"));
    final String[] supportedCipherSuites = split(System.getProperty("https.cipherSuites"));
    final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier(publicSuffixMatcher);
    final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault(),
        supportedProtocols, supportedCipherSuites, hostnameVerifier);
    final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", sslsf)
        .build();
    return socketFactoryRegistry;
  }

  private static String[] split(final String s) {
    if (TextUtils.isBlank(s)) {
      return null;
    }
    // Splits on commas together with any spaces around them, so "TLSv1.2 , TLSv1.3" gives
    // ["TLSv1.2", "TLSv1.3"].
    return s.split(" *, *");
  }
}
