/*
 * Hands out Solr clients for search clusters and collections, and caches them in Guava caches
 * keyed by cluster id or collection id. A collection is found through the collection component or
 * else the collection store, and its searchClusterId picks the cached SearchCluster record, which
 * decides between cloud and standalone clients. Three caches hold clients: project clients per
 * cluster, SolrJ clients per cluster (built after the project client reports the server version),
 * and buffering servers per collection that write through the SolrJ client. A scheduled checker
 * re-runs listeners until a cluster's client answers. The flush methods invalidate entries, and
 * removal listeners then close the evicted clients.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.HttpClientFactory;
import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.partitioning.DefaultDocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solrj.AuthenticatedHttpSolrClient;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.http.client.HttpClient;
import org.apache.ignite.Ignite;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that serves as the client factory and also receives collection change callbacks; the
 * constructor registers it with the collection component so cached assignment strategies are
 * dropped when collections change.
 */
@Singleton
@AutoBindSingleton
public class SearchClusterComponent implements SolrClientFactory, CollectionComponent.CollectionChangeAware {

  private static final Logger log = LoggerFactory.getLogger(SearchClusterComponent.class);

  /**
   * For getting local copies of SearchCluster instances.
   */
  private final SearchClusterStore.Cache searchClusterCache;
  private final CollectionComponent collectionComponent;
  private final ConfigurationComponent config;
  private final MetricRegistry metricRegistry;
  private final ClientComponent clientComponent;
  private final CollectionStore collectionStore;
  private final Ignite ignite;

  /**
   * Shared by every SolrJ client built in SolrServerLoader, including the load-balancing and
   * per-node clients of cloud clusters.
   */
  final protected HttpClient httpClient;

  private final AuthContextComponent authContextComponent;

  /* Used to track listeners when Solr isn't immediately available. */
  private final ConcurrentMap<Callable<Boolean>,Date> listeners = new ConcurrentHashMap<>();

  /**
   * Keyed by collection id; holds at most 50 strategies, each dropped 5 minutes after its last
   * access or when a collection change event invalidates it.
   */
  private final Cache<String,DocumentAssignmentStrategy> dasCache =
      CacheBuilder.newBuilder().maximumSize(50).expireAfterAccess(5, TimeUnit.MINUTES).build();

  // cache BufferingSolrServers by collectionId
  private final LoadingCache<String, BufferingSolrServer> collectionToBufferingSolrServerCache = CacheBuilder.newBuilder()
      .removalListener(new RemovalListener<String, BufferingSolrServer>() {
        @Override
        public void onRemoval(RemovalNotification<String, BufferingSolrServer> notification) {
          if (notification != null && notification.getValue() != null) {
            try {
              // Runs on eviction and on invalidate; a failed close is only logged so the
              // invalidation that triggered it still completes.
              notification.getValue().close();
            } catch (IOException ioExc) {
              log.warn("Failed to close BufferingSolrServer due to: " + ioExc, ioExc);
            }
          }
        }
      }).build(new CacheLoader<String, BufferingSolrServer>() {
        @Override
        public BufferingSolrServer load(String collectionId) throws Exception {
          // getCollection is reached twice here: once through getSearchCluster for the buffer
          // settings and once for the Solr collection name. Each cluster setting that is null or
          // not positive falls back to config; for example, a null bufferSize becomes the value of
          // the buffer size key or, failing that, config.solrBufferSize.
          SearchCluster sc = getSearchCluster(collectionId);
          BufferingSolrServer server =
              new BufferingSolrServer(
                getSolrServer(collectionId),
                getBufferSize(sc.getBufferSize()),
                getBufferFlushInterval(sc.getBufferFlushInterval()),
                getConcurrency(sc.getConcurrency()),
                    sc.getId(),
                collectionId,
                metricRegistry,
                getCollection(collectionId).solrParams.name
              );
          return server;
        }
      });

  // cache SolrServer clients by SearchCluster
  private final LoadingCache<String, SolrClient> clusterToSolrServerCache = CacheBuilder.newBuilder()
      .removalListener(new RemovalListener<String, SolrClient>() {
        @Override
        public void onRemoval(RemovalNotification<String, SolrClient> notification) {
          if (notification != null && notification.getValue() != null) {
            // The value is the shared per-cluster SolrJ client; closing is handed to
            // CloseableRegistry with a 30 second limit.
            CloseableRegistry.close(notification.getValue(), 30, TimeUnit.SECONDS);
          }
        }
      }).build(new SolrServerLoader());

  // cache our SolrClient clients by SearchCluster
  private final LoadingCache<String, com.ixsadex.apollo.solr.client.SolrClient> clusterToSolrClientCache = CacheBuilder.newBuilder()
          .removalListener(new RemovalListener<String, com.ixsadex.apollo.solr.client.SolrClient>() {
            @Override
            public void onRemoval(RemovalNotification<String, com.ixsadex.apollo.solr.client.SolrClient> notification) {
              if (notification != null && notification.getValue() != null) {
                try {
                  // Any failure while closing is logged with the cluster key instead of being
                  // thrown out of the removal notification.
                  CloseableRegistry.close(notification.getValue(), 30, TimeUnit.SECONDS);
                } catch (Exception e) {
                  log.error("Error shutting down SolrClient instance for cluster '" + notification.getKey() + "'", e);
                }
              }
            }
          }).build(new CacheLoader<String, com.ixsadex.apollo.solr.client.SolrClient>() {
            // Builds the project client for a cluster id: a SolrCloudClient from the ZooKeeper
            // config for cloud clusters, which is also registered with CloseableRegistry, or else
            // a StandaloneSolrClient on the connect string. Both use the Jersey client for that
            // cluster. A cluster with no record gives IllegalArgumentException, and a construction
            // failure is wrapped in RuntimeException.
            public com.ixsadex.apollo.solr.client.SolrClient load(String clusterId) throws Exception {
              ItemReadStore.ItemAndVersion<SearchCluster> sc = searchClusterCache.getItem(clusterId);
              if (sc.isPresent()) {
                try {
                  SearchCluster searchCluster = sc.get();
                  if (searchCluster.isCloud()) {
                    SolrCloudClient scc = new SolrCloudClient(SearchClusterValidator.getZkConnectConfig(searchCluster), getClientFromCache(searchCluster), metricRegistry);
                    CloseableRegistry.register(scc);
                    return scc;
                  } else {
                    return new StandaloneSolrClient(searchCluster.getConnectString(), getClientFromCache(searchCluster), metricRegistry);
                  }
                } catch (Exception e) {
                  throw new RuntimeException("Error starting up connection to Solr cluster "+clusterId, e);
                }
              } else {
                throw getItemNotFoundException(clusterId);
              }
            }
          });

  /**
   * Returned rather than thrown so that both loaders and getSearchCluster can throw one shared
   * message for a missing cluster.
   */
  private IllegalArgumentException getItemNotFoundException(String clusterId) {
    return new IllegalArgumentException("clusterId '" + clusterId + "' does not exist");
  }

  /**
   * A null scheduler means no ListenerChecker runs, so listeners added by onSearchClusterAvailable
   * are never polled. A null collectionComponent means no change events reach the assignment
   * strategy cache.
   */
  @Inject
  public SearchClusterComponent(SearchClusterStore.Cache searchClusterCache,
                                CollectionStore collectionStore,
                                CollectionComponent collectionComponent,
                                ClientComponent clientComponent,
                                ConfigurationComponent configurationComponent,
                                MetricRegistry metricRegistry,
                                ScheduledRunnableComponent scheduler,
                                Ignite ignite,
                                AuthContextComponent authContextComponent)
  {
    this.searchClusterCache = searchClusterCache;
    this.collectionComponent = collectionComponent;
    this.config = configurationComponent;
    this.metricRegistry = metricRegistry;
    this.clientComponent = clientComponent;
    this.collectionStore = collectionStore;
    this.ignite = ignite;
    this.authContextComponent = authContextComponent;
    if (scheduler != null)
      scheduler.scheduleAtFixedRate(getClass().getName()+".listeners", new ListenerChecker(), 1, 15, TimeUnit.SECONDS);

    // create the HttpClient shared by all SolrServers (not the Solr clients the delegate to them)
    httpClient = HttpClientFactory.createHttpClient("solr", metricRegistry,
        config == null ? null : config.getConfiguration()).build();

    // listen for collection changes so cached assignment strategies get invalidated
    if (collectionComponent != null)
      collectionComponent.addCollectionChangeListener(this);
  }

  @WhenReady
  public void init(
    DefaultSearchClusterRegistrar.DefaultSearchCluster dsc, /* causes registrar to run */
    final DependencyManager dependencyManager,
    CollectionStore collectionStore
  ) {
    SearchCluster defaultSearchCluster = dsc.getDefaultSearchCluster();
    // If the client is already cached and alive, this callback runs at once on the calling thread;
    // otherwise it runs later from ListenerChecker.
    onSearchClusterAvailable(defaultSearchCluster.getId(), new SolrClientAvailableCallback() {
      @Override
      public void onAvailable(final com.ixsadex.apollo.solr.client.SolrClient solrClient) {
        dependencyManager.isReady(new DefaultSolrClient() {
          @Override
          public com.ixsadex.apollo.solr.client.SolrClient getSolrClient() {
            return solrClient;
          }
        });
      }
    });
  }

  /**
   * Builds the client on first use. A checked cause is rethrown wrapped by Throwables.propagate;
   * runtime exceptions from the loader reach the caller through Guava's own unchecked wrapper,
   * because that path does not go through this catch.
   */
  public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForSearchCluster(String clusterId) {
    try {
      return clusterToSolrClientCache.get(clusterId);
    } catch (ExecutionException e) {
      throw Throwables.propagate(e.getCause());
    }
  }

  @Override
  public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForCollection(String collectionId) {
    // Goes from collection id to cluster record to cluster id; a missing collection or a missing
    // cluster both give IllegalArgumentException.
    SearchCluster sc = getSearchCluster(collectionId);
    return getSolrClientForSearchCluster(sc.getId());
  }

  @Override
  public SolrClient getSolrServer(String collectionId) {
    try {
      Collection collection = getCollection(collectionId);
      String clusterId = collection.searchClusterId;
      SolrClient perSearchClusterSolrClient = clusterToSolrServerCache.get(clusterId);
      return new OverrideCollectionAndDelegateSolrClient(perSearchClusterSolrClient, collection.solrParams.name);
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not load SolrClient instance for collection " + collectionId, e.getCause());
    }
  }

  /**
   * Binds a default collection name to a shared SolrJ client. Any request that fails with Solr's
   * "no healthy node" message is retried for up to 30 seconds.
   */
  public static class OverrideCollectionAndDelegateSolrClient extends SolrClient {
    private final SolrClient delegate;
    private final String collectionId;

    OverrideCollectionAndDelegateSolrClient(SolrClient delegate, String collectionId) {
      this.delegate = delegate;
      this.collectionId = collectionId;
    }

    @Override
    public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
      // A null collection means the caller named none, so the bound name is used; an explicit name
      // passes through unchanged.
      if (collection == null) {
        collection = collectionId;
      }
      NamedList<Object> resp = null;
      try {
        resp = delegate.request(request, collection);
      } catch (SolrException solrExc) {
        boolean retrySucceeded = false;
        // Only this message starts retries; other SolrExceptions, as well as SolrServerException
        // and IOException from the first attempt, propagate at once.
        if (isNoHealthyNodeException(solrExc)) {
          // wait a bit and try again for up to 30 seconds ...
          long startAt = System.nanoTime();
          // The deadline counts from the first failure. When each retry fails at once, attempts
          // are about 500 ms apart, so roughly 60 attempts fit in 30 seconds.
          long timeout = startAt + TimeUnit.NANOSECONDS.convert(30, TimeUnit.SECONDS);

          int retryCount = 0;
          while (System.nanoTime() < timeout) {
            ++retryCount;
            try {
              resp = delegate.request(request, collection);
              retrySucceeded = true;
              long tookMs = TimeUnit.MILLISECONDS.convert((System.nanoTime() - startAt), TimeUnit.NANOSECONDS);
              log.info("Retry update request to {} succeeded after seeing a {} error from Solr, took {} ms for the request to succeed.", collection, solrExc.getMessage(), tookMs);
              break;
            } catch (SolrException innerSolrExc) {
              if (!isNoHealthyNodeException(innerSolrExc)) {
                // A SolrException of another kind during the retries ends them, and that new
                // exception is thrown instead of the original.
                throw innerSolrExc;
              }
              log.warn("Continuing to see {} error from Solr when trying to index to {}; have re-tried the request for {} times so far ...", innerSolrExc.getMessage(), collection, retryCount);
              try {
                Thread.sleep(500);
              } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops retrying; the original exception is then
                // thrown below.
                Thread.currentThread().interrupt();
                break;
              }
            }
          }

          if (!retrySucceeded) {
            log.error("Failed to send update request to {} due to {}, tried {} attempts unsuccessfully.", collection, solrExc.getMessage(), retryCount);
          }
        }

        // When retries run out, the first exception is rethrown, not the last one seen.
        if (!retrySucceeded) { throw solrExc; }
      }

      return resp;
    }

    /**
     * Lowercases and trims the message, then checks for the phrase as a substring; a null message
     * never matches.
     */
    protected boolean isNoHealthyNodeException(SolrException solrExc) {
      boolean match = false;
      String excMsg = solrExc.getMessage();
      if (excMsg != null) {
        excMsg = excMsg.toLowerCase().trim();
        match = excMsg.contains("could not find a healthy node to handle the request");
      }
      return match;
    }

    public SolrClient getSolrClient() {
      return delegate;
    }

    /**
     * Closes the delegate, which is the client shared through clusterToSolrServerCache.
     */
    public void close() throws IOException {
      delegate.close();
    }
  }

  @Override
  public BufferingSolrServer getBufferingSolrServer(String collectionId) {
    try {
      // One buffering server per collection id until it is evicted; a checked loader failure is
      // wrapped with the collection id.
      return collectionToBufferingSolrServerCache.get(collectionId);
    } catch (ExecutionException e) {
      throw new RuntimeException("Could not load buffering SolrClient instance for collection " + collectionId, e.getCause());
    }
  }

  /**
   * The collection component is checked first and the store second; IllegalArgumentException
   * results only when neither has the id.
   */
  public Collection getCollection(String collectionId) {
    Optional<Collection> col = collectionComponent.getCollection(collectionId);
    if (col.isPresent()) return col.get();

    ItemReadStore.ItemAndVersion<Collection> collectionWithVersion = collectionStore.getItem(collectionId);
    if (collectionWithVersion.isPresent()) return collectionWithVersion.get();
    else throw new IllegalArgumentException("collectionId "+collectionId+" not found");
  }

  /**
   * A collection's own commitWithin wins. A missing collection or a null value falls back to
   * config.solrCommitWithin; for example, an unknown id returns the configured value instead of
   * throwing.
   */
  public int getCommitWithin(String collectionId) {
    try {
      Collection collection = getCollection(collectionId);
      if (collection.commitWithin != null)
        return collection.commitWithin;
    } catch (IllegalArgumentException exc) {
      // collection not found
    }

    return config.solrCommitWithin;
  }

  public SearchCluster getSearchCluster(String collectionId) {
    return getSearchCluster(getCollection(collectionId));
  }

  public SearchCluster getSearchCluster(Collection col) {
    String searchClusterId = col.searchClusterId;
    ItemReadStore.ItemAndVersion<SearchCluster> cluster = searchClusterCache.getItem(searchClusterId);
    if (cluster.isPresent()) return cluster.get();
    else throw getItemNotFoundException(searchClusterId);
  }

  /**
   * Only cloud clients expose a CuratorFramework; a standalone cluster gives
   * IllegalArgumentException. This may build the project client as a side effect.
   */
  public CuratorFramework getCurator(String collectionId) {
    com.ixsadex.apollo.solr.client.SolrClient client = getSolrClientForCollection(collectionId);
    if (client.isCloud())
      return ((SolrCloudClient)client).getCuratorFramework();
    throw new IllegalArgumentException("Collection '"+collectionId+"' is not deployed in SolrCloud clustering mode");
  }

  /**
   * These three wrappers pair each buffering setting with its config key and config default for
   * getOrConfig.
   */
  private int getConcurrency(Integer concurrency) {
    return getOrConfig(concurrency, "com.ixsadex.apollo.solr.buffer.concurrency", config.solrBufferConcurrency);
  }

  private int getBufferFlushInterval(Integer bufferFlushInterval) {
    return getOrConfig(bufferFlushInterval, "com.ixsadex.apollo.solr.buffer.flushInterval", config.solrBufferFlushInterval);
  }

  private int getBufferSize(Integer bufferSize) {
    return getOrConfig(bufferSize, "com.ixsadex.apollo.solr.buffer.size", config.solrBufferSize);
  }

  /**
   * A null or non-positive cluster value falls back to the config key, then to the default. For
   * example, a buffer size of 0 reads com.ixsadex.apollo.solr.buffer.size.
   */
  private int getOrConfig(Integer firstChoice, String configKey, int defvalue) {
    if (firstChoice != null && firstChoice > 0)
      return firstChoice;
    return config.getInt(configKey, defvalue);
  }

  public SearchClusterStore.Cache getSearchClusterCache() {
    return searchClusterCache;
  }

  /**
   * Looks up the SearchCluster and builds a SolrJ client instance for it.
   */
  private class SolrServerLoader extends CacheLoader<String, SolrClient> {
    /**
     * Asks the project client for the server version, which builds that client if it is not cached
     * yet. A version of 4.6.1 or newer selects JavaBin; 4.6.0, for example, selects XML. Errors
     * while reading the version fall back to XML, but a failure to build the client happens before
     * the try and propagates.
     */
    private boolean useJavaBin(SearchCluster sc) {
      com.ixsadex.apollo.solr.client.SolrClient solrClient = getSolrClientForSearchCluster(sc.getId());
      boolean res;
      try {
        String version = solrClient.getServerVersion().solrSpecVersion;
        if (solrClient.isServerVersionAtLeast(4,6,1)) {
          log.info("Solr server '"+solrClient.getBaseUri()+"' is "+version+", will use JavaBin protocol");
          res = true;
        } else {
          log.info("Solr server '"+solrClient.getBaseUri()+"' is "+version+", will use SolrXML protocol");
          res = false;
        }
      } catch (Exception e) {
        log.warn("Can't detect Solr version for SearchCluster "+sc.getConnectString()+", falling back to SolrXML protocol", e);
        res = false;
      }
      return res;
    }

    @Override
    public SolrClient load(String clusterId) throws Exception {
      ItemReadStore.ItemAndVersion<SearchCluster> scOrNot = searchClusterCache.getItem(clusterId);
      if (!scOrNot.isPresent())
        throw getItemNotFoundException(clusterId);

      final SearchCluster searchCluster = scOrNot.get();
      final boolean useJavaBin = useJavaBin(searchCluster);

      ResponseParser responseParser = (useJavaBin) ? new BinaryResponseParser() : new XMLResponseParser();
      RequestWriter requestWriter = (useJavaBin) ? new BinaryRequestWriter() : new RequestWriter();

      // The standalone branch points an authenticated HttpSolrClient at the connect string; the
      // writer and parser are set again after build.
      if (!searchCluster.isCloud()) {
        HttpSolrClient server = new AuthenticatedHttpSolrClient.Builder()
            .withAuthContext(getAuthContext(searchCluster))
            .withBaseSolrUrl(searchCluster.getConnectString())
            .withHttpClient(httpClient)
            .withResponseParser(responseParser)
            .build();
        server.setRequestWriter(requestWriter);
        server.setParser(responseParser);
        return server;
      }

      // it's SolrCloud ...
      CloudSolrClient server = new CloudSolrClient.Builder()
          .withZkHost(searchCluster.getConnectString())
          .withHttpClient(httpClient)
          .withLBHttpSolrClientBuilder(new LBHttpSolrClient.Builder()
              .withHttpClient(httpClient)
              .withHttpSolrClientBuilder(new AuthenticatedHttpSolrClient.Builder()
              .withResponseParser(responseParser)
              .withAuthContext(getAuthContext(searchCluster))
              .withHttpClient(httpClient)))
          .build();
      // For cloud clusters the connect string is used as the ZooKeeper host. The load-balancing
      // client and each per-node client carry the cluster's auth context and share httpClient.
      server.setRequestWriter(requestWriter);
      server.setParser(responseParser);

      // The ZooKeeper timeouts are only overridden when the cluster record sets them; otherwise
      // SolrJ's defaults apply.
      if (searchCluster.getZkClientTimeout() != null)
        server.setZkClientTimeout(searchCluster.getZkClientTimeout());

      if (searchCluster.getZkConnectTimeout() != null)
        server.setZkConnectTimeout(searchCluster.getZkConnectTimeout());
      return server;
    }
  }

  /**
   * Takes its base URL from the cached project client and builds a new authenticated client on
   * each call, with a binary parser and without the shared httpClient, so the caller owns the
   * result.
   */
  public HttpSolrClient getHttpSolrClient(SearchCluster searchCluster){

    AuthContext authContext = getAuthContext(searchCluster);
    String baseURL = getSolrClientForSearchCluster(searchCluster.getId()).getBaseUri();

    return new AuthenticatedHttpSolrClient.Builder()
            .withAuthContext(authContext)
            .withBaseSolrUrl(baseURL)
            .withResponseParser(new BinaryResponseParser())
            .build();
  }

  public HttpSolrClient getHttpSolrClient(String collectionId) {
    return getHttpSolrClient(getSearchCluster(collectionId));
  }

  public AuthContext getAuthContext(SearchCluster searchCluster) {
    return authContextComponent.getAuthContext(searchCluster);
  }

  /**
   * Flushes each cached buffering server synchronously and then commits it, waiting for the flush
   * and for a new searcher. A failed commit is logged and the loop goes on; syncFlush errors are
   * not caught.
   */
  public void flushBuffers() {
    for (BufferingSolrServer server : collectionToBufferingSolrServerCache.asMap().values()) {
      server.syncFlush();
      try {
        server.commit(true, true);
      } catch (Exception e) {
        log.warn("Could not commit", e);
      }
    }
  }
  /**
   * Invalidating fires the removal listeners, which close every cached client. Buffering servers
   * are dropped before the per-cluster clients they write through.
   */
  public void flushCaches() {
    collectionToBufferingSolrServerCache.invalidateAll();
    clusterToSolrServerCache.invalidateAll();
    clusterToSolrClientCache.invalidateAll();
    dasCache.invalidateAll();
    authContextComponent.invalidateAll();
  }

  /**
   * Touches only the cluster-keyed caches; buffering servers and strategies for collections on
   * this cluster keep their old clients until flushCollectionId or eviction.
   */
  public void flushSearchClusterId(String searchClusterId) {
    clusterToSolrClientCache.invalidate(searchClusterId);
    clusterToSolrServerCache.invalidate(searchClusterId);
    authContextComponent.invalidate(searchClusterId);
  }

  /**
   * Drops only the collection-keyed entries; the per-cluster clients stay cached.
   */
  public void flushCollectionId(String collectionId) {
    collectionToBufferingSolrServerCache.invalidate(collectionId);
    dasCache.invalidate(collectionId);
  }

  /**
   * Entry-point for polling for a working SolrClient instance for a particular search cluster.
   * The caller should provide a callback to be informed when a functioning client is available.
   */
  public void onSearchClusterAvailable(String searchClusterId, SolrClientAvailableCallback callback) {
    // getIfPresent never builds a client; when none is cached, the listener path builds it through
    // get on its next check.
    com.ixsadex.apollo.solr.client.SolrClient sc = clusterToSolrClientCache.getIfPresent(searchClusterId);
    try {
      if (solrClientIsAlive(sc))
        callback.onAvailable(sc);
      else
        addListenerInternal(searchClusterId, callback);
    } catch (SolrAPIException | IOException e) {
      addListenerInternal(searchClusterId, callback);
    }
  }

  /**
   * A client counts as alive when its system info call returns non-null; a null client is never
   * alive.
   */
  private boolean solrClientIsAlive(com.ixsadex.apollo.solr.client.SolrClient sc) throws SolrAPIException, IOException {
    // TODO: add a method on SolrClient that checks getInfoAPI().getSystemInfo() and extracts the values
    return (sc != null && sc.getInfoAPI().getSystemInfo() != null);
  }

  private void addListenerInternal(final String searchClusterId, final SolrClientAvailableCallback callback) {
    // Each registration adds a new Callable key, so registering twice for one cluster creates two
    // entries, and each may fire its callback. The Date records when the listener was added.
    listeners.put(new Callable<Boolean>() {
      public Boolean call() {
        try {
          com.ixsadex.apollo.solr.client.SolrClient solrClient = clusterToSolrClientCache.get(searchClusterId);
          if (solrClientIsAlive(solrClient)) {
            // An exception thrown by the callback is caught below and returns false, so the
            // callback can run again on the next check.
            callback.onAvailable(solrClient);
            return true; // execution should stop after calling this callback
          }
          else {
            log.debug("search cluster '" + searchClusterId + "' is not yet available: SolrClient is connecting but not yet alive");
          }
        } catch (Exception e) {
          log.debug("search cluster '" + searchClusterId + "' is not yet available: caught exception " + getDebugString(e));
        }
        return false;
      }
    }, new Date());
  }

  /**
   * Produces, for example, "class java.io.IOException: refused (caused by ...)", with the cause
   * part left out when there is none.
   */
  private String getDebugString(Exception e) {
    return e.getClass() + ": " + e.getMessage() + (e.getCause() != null ? " (caused by " + e.getCause() + ")" : "");
  }

  /** Any old-code that creates a SearchClusterComponent will need to call this! **/
  @PreDestroy
  public void shutdown() {
    // make sure all buffering SolrServers have sent their requests and closed threads
    flushBuffers();
    // Runs after flushBuffers so pending documents are sent before the removal listeners close the
    // clients.
    flushCaches();
  }

  /**
   * Calls each listener and collects those that returned true. Removal happens afterwards with the
   * key-and-value form of remove, so listeners added during the pass are kept for the next run,
   * and a thrown exception only logs and leaves that listener in place.
   */
  private class ListenerChecker implements Runnable {

    public void run() {
      Set<Map.Entry<Callable<Boolean>,Date>> toRemove = new HashSet<>();
      for (Map.Entry<Callable<Boolean>,Date> listener : listeners.entrySet()) {
        try {
          Boolean isAlive = listener.getKey().call();
          if (isAlive != null && isAlive)
            toRemove.add(listener);
        } catch (Exception e) {
          log.debug("Error while attempting to check a solr server's status: "+e.getMessage());
        }
      }

      // remove any listeners that were successful
      for (Map.Entry<Callable<Boolean>,Date> listener : toRemove)
        listeners.remove(listener.getKey(), listener.getValue());
    }
  }
  
  /**
   * Uses PartitionByTimeAssignmentStrategy only when the partitionByTime feature exists and is
   * enabled; otherwise it uses the default strategy on the collection's Solr name. The check and
   * the put are separate steps, so concurrent callers may each build a strategy, and the last put
   * is the one that stays cached.
   */
  public DocumentAssignmentStrategy getDocumentAssignmentStrategy(String collectionId) {
    DocumentAssignmentStrategy das = dasCache.getIfPresent(collectionId);
    if (das != null)
      return das;

    Collection collection = getCollection(collectionId);
    Optional<Feature> partitionByTimeOpt = collection.getFeature("partitionByTime");
    if (partitionByTimeOpt.isPresent()) {
      Feature partitionByTimeFeature = partitionByTimeOpt.get();
      if (partitionByTimeFeature.enabled) {
        das = 
            new PartitionByTimeAssignmentStrategy(
                getSolrClientForCollection(collectionId),
                PartitionByTimeFeature.fromFeature(partitionByTimeFeature),
                ignite,
                collectionId);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("{} is configured for {} but is not enabled, using default strategy.", 
              PartitionByTimeAssignmentStrategy.class.getSimpleName(), collectionId);
        }
      }
    }

    // fallback to default strategy
    if (das == null)
      das = new DefaultDocumentAssignmentStrategy(collection.solrParams.name);
    
    dasCache.put(collectionId, das);
    if (log.isDebugEnabled()) {
      log.debug("Cached instance of {} for {}", das.getClass().getSimpleName(), collectionId);
    }
    
    return das;
  }

  /**
   * All three collection events only drop the cached strategy; the buffering server for the
   * collection stays cached.
   */
  @Override
  public void onCollectionRemoved(String collectionId) {
    invalidateCachedDocumentAssignmentStrategy(collectionId);
  }

  @Override
  public void onCollectionAdded(String collectionId) {
    invalidateCachedDocumentAssignmentStrategy(collectionId);
  }

  @Override
  public void onCollectionUpdated(String collectionId) {
    invalidateCachedDocumentAssignmentStrategy(collectionId);
  }

  /**
   * A null id is ignored, because Guava caches reject null keys.
   */
  protected void invalidateCachedDocumentAssignmentStrategy(String collectionId) {
    if (collectionId != null) {
      dasCache.invalidate(collectionId);
      if (log.isDebugEnabled()) {
        log.debug("Removed DocumentAssignmentStrategy from cache for "+collectionId);
      }
    }
  }
  
  /**
   * Gets the Jersey client for the cluster id from the client component and registers it with the
   * auth context component on every call.
   */
  private Client getClientFromCache(SearchCluster searchCluster) {
    Client client =
      clientComponent.getOrCreateJerseyClient(searchCluster.getId());
    authContextComponent.registerClient(searchCluster, client);
    return client;
  }

  /**
   * Handed to the dependency manager in init once the default cluster's client answers.
   */
  public static interface DefaultSolrClient {
    com.ixsadex.apollo.solr.client.SolrClient getSolrClient();
  }

  /**
   * Invoked either at once by onSearchClusterAvailable or later from the ListenerChecker thread.
   */
  public static interface SolrClientAvailableCallback {
    public void onAvailable(com.ixsadex.apollo.solr.client.SolrClient solrClient);
  }
}
