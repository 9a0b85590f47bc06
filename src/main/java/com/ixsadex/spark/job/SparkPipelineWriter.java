/*
 * Sends pipeline documents from a Spark job to an index service over HTTP. Documents go in
 * fixed-size batches, spread round-robin over every endpoint found in a service cache. The writer
 * resolves its endpoint URIs when it is built and is then serialized to workers. There, write and
 * commit lazily build a JSON mapper and a Jersey client held in static fields, so all writers in
 * one JVM share one of each. A use count on the client lets close shut it only when the last
 * writer that used it closes. Each batch is posted once and, after a connection-level failure,
 * retried once on the next endpoint after a two-second pause; any other failure ends the write
 * with an exception.
 */
package com.ixsadex.spark.job;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.ClientResourceProxy;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.solr.common.SolrException;
import org.apache.solr.util.RTimer;
import org.apache.spark.Accumulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a batch of PipelineDocument objects to an index pipeline HTTP service
 (from Ixsadex Fusion).
 */
public class SparkPipelineWriter implements Serializable, Closeable {

  private static final long serialVersionUID = -9083622204964919139L;

  private static final Logger log = LoggerFactory.getLogger(SparkPipelineWriter.class);

  /**
   * Full endpoint URIs resolved at construction; because they are serialized with the writer,
   * write and commit never consult the service cache.
   */
  private final List<String> pipelineServiceURIs;
  /**
   * A batchSize of zero makes every document its own batch, since the size check is reached after
   * each add; a negative value makes write throw when it allocates the batch list.
   */
  private final int batchSize;
  /**
   * Either the index profile id or "collection:pipeline"; used as the prefix of the client's
   * metrics reporter.
   */
  private final String name;
  private final String collectionName;
  private final String pipelineName;
  private final String indexProfileId;

  /**
   * Static fields are not serialized, so each JVM builds its own client and mapper on first use
   * and shares them among all writer instances there; clientUsers counts writers whose usesClient
   * is true and is changed only under the class lock.
   */
  private static Client jerseyClient = null;
  private static ObjectMapper objectMapper = null;
  private static int clientUsers = 0;
  /**
   * Transient, so a deserialized writer starts out false and is counted as a client user only once
   * it obtains the client.
   */
  private transient boolean usesClient = false;

  /*
        Because NamedType is not serializable, we need an internal representation
     */
  private final List<NamedTypeInternal> namedTypes;

  /**
   * Targets an index profile, leaving collection and pipeline names null; construction fails if
   * the endpoint lookup throws or yields no URI.
   */
  public SparkPipelineWriter(ServiceCache serviceCache, String inputIndexProfileId, int batchSize) {
    pipelineServiceURIs = getUris(serviceCache, inputIndexProfileId);
    this.indexProfileId = inputIndexProfileId;
    this.collectionName = null;
    this.pipelineName = null;
    this.name = indexProfileId;
    this.batchSize = batchSize;
    namedTypes = NamedTypeInternal.convertToInternal(ObjectMapperFactory.getNamedTypes());
  }

  /**
   * Targets a named pipeline for one collection; the profile id stays null.
   */
  public SparkPipelineWriter(ServiceCache serviceCache, String inputPipelineName, String inputCollection, int batchSize) {
    pipelineServiceURIs = getUris(serviceCache, inputPipelineName, inputCollection);
    this.collectionName = inputCollection;
    this.pipelineName = inputPipelineName;
    this.indexProfileId = null;
    this.name = collectionName + ":" + pipelineName;
    this.batchSize = batchSize;
    namedTypes = NamedTypeInternal.convertToInternal(ObjectMapperFactory.getNamedTypes());
  }

  public String getCollectionName() {
    return collectionName;
  }

  public String getPipelineName() {
    return pipelineName;
  }

  /**
   * For example, with batchSize 3, seven documents and endpoints A and B, batches of 3, 3 and 1 go
   * to A, B and A, and batchCounter ends at 3.
   */
  public void write(Iterator<PipelineDocument> pipelineDocumentIterator, Accumulator<Integer> accumulator) {

    ObjectMapper mapper = getOrCreateObjectMapper();
    Client jerseyClient = getOrCreateJerseyClient(mapper);

    long startMs = System.currentTimeMillis();
    int counter = 0;
    int batchCounter = 0;

    // Built fresh on each call, so every call starts at the first endpoint.
    Iterator<WebTarget> clientIterator = getJerseyResourceIterator(jerseyClient, pipelineServiceURIs);

    List<PipelineDocument> batch = new ArrayList<PipelineDocument>(batchSize);
    while (pipelineDocumentIterator.hasNext()) {
      counter++;
      PipelineDocument doc = pipelineDocumentIterator.next();
      // The accumulator is optional and counts each document as it is taken, before its batch is
      // sent, so documents in a batch that later fails are still counted.
      if (accumulator != null) {
        accumulator.add(1);
      }
      batch.add(doc);
      if (batch.size() >= batchSize) {
        sendBatch(clientIterator, batch, mapper);
        batch.clear();
        ++batchCounter;
      }
    }

    // Sends the trailing partial batch, if any.
    if (!batch.isEmpty()) {
      sendBatch(clientIterator, batch, mapper);
      ++batchCounter;
    }

    if (log.isDebugEnabled()) {
      long diffMs = System.currentTimeMillis() - startMs;
      log.debug("Took "+diffMs+" ms to send "+counter+" docs ("+batchCounter+" batches of "+batchSize+" docs) to pipeline(s): "+pipelineServiceURIs);
    }
  }

  /**
   * Builds one URI per non-null v1 index pipeline instance, in the form
   * base/pipeline/collections/collection/index. Throwables.propagate rethrows unchecked exceptions
   * as they are and wraps checked ones, so the empty check is reached only when the lookup
   * succeeded with no usable instance.
   */
  private List<String> getUris(ServiceCache serviceCache, String pipelineName, String collection) {
    List<String> uris = new ArrayList<>();
    try {
      Collection<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getServiceInstances(ClientResourceFactory
          .getServiceName(IndexPipelineClientResource.class), "v1");
      for (ServiceInstance<ResourceDescriptor> instance : instances) {
        if (instance != null) {
          String serviceUri = instance.buildUriSpec();
          uris.add(serviceUri + "/" + pipelineName + "/collections/" + collection + "/index");
        }
      }
    } catch (Exception e) {
      log.error("Error looking up the list of index pipeline service endpoints. Indexing will fail.");
      Throwables.propagate(e);
    }

    if (uris.isEmpty()) {
      String errMsg = "No Index pipeline URLs to send results to! We won't be able to write results!";
      log.error(errMsg);
      throw new IllegalStateException(errMsg);
    }

    log.debug("Returning the following index pipeline URIs: {}", uris);
    return uris;
  }

  /**
   * Same lookup against the index profile service, building URIs of the form base/profileId.
   */
  private List<String> getUris(ServiceCache serviceCache, String indexProfileId) {
    List<String> uris = new ArrayList<>();
    try {
      Collection<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getServiceInstances(ClientResourceFactory
          .getServiceName(IndexProfileClientResource.class), "v1");
      for (ServiceInstance<ResourceDescriptor> instance : instances) {
        if (instance != null) {
          String serviceUri = instance.buildUriSpec();
          uris.add(serviceUri + "/" + indexProfileId);
        }
      }
    } catch (Exception e) {
      log.error("Error looking up the list of index profile service endpoints. Indexing will fail.");
      Throwables.propagate(e);
    }

    if (uris.isEmpty()) {
      String errMsg = "No Index profile URLs to send results to! We won't be able to write results!";
      log.error(errMsg);
      throw new IllegalStateException(errMsg);
    }

    log.debug("Returning the following index profile URIs: {}", uris);
    return uris;
  }

  // Does a round-robin of all the endpoints provided
  public synchronized Iterator<WebTarget> getJerseyResourceIterator(Client jerseyClient, List<String> outputUris) {
    // Each target carries echo=false and bufferDocsForSolr=true; Iterators.cycle repeats the list
    // without end, so next() keeps returning targets in order as long as the list is not empty.
    List<WebTarget> resources = new ArrayList<WebTarget>(outputUris.size());

    MultivaluedMap<String,String> queryParams = new MultivaluedHashMap<>();
    queryParams.putSingle("echo", "false");
    queryParams.putSingle("bufferDocsForSolr", "true");

    try {
      for (String outputUri : outputUris) {
        resources.add(
            jerseyClient.target(ClientResourceProxy.addQueryParams(queryParams, outputUri))
        );
      }
    } catch (UnsupportedEncodingException e) {
      log.error("Unsupported encoding UTF-8: seriously, what kind of JVM are you running on?");
    }

    return Iterators.cycle(resources);
  }

  protected Configuration getJerseyClientConfig() {
    // Environment variables are added before system properties, so for a key present in both the
    // composite returns the environment value.
    final Collection<Configuration> col = new ArrayList<>(2);
    col.add(new EnvironmentConfiguration());

    // The copy keeps the configuration fixed even if system properties change later.
    final Properties systemPropertiesClone = (Properties) System.getProperties().clone();
    col.add(new MapConfiguration(toMap(systemPropertiesClone)));
    // With delimiter parsing off, a value containing commas stays one string instead of becoming a
    // list.
    col.forEach(c -> ((AbstractConfiguration) c).setDelimiterParsingDisabled(true));
    return new CompositeConfiguration(col);
  }

  /**
   * Keys are turned into strings because Properties keys are typed as Object; values are kept as
   * they are.
   */
  private Map<String, Object> toMap(final Properties systemPropertiesClone) {
    final Map<String, Object> map = new HashMap<>(systemPropertiesClone.size());
    for (Map.Entry<Object, Object> entry : systemPropertiesClone.entrySet()) {
      map.put(entry.getKey().toString(), entry.getValue());
    }
    return map;
  }

  /**
   * The lock is taken on the class, since the field it guards is static.
   */
  public synchronized Client getOrCreateJerseyClient(ObjectMapper objectMapper) {
    // The client is created at most once until close nulls it, and usesClient makes sure a writer
    // adds to clientUsers only once, however often write or commit call this.
    synchronized (SparkPipelineWriter.class) {
      if (jerseyClient == null) {
        log.info("Creating a new Jersey client");
        // Each new client gets its own metric registry, and the reporter names its output with
        // this writer's name.
        MetricRegistry metricRegistry = new MetricRegistry();
        jerseyClient = JerseyClientFactory.create(metricRegistry, objectMapper, getJerseyClientConfig());
        Slf4jReporter.forRegistry(metricRegistry).outputTo(log).prefixedWith(name)
            .withLoggingLevel(Slf4jReporter.LoggingLevel.INFO).build();
      }
      if (!usesClient) {
        usesClient = true;
        clientUsers++;
      }

      return jerseyClient;
    }
  }

  /**
   * Whichever writer builds the static mapper first supplies the named types; every later call in
   * the JVM returns that same mapper.
   */
  private synchronized ObjectMapper getOrCreateObjectMapper() {
    if (objectMapper != null) {
      return objectMapper;
    }

    ObjectMapper mapper = ObjectMapperFactory.create(NamedTypeInternal.convertFromInternal(namedTypes));
    // Compact output without empty arrays keeps the posted body small.
    mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
    mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
    objectMapper = mapper;
    return mapper;
  }

  // Yes, this method is long and has a bit of duplicate retry logic,
  // but we need to be able to move on when errors happen
  private void sendBatch(Iterator<WebTarget> resources, List<PipelineDocument> batch, ObjectMapper objectMapper) {
    // An empty batch sends nothing and uses no endpoint.
    if (batch.isEmpty()) {
      return;
    }

    // Declared outside the try so that, when serialization succeeded but the post failed, the
    // retry reuses the same bytes.
    byte[] bytes = null;
    // Each attempt takes the next endpoint in the cycle.
    WebTarget resource = resources.next();
    try {
      bytes = objectMapper.writeValueAsBytes(batch);
      post(resource, bytes);
    } catch (Exception e) {

      // A non-2xx reply from post surfaces as a RuntimeException with no socket-level cause, so it
      // is thrown at once; only connection-level failures get a second attempt.
      if (!shouldRetry(e)) {
        log.error("Send batch to " + resource.getUri() + " failed due to: " + e, e);
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      } else {
        log.error("Send batch to " + resource.getUri() + " failed due to " + e +"; will retry ...");
      }

      try {
        // The two-second pause runs before the single retry; an interrupt only cuts it short and
        // does not cancel the retry.
        Thread.sleep(2000);
      } catch (InterruptedException ie) {
        // safe to ignore b/c this next code block is our last try at this request
        Thread.interrupted();
      }

      try {
        // With endpoints A and B, a batch that failed on A is retried on B, and the following
        // batch then goes to A; with a single endpoint the retry hits the same one.
        resource = resources.next();
        if (bytes == null)
          bytes = objectMapper.writeValueAsBytes(batch);
        post(resource, bytes);
      } catch (Exception e2) {
        // A second failure of any kind is final and reaches the caller.
        log.error("Retry send batch to " + resource.getUri() + " failed due to: " + e2, e2);
        if (e2 instanceof RuntimeException) {
          throw (RuntimeException) e2;
        } else {
          throw new RuntimeException(e2);
        }
      }
    }
  }

  private static void post(WebTarget resource, byte[] bytes) {
    // The timer exists only when debug logging is on, and the same check guards its use after the
    // post.
    RTimer timer = (log.isDebugEnabled()) ? new RTimer() : null;

    final Response response = resource.request().post(
        Entity.entity(bytes, ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE));
    try {

      // accept any 2xx status, not only 200
      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        // The error text is the response serialized by the static mapper; if that fails, it falls
        // back to the URI and status code.
        String respJson = null;
        try {
          respJson = objectMapper.writeValueAsString(response);
        } catch (IOException ioExc) {
          respJson = "POST to " + resource.getUri() + " failed with status: " + response.getStatus();
          log.debug(respJson, ioExc);
        }

        throw new RuntimeException("Error posting documents: " + respJson);
      }
    } finally { // no matter what, we free the response
      response.close();
    }

    if (log.isDebugEnabled()) {
      log.debug("Took " + timer.getTime() + " ms to POST " + bytes.length + " bytes to " + resource.getUri());
    }
  }

  // either a connect or read timeout sort of thing
  private static boolean shouldRetry(Exception exc) {
    // Tests the innermost cause, so a connect failure wrapped by the client library still counts
    // as retryable.
    Throwable rootCause = SolrException.getRootCause(exc);
    return (rootCause instanceof ConnectException ||
        rootCause instanceof ConnectTimeoutException ||
        rootCause instanceof NoHttpResponseException ||
        rootCause instanceof SocketException);
  }

  /**
   * Sends one commit document to each endpoint in turn rather than round-robin; each gets its own
   * single-element cycle, so a retry goes back to the same endpoint.
   */
  public void commit() {
    if (pipelineServiceURIs == null || pipelineServiceURIs.isEmpty()) {
      return;
    }

    ObjectMapper mapper = getOrCreateObjectMapper();
    Client jerseyClient = getOrCreateJerseyClient(mapper);

    for (String indexEndpoint : pipelineServiceURIs) {
        Iterator<WebTarget> clientIterator = getJerseyResourceIterator(jerseyClient, Collections.singletonList(indexEndpoint));
        sendBatch(clientIterator, Collections.singletonList(PipelineDocument.newCommit()), mapper);
    }
  }

  /**
   * Calling close twice, or on a writer that never obtained the client, returns early because
   * usesClient is false and does not change the count.
   */
  @Override
  public void close() throws IOException {
    // Closes the client shared by all writers in this JVM once the last writer using it is closed.
    // The next write or commit builds a new one.
    synchronized (SparkPipelineWriter.class) {
      if (!usesClient) {
        return;
      }
      usesClient = false;
      if (--clientUsers == 0 && jerseyClient != null) {
        jerseyClient.close();
        jerseyClient = null;
      }
    }
  }

  // Simple class to allow non serializable class NamedType to be serializable
  protected static class NamedTypeInternal implements Serializable {

    private static final long serialVersionUID = 8034314343143143L;

    /**
     * Holds the class and name of a NamedType; getNamedType builds a new NamedType from them on
     * each call.
     */
    private final Class<?> type;
    private final String name;

    public NamedTypeInternal(NamedType namedType) {
      this.name = namedType.getName();
      this.type = namedType.getType();
    }

    public Class<?> getType() {
      return type;
    }

    public String getName() {
      return name;
    }

    public NamedType getNamedType() {
      return new NamedType(type, name);
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    public static List<NamedTypeInternal> convertToInternal(List<NamedType> namedTypes) {
      List<NamedTypeInternal> list = new ArrayList<>(namedTypes.size());
      for (NamedType namedType : namedTypes) {
        list.add(new NamedTypeInternal(namedType));
      }
      return list;
    }

    /**
     * Rebuilds the NamedType list in the same order, as ObjectMapperFactory.create expects it.
     */
    public static List<NamedType> convertFromInternal(List<NamedTypeInternal> namedTypes) {
      List<NamedType> list = new ArrayList<>(namedTypes.size());
      for (NamedTypeInternal namedType : namedTypes) {
        list.add(namedType.getNamedType());
      }
      return list;
    }
  }

  /**
   * Returns a stub HttpHeaders with no headers, cookies or media types.
   */
  public static HttpHeaders getMockHttpHeader() {
    // getLength returns -1, the JAX-RS value for an unknown length, and each call to
    // getRequestHeaders returns a new empty map.
    final HttpHeaders header = new HttpHeaders() {

      @Override
      public List<String> getRequestHeader(final String s) {
        return Collections.emptyList();
      }

      @Override
      public String getHeaderString(final String s) {
        return null;
      }

      @Override
      public MultivaluedMap<String, String> getRequestHeaders() {
        return new MultivaluedHashMap<>();
      }

      @Override
      public List<MediaType> getAcceptableMediaTypes() {
        return Collections.emptyList();
      }

      @Override
      public List<Locale> getAcceptableLanguages() {
        return Collections.emptyList();
      }

      @Override
      public MediaType getMediaType() {
        return null;
      }

      @Override
      public Locale getLanguage() {
        return null;
      }

      @Override
      public Map<String, Cookie> getCookies() {
        return Collections.emptyMap();
      }

      @Override
      public Date getDate() {
        return null;
      }

      @Override
      public int getLength() {
        return -1;
      }
    };
    return header;
  }
}
