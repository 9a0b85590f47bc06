/*
 * Keeps one embedded Solr server per collection, filled in the background by copying every
 * document of the remote collection, and hands it out only once that load has finished and been
 * verified. The first getEmbeddedSolrServer call for a collection creates a cache entry, starts an
 * async load on a two-thread daemon pool and returns empty. Later calls get the server only while
 * the entry is loaded. Ignite messages on the notification topic act on the same entries:
 * "updated" clears the entry and reloads it, and "removed" clears it and marks it so it is no
 * longer handed out. Each entry counts its loads, and only the newest load may publish its result.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.SolrUtils;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.util.EmbeddedSolrServerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.ignite.Ignite;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SidecarLookupComponent {
  private static final Logger log = LoggerFactory.getLogger(SidecarLookupComponent.class);

  public static final String NOTIFICATION_TOPIC = "embedded sidecar notifications";
  /**
   * Bounds the verification loop in loadEmbeddedFromRemote; with its 100 ms sleep, a load waits at
   * most about 1.5 s for the document count to match.
   */
  private static int MAX_ATTEMPTS = 15;

  private final SearchClusterComponent searchClusterComponent;
  private final SidecarDocLoader docLoader;

  /**
   * Keyed by collection id, with no size or expiry limit; nothing in this class removes entries,
   * so a removed collection stays as an entry marked removed.
   */
  private final Cache<String, EmbeddedSolrServerWithStatus> embeddedSolrCache =
      CacheBuilder.newBuilder().build();

  /**
   * Loads run on these two daemon threads; any further loads queue until a thread is free, and the
   * threads do not keep the JVM alive.
   */
  private final Executor executor =
      Executors.newFixedThreadPool(2, new ThreadFactoryBuilder()
          .setNameFormat("EmbeddedSidecarLoader-%d")
          .setDaemon(true)
          .build());

  @Inject
  public SidecarLookupComponent(SearchClusterComponent searchClusterComponent, final Ignite ignite, SidecarDocLoader docLoader) {
    this.searchClusterComponent = searchClusterComponent;
    this.docLoader = docLoader;
    // Registers a listener on this node for the notification topic within the cluster group that
    // SparkDriverUtils.apiNodeCluster returns.
    ignite.message(SparkDriverUtils.apiNodeCluster(ignite)).localListen(NOTIFICATION_TOPIC,
        (IgniteBiPredicate) (uuid, event) -> {
          if (event != null && event instanceof Notification) {
            log.debug("Event notification from Ignite: {}", event);
            Notification msg = (Notification)event;
            if (msg.collectionId != null) {
              // Only collections already requested on this node are acted on; a notification for
              // any other id is dropped, because its entry is created lazily on the next lookup.
              EmbeddedSolrServerWithStatus essWithStatus = getEmbeddedIfPresent(msg.collectionId);
              if (essWithStatus != null) {
                if ("updated".equals(msg.type)) {
                  essWithStatus.resetAsync(executor, docLoader);
                } else if ("removed".equals(msg.type)) {
                  essWithStatus.unload();
                }
              }
            }
          }
          // Returning true keeps the listener registered for later messages; returning false would
          // stop it.
          return true;
        });
  }

  public SolrClient getSolrClient(String collectionId) {
    return searchClusterComponent.getSolrClientForCollection(collectionId);
  }


  /**
   * Returns empty while a load is running, after a failed or empty load, and after removal; the
   * two classpath paths matter only on the first call for a collection.
   */
  public Optional<EmbeddedSolrServer> getEmbeddedSolrServer(String collectionId, String embeddedSolrConfigXmlOnClasspath, String solrXmlOnClasspath) {
    return getOrCreatedEmbedded(collectionId, embeddedSolrConfigXmlOnClasspath, solrXmlOnClasspath);
  }

  /**
   * Synchronized on the component, so it cannot interleave with entry creation in
   * getOrCreatedEmbedded.
   */
  protected synchronized EmbeddedSolrServerWithStatus getEmbeddedIfPresent(String collectionId) {
    return embeddedSolrCache.getIfPresent(collectionId);
  }

  /**
   * Synchronized so that two concurrent first calls for the same id cannot both create an entry
   * and start two loads.
   */
  protected synchronized Optional<EmbeddedSolrServer> getOrCreatedEmbedded(String collectionId, String solrconfigXmlOnClasspath, String solrXmlOnClasspath) {
    EmbeddedSolrServerWithStatus essWithStatus = embeddedSolrCache.getIfPresent(collectionId);
    if (essWithStatus != null) {
      return (essWithStatus.isLoaded()) ? Optional.of(essWithStatus.ess) : Optional.empty();
    }

    essWithStatus =
        new EmbeddedSolrServerWithStatus(collectionId, searchClusterComponent.getSearchCluster(collectionId).getConnectString(), solrconfigXmlOnClasspath, solrXmlOnClasspath);
    embeddedSolrCache.put(collectionId, essWithStatus);

    // lazy load of sidecar, we don't need to block awaiting readiness here
    essWithStatus.loadAsync(executor, docLoader);

    // The first call returns empty even if the load finishes immediately; the server is only
    // handed out on a later call.
    return Optional.<EmbeddedSolrServer>empty();
  }

  /**
   * Message announcing that the sidecar data of a collection was updated or removed
   */
  public static class Notification implements Serializable {

    private String collectionId;
    private String sourceUUID;
    private String type; // "updated" or "removed"

    public Notification() { }

    public Notification(String collectionId, String type, String sourceUUID) {
      this.collectionId = collectionId;
      this.type = type;
      this.sourceUUID = sourceUUID;
    }

    @Override
    public String toString() {
      return "SidecarLookupComponent.Notification{" +
          "collectionId='" + collectionId + '\'' +
          ", sourceUUID='" + sourceUUID + '\'' +
          ", type='" + type + '\'' +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Notification)) return false;
      Notification that = (Notification) o;
      return Objects.equals(collectionId, that.collectionId) &&
          Objects.equals(sourceUUID, that.sourceUUID) &&
          Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
      return Objects.hash(collectionId, sourceUUID, type);
    }
  }

  /**
   * Holds one collection's embedded server and its load state; all state is guarded by this
   * object's monitor, including the writes made by background loads.
   */
  private static class EmbeddedSolrServerWithStatus {

    String collectionId;
    String zkHost;
    String solrXmlOnClasspath;
    String solrconfigXmlOnClasspath;
    /**
     * True only after a non-empty, verified load from the current generation has published its
     * server.
     */
    boolean loaded;
    EmbeddedSolrServer ess;
    Exception loadFailedException = null;
    boolean removed = false;
    /**
     * Incremented by every loadAsync call; a background load publishes only if this value has not
     * changed since it started.
     */
    int generation = 0;

    EmbeddedSolrServerWithStatus(String collectionId, String zkHost, String solrconfigXmlOnClasspath, String solrXmlOnClasspath) {
      this.collectionId = collectionId;
      this.zkHost = zkHost;
      this.solrconfigXmlOnClasspath = solrconfigXmlOnClasspath;
      this.solrXmlOnClasspath = solrXmlOnClasspath;
      ess = null;
      loaded = false;
    }

    /**
     * Because removed stays true, isLoaded returns false and loadAsync starts nothing until
     * resetAsync clears the flag.
     */
    synchronized void unload() {
      close();

      loaded = false;
      removed = true;
    }

    synchronized boolean isLoaded() {
      return loaded && !removed;
    }

    /**
     * Clearing removed means an "updated" notification also brings back a collection that was
     * removed earlier.
     */
    synchronized void resetAsync(Executor threadPool, SidecarDocLoader docLoader) {
      log.info("Resetting EmbeddedSolrServer for "+collectionId);
      close();

      loaded = false;
      removed = false;

      // async reload
      loadAsync(threadPool, docLoader);
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods. It deletes all
     * documents and hard-commits instead of closing the server, and the reference is dropped in
     * finally even when the delete fails.
     */
    private void close() {
      try {
        // TODO: Ideally would have a deleteAll() on EmbeddedSolrServer or
        // at least given that it's embedded, we could just re-initialize the core container.
        if (ess != null) {
          ess.deleteByQuery("*:*");
          ess.commit(true, true);
        }
      } catch (Exception ignore) {
        log.warn("Failed to delete docs from EmbeddedSolrServer before reset for " + collectionId + " due to: " + ignore);
      } finally {
        ess = null;
      }
    }

    synchronized void loadAsync(Executor threadPool, SidecarDocLoader docLoader) {
      loaded = false;
      // Example: a load starts with gen 1, then a reset starts another with gen 2; when the first
      // finishes, 1 != 2, so its server is discarded and only the second can set ess.
      final int gen = ++generation;
      // When the entry is removed, no load is started, but the generation has already moved on, so
      // any load still running will not publish.
      if (!removed) {
        // spawn a new thread to load the embedded server
        CompletableFuture.runAsync(() -> {
          try {
            // The slow load runs outside the lock, so isLoaded and notification handling are not
            // blocked while it runs.
            EmbeddedSolrServer server = loadEmbeddedFromRemote(docLoader);
            synchronized (EmbeddedSolrServerWithStatus.this) {
              if (gen == generation) {
                ess = server;
                // A null server, which a load with no documents returns, leaves the entry
                // unloaded.
                loaded = (ess != null);
              }
            }
          } catch (Exception e) {
            log.error("Failed to load EmbeddedSolrServer for " + collectionId + " due to: " + e, e);
            synchronized (EmbeddedSolrServerWithStatus.this) {
              if (gen == generation) {
                // The failure is recorded and the entry stays unloaded; only the current
                // generation writes these fields.
                loadFailedException = e;
                ess = null;
              }
            }
          }
        }, threadPool);
      }
    }

    /**
     * Reads all docs from the remote Solr collection specified by zkHost and collection name and
     * indexes them into the EmbeddedSolrServer in alignment with the configuration specified in the
     * associated solrconfig.xml file
     */
    protected EmbeddedSolrServer loadEmbeddedFromRemote(SidecarDocLoader docLoader) throws Exception {
      // Takes a server from the shared factory, copies the documents in, then checks that a count
      // query sees at least as many as were indexed.
      RTimer timer = new RTimer();
      log.debug("Starting to load EmbeddedSolrServer for collection: {}", collectionId);
      EmbeddedSolrServer embeddedSolrServer =
          EmbeddedSolrServerFactory.singleton.getEmbeddedSolrServer(zkHost, collectionId, solrconfigXmlOnClasspath, solrXmlOnClasspath);
      int total = indexDocsIntoEmbedded(embeddedSolrServer, docLoader);
      log.debug("Indexed {} docs in embedded server for {}, verifying the index state ...", total, collectionId);

      // no docs loaded, so the embedded server isn't used
      if (total <= 0)
        return null;

      // verify the embedded index holds all loaded docs, retrying a few times
      long numFound = 0;
      int nAttempts = 0;
      boolean verified = false;
      // Each attempt commits and then counts; e.g. with total 2500 and a first count of 2000, the
      // loop sleeps 100 ms and tries again, up to 15 times.
      while (nAttempts < MAX_ATTEMPTS) {
        embeddedSolrServer.commit(true, true, true);
        QueryResponse response = embeddedSolrServer.query(new SolrQuery("*:*"));
        numFound = response.getResults().getNumFound();
        if (numFound >= total) {
          log.debug("Found expected {} docs in embedded server for {}", total, collectionId);
          verified = true;
          break;
        } else if (log.isDebugEnabled()) {
          log.debug("At attempt " + (nAttempts + 1) + " of " + MAX_ATTEMPTS + ", found docs in embedded server: [" + numFound + "]. Expected count: [" + total + "]");
        }
        ++nAttempts;
        Thread.sleep(100);
      }

      // An unverified index is wiped and an exception is thrown, which loadAsync catches and
      // records as the load failure.
      if (!verified) {
        // can't trust this embedded server, clear it
        try {
          embeddedSolrServer.deleteByQuery("*:*");
          embeddedSolrServer.commit(true, true);
        } catch (Exception ignore) {
        }

        throw new IllegalStateException("Found " + numFound + " docs in embedded but expected " + total
            + ". Can't trust the state of the embedded server!");
      }

      log.info("Took " + timer.getTime() + " ms to load " + total + " docs into embedded from remote collection: " + collectionId);
      return embeddedSolrServer;
    }

    /**
     * Streams every remote document into the embedded server in batches of 1000. E.g. 2500 docs:
     * the loop adds two full batches, the tail adds the last 500, and the method returns 2500.
     */
    protected int indexDocsIntoEmbedded(EmbeddedSolrServer embeddedSolrServer, SidecarDocLoader docLoader) throws Exception {

      SolrQuery loadDocsQuery = new SolrQuery("*:*");
      loadDocsQuery.set("collection", collectionId);
      Iterator<SolrDocument> docsToLoad = docLoader.streamDocsToLoad(this.zkHost, collectionId, loadDocsQuery);

      int total = 0;
      int maxBatchSize = 1000;
      List<SolrInputDocument> buffer = new ArrayList<>(maxBatchSize);
      while (docsToLoad.hasNext()) {
        SolrDocument doc = docsToLoad.next();
        // Without the remote _version_, the embedded index does not run an optimistic-concurrency
        // check against the remote value and assigns its own version.
        doc.removeFields("_version_");
        buffer.add(SolrUtils.convertToSolrInputDocument(doc, com.google.common.base.Optional.absent()));
        if (buffer.size() >= maxBatchSize) {
          total += buffer.size();
          embeddedSolrServer.add(buffer);
          buffer.clear();
        }
      }

      if (!buffer.isEmpty()) {
        total += buffer.size();
        embeddedSolrServer.add(buffer);
        buffer.clear();
      }

      log.debug("Loaded {} docs into embedded from {}", total, collectionId);

      // One commit and an optimize down to a single segment, done only when documents were added.
      if (total > 0) {
        // single commit and optimize after loading the index locally
        embeddedSolrServer.commit(true, true);
        embeddedSolrServer.optimize(true, true, 1);
      }

      return total;
    }
  }
}
