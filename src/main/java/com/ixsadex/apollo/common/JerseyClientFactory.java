/*
 * Builds JAX-RS clients on Jersey that carry timeouts, a pooled connection manager, timing filters
 * and the application's message body providers. config assembles a ClientConfig from a Commons
 * Configuration. When the useHttpClient flag is set, it switches to the Apache connector with an
 * instrumented manager from HttpClientFactory; otherwise it stores a plain pooling manager as a
 * property. The private create then wraps that ClientConfig in a ClientBuilder, loads the SSL
 * context and suppresses Jersey's HTTP compliance checks. A missing configuration is replaced by
 * getDefaultConfiguration, which merges the environment over a snapshot of the system properties.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollo.rest.providers.AppkitExportMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.JSONResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.LogLineMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.PipelineDocumentMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.RawResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.XMLResponseMessageBodyProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.Boundary;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * This simply configures the client to integrate metrics and our JSON mapper then delegates client creation to the {@link ClientBuilder} class.
 *
 * Connection configuration is done via the connection manager.
 */
public class JerseyClientFactory {
  /**
   * Jersey timeout keys in milliseconds, separate from the HttpClientFactory ones. The two boolean
   * flags default to false.
   */
  public static final String READ_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.jerseyclient.readTimeoutMillis";
  public static final String CONNECT_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.jerseyclient.connectTimeoutMillis";
  public static final String USE_HTTP_CLIENT_KEY = "com.ixsadex.apollo.client.useHttpClient" ;
  public static final String LOG_EVERYTHING_KEY = "com.ixsadex.apollo.client.log";
  /**
   * Resolves to "com.ixsadex.apollo.common.JerseyClientFactory.start". The request filter
   * stores a nanoTime under it for the response filter to read.
   */
  public static final String START_TIME_KEY = JerseyClientFactory.class.getName() + ".start";
  /**
   * Used as the metric name for the instrumented connection manager when no name is given.
   */
  public static final String DEFAULT_NAME = "jersey";

  /**
   * Create a default client configuration based on the default system properties.
   *
   * @param metricRegistry required
   * @param mapper required
   * @param configuration optional
   *
   * @return new configured jersey client
   */
  public static Client create(final MetricRegistry metricRegistry, final ObjectMapper mapper, @Nullable Configuration configuration) {
    if (configuration == null) {
      configuration = getDefaultConfiguration();
    }

    // The returned client comes from a fresh ClientConfig, so clients made by separate calls share
    // no filters or connection pools.
    final ClientConfig clientConfig = config(metricRegistry, mapper, configuration);
    return create(clientConfig, configuration);
  }

  /**
   * Use the default name (jersey) - see the second form for more details.
   */
  public static ClientConfig config(final MetricRegistry metricRegistry, final ObjectMapper mapper, @Nullable Configuration configuration) {
    return config(DEFAULT_NAME, metricRegistry, mapper, configuration);
  }


  /**
   * Create a base client configuration.  The client can then be tweaked as needed before building the final client.  Examples can be
   * seen in the {@link JerseyClientFactory#create(String, MetricRegistry, ObjectMapper, Configuration, Object...)} method.
   *
   * @param name for metric grouping
   * @param metricRegistry required
   * @param mapper required
   * @param configuration optional
   *
   * @return new jersey client configuration
   */
  public static ClientConfig config(String name, final MetricRegistry metricRegistry, final ObjectMapper mapper, @Nullable Configuration configuration) {
    if (configuration == null) {
      configuration = getDefaultConfiguration();
    }

    final ClientConfig clientConfig = new ClientConfig();

    // Defaults are 300000 ms (5 minutes) for reads and 60000 ms for connecting. The pool limits
    // default to 100 per route and 1000 in total.
    final int READ_TIMEOUT_MS = configuration.getInteger(READ_TIMEOUT_MILLIS_PROPERTY, 300000);
    final int CONNECT_TIMEOUT_MS = configuration.getInteger(CONNECT_TIMEOUT_MILLIS_PROPERTY, 60000);
    final int DEFAULT_MAX_PER_ROUTE = configuration.getInteger(HttpClientFactory.DEFAULT_MAX_PER_ROUTE_PROPERTY, 100);
    final int MAX_TOTAL_CONNECTIONS = configuration.getInteger(HttpClientFactory.MAX_TOTAL_CONNECTIONS_PROPERTY, 1000);

    clientConfig.property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
    clientConfig.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MS);
    // Jersey runs asynchronous requests on a pool of up to 100 threads.
    clientConfig.property(ClientProperties.ASYNC_THREADPOOL_SIZE, 100);
    // BUFFERED makes Jersey buffer each request entity in full before sending it.
    clientConfig.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);

    // The instrumented branch reads the same pool-size keys inside createConnectionManager, so the
    // limits read above matter only in the else branch.
    if (useHttpClient(configuration)) {
      // The manager's metrics are registered under name. If that fails, createConnectionManager
      // may retry under a changed name.
      clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, HttpClientFactory.createConnectionManager(name, metricRegistry, configuration));
      ApacheConnectorProvider connector = new ApacheConnectorProvider();
      clientConfig.connectorProvider(connector);

      clientConfig.register(new ClientRequestFilter() {
        public void filter(ClientRequestContext requestContext) throws IOException {
          // move the Content-Length header values to a "Length" header
          List<Object> orig = requestContext.getHeaders().remove(HttpHeaders.CONTENT_LENGTH);
          // A request with no Content-Length header leaves the headers as they are.
          if(orig != null && !orig.isEmpty()) {
            requestContext.getHeaders().addAll("Length", orig);
          }
        }
      });

      clientConfig.register(new ClientRequestFilter() {
        public void filter(ClientRequestContext requestContext) throws IOException {
          // Only requests whose media type is multipart are changed.
          if (requestContext.getMediaType() != null &&
              requestContext.getMediaType().getType() != null &&
              requestContext.getMediaType().getType().equalsIgnoreCase("multipart")) {
            // The identity check relies on addBoundary returning the same MediaType when a
            // boundary is already present. The Content-Type header is rewritten only when a new
            // boundary was added.
            MediaType boundaryMediaType = Boundary.addBoundary(requestContext.getMediaType());
            if (boundaryMediaType != requestContext.getMediaType()) {
              requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, boundaryMediaType.toString());
            }
            // An existing MIME-Version header is kept, and 1.0 is added only when none is present.
            if (!requestContext.getHeaders().containsKey("MIME-Version")) {
              requestContext.getHeaders().putSingle("MIME-Version", "1.0");
            }
          }
        }
      });
    }
    else {
      // This pool is plain and not instrumented, with the limits read above and the same 10000 ms
      // idle check used in HttpClientFactory.
      PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
      connMgr.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);
      connMgr.setMaxTotal(MAX_TOTAL_CONNECTIONS);
      connMgr.setValidateAfterInactivity(10000);
      clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, connMgr);
    }

    // The timing filters are registered on both branches.
    registerInstrumentationFilters(metricRegistry, clientConfig);
    clientConfig.register(JacksonFeature.class);
    clientConfig.register(MultiPartFeature.class);
    clientConfig.register(new ObjectMapperJaxRsProvider()); // TODO - put the mapper in here instead of a setter
    // Only the pipeline document provider gets the caller's mapper and registry; the other
    // providers are built with no arguments.
    PipelineDocumentMessageBodyProvider pipelineDocumentProvider = new PipelineDocumentMessageBodyProvider(mapper, metricRegistry);
    RawResponseMessageBodyProvider rawProvider = new RawResponseMessageBodyProvider();
    XMLResponseMessageBodyProvider xmlProvider = new XMLResponseMessageBodyProvider();
    JSONResponseMessageBodyProvider jsonProvider = new JSONResponseMessageBodyProvider();
    AppkitExportMessageBodyProvider appkitExportProvider = new AppkitExportMessageBodyProvider();

    LogLineMessageBodyProvider logLineMessageBodyProvider = new LogLineMessageBodyProvider();
    clientConfig.register(pipelineDocumentProvider);
    clientConfig.register(rawProvider);
    clientConfig.register(xmlProvider);
    clientConfig.register(jsonProvider);
    clientConfig.register(appkitExportProvider);
    clientConfig.register(logLineMessageBodyProvider);

    // Logging is off unless the flag is set. The feature logs to the java.util.logging logger
    // "http", and its second argument caps how much of each entity is written.
    if (configuration.getBoolean(LOG_EVERYTHING_KEY, false))
      clientConfig.register(new LoggingFeature(Logger.getLogger("http"), 20));

    // register the Solr XML provider only when it is on the classpath
    try {
      Class<?> clazz = Class.forName("com.ixsadex.apollo.rest.providers.SolrXMLDocumentEntityProvider");
      // The provider must have a public constructor that takes a MetricRegistry.
      Constructor<?> constr = clazz.getConstructor(MetricRegistry.class);
      Object solrXmlProvider = constr.newInstance(metricRegistry);
      clientConfig.register(solrXmlProvider);
    } catch (ClassNotFoundException e) {
      // just keep going if we don't have this class
    } catch (Exception e) {
      // Any other reflection failure, such as a missing constructor or an exception from the
      // constructor, stops config with an unchecked exception.
      throw new RuntimeException("Could not register SolrXMLDocumentEntityProvider", e);
    }

    return clientConfig;
  }

  /**
   * Call this method to ensure that if you have certificates they get used
   * @param clientConfig
   */
  private static void enableSSL(final ClientBuilder clientConfig, final Configuration configuration) {
    // Uses the JVM-wide default hostname verifier from HttpsURLConnection.
    final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    SSLContext sslContext;
    try {
      SSLContextBuilder builder = SSLContexts.custom()
          .setSecureRandom(new SecureRandom());

      // Key material is loaded only when javax.net.ssl.keyStore is set.
      // javax.net.ssl.keyStorePassword then serves as both the store password and the key
      // password, so it must be set too.
      if (null != System.getProperties().get("javax.net.ssl.keyStore")) {
        builder.loadKeyMaterial(new File(System.getProperty("javax.net.ssl.keyStore")), System.getProperty("javax.net.ssl.keyStorePassword").toCharArray(), System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
      }

      // With no keystore property, the context has only the fresh SecureRandom set on it and no
      // key material.
      sslContext = builder.build();
    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | CertificateException | IOException e) {
      // Any listed failure is logged as a warning and falls back to the JVM's default SSL context,
      // and the keystore's key material is not used.
      Logger.getLogger(JerseyClientFactory.class.getName()).log(Level.WARNING,
          "Could not load SSL key material; falling back to the default SSL context", e);
      sslContext = SSLContexts.createSystemDefault();
    }

    // The verifier and context apply to every client built from this builder.
    clientConfig
            .hostnameVerifier(hostnameVerifier)
            .sslContext(sslContext);
  }

  private static void registerInstrumentationFilters(final MetricRegistry metricRegistry, final ClientConfig clientConfig) {
    clientConfig.register(new ClientRequestFilter() {
      @Override
      public void filter(ClientRequestContext requestContext) throws IOException {
        // Stores the nanoTime start under START_TIME_KEY on each request so the response filter
        // below can read it.
        requestContext.setProperty(START_TIME_KEY, System.nanoTime());
      }
    });

    clientConfig.register(new ClientResponseFilter() {
      @Override
      public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        // If the start property is missing, the response is not timed.
        Object startTimeObj = requestContext.getProperty(START_TIME_KEY);
        if (startTimeObj != null) {
          final long startTime = (Long) startTimeObj;
          final URI uri = requestContext.getUri();
          final Timer timer = metricRegistry.timer(MetricRegistry.name("client",
              uri.getHost() + "-" + uri.getPort(),
              requestContext.getMethod().toLowerCase() + "-requests"));

          // Measures time from the request filter to the response filter, so time spent reading
          // the response body is not included.
          timer.update(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
        }
      }
    });
  }

  /**
   * Defaults to false, which selects the plain pooling manager in config.
   */
  private static boolean useHttpClient(Configuration configuration) {
    return configuration.getBoolean(USE_HTTP_CLIENT_KEY, false);
  }

  private static Client create(final ClientConfig clientConfig, final Configuration configuration) {
    final ClientBuilder client = ClientBuilder.newBuilder()
        .withConfig(clientConfig);

    // The configuration argument is passed through but SSL setup reads only system properties.
    enableSSL(client, configuration);

    // let restricted headers through and skip Jersey's HTTP compliance checks
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    // sun.net.http.allowRestrictedHeaders is set for the whole JVM on every call, not just for
    // this client.
    client.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);

    return client.build();
  }

  /**
   * Just like {@link #create(MetricRegistry, ObjectMapper, Configuration)} but this allows you to provide
   * additional resource providers.
   */
  public static Client create(final MetricRegistry metricRegistry, final ObjectMapper mapper,
                              @Nullable Configuration configuration, Object... providers) {
    if (configuration == null) {
      configuration = getDefaultConfiguration();
    }

    // The metric name "jersey" is used for the connection manager.
    return create(DEFAULT_NAME, metricRegistry, mapper, configuration, providers);
  }

  @VisibleForTesting
  public static Client create(String name, final MetricRegistry metricRegistry, final ObjectMapper mapper,
                              @Nullable Configuration configuration,
                              Object... providers) {
    final ClientConfig clientConfig = config(name, metricRegistry, mapper, configuration);
    // Extra providers are registered after all the defaults from config.
    for (Object provider : providers)
      clientConfig.register(provider);

    // configuration may still be null here, because config resolves its own default but does not
    // change this parameter.
    return create(clientConfig, configuration);
  }

  /**
   * Combine the environment with a snapshot of the system properties; environment values take precedence.
   *
   * @return new instance for each call
   */
  protected static Configuration getDefaultConfiguration() {
    final Collection<Configuration> col = new ArrayList<>(2);
    // CompositeConfiguration searches its parts in the order they were added, so an environment
    // variable wins over a system property with the same key.
    col.add(new EnvironmentConfiguration());
    // Properties are cloned so later System.setProperty calls, including the one in create, are
    // not seen by this configuration.
    col.add(new MapConfiguration(toMap((Properties)System.getProperties().clone())));

    return new CompositeConfiguration(col);
  }

  private static Map<String, Object> toMap(Properties systemPropertiesClone) {
    // TODO there must be a better way to do this...
    final Map<String,Object> map = new HashMap<>(systemPropertiesClone.size());

    // Keys are converted to Strings, and values are stored as they are.
    for (Map.Entry<Object, Object> entry : systemPropertiesClone.entrySet()) {
      map.put(entry.getKey().toString(), entry.getValue());
    }
    return map;
  }
}
