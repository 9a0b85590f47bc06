/*
 * Records each search request either as a response signal or as a document in a search-logs Solr
 * collection, depending on per-collection settings cached for five minutes. log() reads those
 * settings through getSettings. On the log path it builds a SolrInputDocument, picks a time
 * partition when the logs collection uses one, and adds the document through the buffering Solr
 * server. On the signal path it converts the event into pipeline documents and offers them to one
 * bounded queue per signal collection, which one or more daemon Sender threads drain in batches
 * into the _signals_ingest pipeline. Senders are added while a queue is over half full, trimmed as
 * it drains and stopped after idling or when their collection is removed, and the sender map is
 * changed only while synchronized on itself.
 */
package com.ixsadex.apollo.component.solr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.SearchLogsConstants;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.SearchLogEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.pipeline.index.IndexPipelineComponent;
import com.ixsadex.apollo.pipeline.index.IndexPipelineRequestParameters;
import com.ixsadex.apollo.service.signal.SignalToPipelineComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.jctools.queues.QueueFactory;
import org.jctools.queues.spec.ConcurrentQueueSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is shared, and it registers itself as a collection listener so that removing a
 * signal collection stops that collection's senders.
 */
@Singleton
public class SearchLogger implements CollectionComponent.CollectionChangeAware {

  private static final Logger log = LoggerFactory.getLogger(SearchLogger.class);

  /**
   * Defaults used when the configured value is missing or below the minimum enforced in the
   * constructor.
   */
  static final int defaultMaxBatchSize = 500;
  static final int defaultMaxHoldBatchSecs = 5;
  static final int defaultMaxQueuedDocs = 10000;
  static final int defaultMaxSendersPerQueue = 3;

  /**
   * The per-collection decision of where a search request goes; at most one of logAsSignal() and
   * log() can be true, because the strategy holds a single value.
   */
  class SearchLogSettings {
    // if true, then these signals should be indexed into the signals collection
    boolean signalsEnabled;
    // if true, then these requests should be indexed into the search logs collection
    boolean logsEnabled;
    // how search logs should be indexed ...
    SearchLogsConstants.Strategy strategy;
    /**
     * A null strategy falls back to SIGNAL when signals are enabled and to LOG otherwise, so a
     * collection with neither feature gets LOG with logsEnabled false and records nothing.
     */
    SearchLogSettings(boolean signalsEnabled, SearchLogsConstants.Strategy strategy, boolean logsEnabled) {
      this.signalsEnabled = signalsEnabled;
      this.strategy = (strategy != null) ? strategy :
              (signalsEnabled ? SearchLogsConstants.Strategy.SIGNAL : SearchLogsConstants.Strategy.LOG);
      this.logsEnabled = logsEnabled;
    }
    boolean logAsSignal() {
      return signalsEnabled &&
              SearchLogsConstants.Strategy.SIGNAL.equals(strategy);
    }
    boolean log() {
      return logsEnabled &&
              SearchLogsConstants.Strategy.LOG.equals(strategy);
    }

    @Override
    public String toString() {
      return "SearchLogSettings{" +
              "signalsEnabled=" + signalsEnabled +
              ", logsEnabled=" + logsEnabled +
              ", strategy=" + strategy +
              '}';
    }
  }

  /**
   * Holds settings for up to 50 collections, and each entry expires five minutes after it was
   * written, so a change to a collection's features can take up to five minutes to affect logging.
   */
  private final Cache<String,SearchLogSettings> searchLogSettingsCache =
          CacheBuilder.newBuilder().maximumSize(50).expireAfterWrite(5, TimeUnit.MINUTES).build();

  private final SearchClusterComponent searchClusterComponent;
  private final IndexPipelineComponent indexPipelineComponent;
  private final ConfigurationComponent config;
  private ObjectMapper mapper;

  // maintains one bounded queue per signal collection, shared by a list of 1+ senders
  // so that senders can be added or removed on demand by threshold
  protected Map<String,List<Sender>> docToIndexSenderMap = new HashMap();
  /**
   * Read once in the constructor; maxQueuedDocs is both the queue capacity and the base for the
   * add and trim thresholds in logSearchSignal.
   */
  private int maxBatchSize;
  private int maxHoldBatchSecs;
  private int maxQueuedDocs;
  private int maxSendersPerQueue;

  @Inject
  public SearchLogger(SearchClusterComponent searchClusterComponent,
                      ConfigurationComponent config,
                      IndexPipelineComponent indexPipelineComponent,
                      ObjectMapper mapper,
                      CollectionComponent collectionComponent)
  {
    this.mapper = mapper;
    this.searchClusterComponent = searchClusterComponent;
    this.config = config;
    this.indexPipelineComponent = indexPipelineComponent;

    // Each value below its minimum is replaced by the default, not by the minimum; for example, a
    // configured max_batch_size of 5 becomes 500.
    this.maxBatchSize       = getIntFromConfigEnforceMin("search_logger.max_batch_size",  defaultMaxBatchSize, 10);
    this.maxHoldBatchSecs   = getIntFromConfigEnforceMin("search_logger.max_batch_hold_secs", defaultMaxHoldBatchSecs, 1);

    // for adding senders on demand
    this.maxQueuedDocs      = getIntFromConfigEnforceMin("search_logger.max_queued_docs", defaultMaxQueuedDocs, 100);
    this.maxSendersPerQueue = getIntFromConfigEnforceMin("search_logger.max_senders_per_queue", defaultMaxSendersPerQueue, 1);

    log.info("Created new SearchLogger with: maxSendersPerQueue={}, maxQueuedDocs={}", maxSendersPerQueue, maxQueuedDocs);

    // Without this registration, onCollectionRemoved would never run and the senders of a dropped
    // signal collection would keep going until they idle out.
    collectionComponent.addCollectionChangeListener(this);
  }

  /**
   * For example, the key search_logger.max_queued_docs set to 50 with minimum 100 logs a warning
   * and returns 10000.
   */
  private int getIntFromConfigEnforceMin(String key, int defaultValue, int minValue) {
    int value = config.getInt(key, defaultValue);
    if (value < minValue) {
      log.warn("{} cannot be less than {}! using default: {}", key, minValue, defaultValue);
      value = defaultValue;
    }

    return value;
  }

  /**
   * Entry point for each search request; any failure to store the record is only logged as a
   * warning, so it never propagates to the caller.
   */
  public void log(SearchLogEvent event) {

    SearchLogSettings settings = getSettings(event.collection);

    // The signal strategy takes precedence and returns early, so one request is never recorded
    // both ways.
    if (settings.logAsSignal()) {
      logSearchSignal(event);
      return;
    }

    if (!settings.log()) {
      return; // we don't have an enabled log strategy ...
    }

    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", event.id);
    doc.addField("collection_s", event.collection);
    doc.addField("q_txt", event.q);
    doc.addField("q_s", event.q);
    doc.addField("qtime_l", event.qtime);
    doc.addField("totaltime_l", event.totaltime);
    doc.addField("numdocs_l", event.numdocs);

    // A missing, empty or "NOW" timestamp is replaced with the current time in Solr format and
    // written back into the event, so the stored field and the partition choice below use the same
    // value.
    if (event.timestamp == null || event.timestamp.isEmpty() || "NOW".equals(event.timestamp)) {
      event.timestamp = DateUtils.solrFormat(System.currentTimeMillis());
    }
    doc.addField("timestamp_tdt", event.timestamp);
    doc.addField("httpmethod_s", event.httpMethod);

    // here we store the req params with a req_ prefix
    for (String key : event.params.keySet()) {
      // Each value of a multi-valued request parameter becomes a separate value of one field; for
      // example, fq=[a, b] adds a and b to req_fq_ss.
      for (String value : event.params.get(key)) {
        doc.addField("req_" + key + "_ss", value);
      }
    }

    if (!event.docIds.isEmpty()) {
      for (String docId : event.docIds) {
        doc.addField("docId_ss", docId);
      }
    }

    if (!event.ruleIds.isEmpty()) {
      for (String docId : event.ruleIds) {
        doc.addField("ruleId_ss", docId);
      }
    }

    try {
      // The logical logs collection name is used for the strategy, commitWithin and server
      // lookups, while the document itself may go to a partition of it.
      String searchLogsCollectionName = config.getSearchLogsCollectionName(event.collection);
      DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(searchLogsCollectionName);
      String collectionToIndexTo;
      // For a time-partitioned collection, a throwaway document holding only the timestamp field
      // is enough for the strategy to select or create the partition for that time.
      if (das instanceof PartitionByTimeAssignmentStrategy) {
        PipelineDocument pd = PipelineDocument.newDocument().setField(((PartitionByTimeAssignmentStrategy) das).getFeature().timestampFieldName, event.timestamp);
        collectionToIndexTo = das.getOrCreatePartitionForDoc(pd);
        log.debug("Selected partition {} for timestamp: {}", collectionToIndexTo, event.timestamp);
      } else {
          collectionToIndexTo = searchLogsCollectionName;
      }

      int commitWithin = searchClusterComponent.getCommitWithin(searchLogsCollectionName);
      // The inner catch covers the add itself, and the outer catch covers name, strategy and
      // partition lookups; both only warn.
      try {
        // Index into the search logs collection
          searchClusterComponent.getBufferingSolrServer(searchLogsCollectionName)
                  .add(collectionToIndexTo, Collections.singleton(doc), commitWithin);
      } catch (Exception e) {
        log.warn("Could not log search request", e);
      }
    } catch (Exception e) {
      log.warn("Could not log search request", e);
    }
  }

  /**
   * Runs on the request thread and only queues work; the actual indexing happens later on Sender
   * threads.
   */
  protected void logSearchSignal(SearchLogEvent event) {
    String signalCollection = null;
    Event e;
    try {
      // An event that cannot be converted is dropped after a warning.
      e = toEvent(event);
    } catch (RESTError re) {
      log.warn("Failed to convert SearchLogEvent " + event + " to Event due to: " + re, re);
      return;
    }

    List<PipelineDocument> docs = null;
    try {
      docs = SignalToPipelineComponent.transformSignalToPipelineDocs(Collections.singletonList(e), false);
    } catch (Exception exc) {
      log.warn("Failed to convert search log event into response signal doc: " + e, exc);
    }

    // A failed or empty transformation leaves nothing to queue, so the block below is skipped.
    if (docs == null || docs.isEmpty()) {
      log.trace("No docs for event: {}", e);
    }

    if (docs != null && !docs.isEmpty()) {
      signalCollection = config.getSolrSignalCollection(event.collection);
      if (signalCollection == null) {
        log.warn("Could not determine signal collection for {}", event.collection);
        return;
      }

      // Passed to newly created senders as their sleep between polls of an empty queue.
      int sleepBetweenPollMs = 300;
      log.trace("Queuing response signal for collection {}: {}", signalCollection, docs);

      try {
        // one bounded queue and 1+ background senders per signal collection
        Queue<PipelineDocument> docsToIndexQueue = null;
        // The map and every sender list are read and changed only under this lock; Sender threads
        // touch only their queue and their keepRunning flag.
        synchronized (docToIndexSenderMap) {
          List<Sender> senders = docToIndexSenderMap.get(signalCollection);
          // kinda complex logic only to clean-up stale senders in the event the collection was dropped
          if (senders != null) {
            // Senders flag themselves as stopped after idling, so stale ones are pruned here
            // before the queue is reused.
            List<Sender> stopped = senders.stream().filter((s) -> !s.keepRunning).collect(Collectors.toList());
            if (!stopped.isEmpty()) {
              senders = senders.stream().filter((s) -> s.keepRunning).collect(Collectors.toList());
              if (senders.isEmpty()) {
                // When every sender has stopped, the mapping is dropped, and the else branch below
                // creates a fresh queue and sender for this collection.
                docToIndexSenderMap.remove(signalCollection);
                log.debug("No more active senders for {}", signalCollection);
                senders = null;
              } else {
                log.debug("Removed {} inactive senders for {}", stopped.size(), signalCollection);
                docToIndexSenderMap.put(signalCollection, senders);
              }
            }
          }

          if (senders != null && !senders.isEmpty()) {
            // All senders of a collection share one queue, so taking it from the first sender is
            // enough.
            docsToIndexQueue = senders.get(0).queue;

            // for adding senders on-demand to avoid dropping events under short bursts of high traffic
            int currentSize = docsToIndexQueue.size();
            // With maxQueuedDocs 10000 and maxSendersPerQueue 3, a sender is added on a call that
            // finds more than 5000 queued docs and fewer than 3 senders; at most one sender is
            // added per call.
            if (currentSize > (maxQueuedDocs/2) && senders.size() < maxSendersPerQueue) {
              Sender sender = new Sender(docsToIndexQueue, sleepBetweenPollMs, indexPipelineComponent, maxBatchSize, signalCollection, senders.size());
              senders.add(sender);
              sender.start();
              log.debug("Added another background sender for {}; "+
                      "there are {} docs in the queue (capacity: {}) and {} sender threads", signalCollection, currentSize, maxQueuedDocs, senders.size());
            } else if (currentSize <= (maxQueuedDocs/3) && senders.size() > 2) {
              while (senders.size() > 2) {
                int idx = senders.size()-1;
                Sender removed = senders.remove(idx);
                // A removed sender sees the flag on its next loop, sends any batch it holds, and
                // exits.
                removed.keepRunning = false;
                log.debug("Removed superfluous sender {} for {} as queue only has {} (capacity: {}) docs now", idx, removed.signalCollection, currentSize, maxQueuedDocs);
              }
            } else if (currentSize <= (maxQueuedDocs/5) && senders.size() > 1) {
              while (senders.size() > 1) {
                int idx = senders.size()-1;
                Sender removed = senders.remove(idx);
                removed.keepRunning = false;
                log.debug("Removed superfluous sender {} for {} as queue only has {} (capacity: {}) docs now", idx, removed.signalCollection, currentSize, maxQueuedDocs);
              }
            }
          } else {
            log.info("Creating new queue for "+signalCollection);
            try {
              // A bounded multi-producer, multi-consumer queue; a creation failure is rethrown and
              // then caught by the outer catch, which only warns.
              docsToIndexQueue = QueueFactory.newQueue(ConcurrentQueueSpec.createBoundedMpmc(maxQueuedDocs));
            } catch (Throwable thr) {
              log.error("Failed to create a new queue due to: "+thr, thr);
              throw new RuntimeException(thr);
            }

            senders = new LinkedList<Sender>();
            Sender sender = new Sender(docsToIndexQueue, sleepBetweenPollMs, indexPipelineComponent, maxBatchSize, signalCollection, 0);
            senders.add(sender);
            sender.start();
            docToIndexSenderMap.put(signalCollection, senders);
            // Sums the senders across every collection, for the log message only.
            int numSenders = 0;
            for (List<Sender> tmp : docToIndexSenderMap.values())
              numSenders += tmp.size();

            log.debug("Created new bounded queue and background sender for {}; "+
                    "there are {} queues initialized with {} background sender tasks",
                    signalCollection, docToIndexSenderMap.size(), numSenders);
          }
        }

        // Offering happens outside the lock; when the queue is full, this event's remaining
        // documents are dropped and later events are still tried.
        for (PipelineDocument d : docs) {
          if (!docsToIndexQueue.offer(d)) {
            log.warn("Response signal queue for {} is full!", signalCollection);
            break;
          }

          if (log.isTraceEnabled()) {
            log.trace("Added doc " + d.getId() + " to queue for "+ signalCollection);
          }
        }
      } catch (Exception exc) {
        log.warn("Failed to schedule response signal indexing for "+signalCollection, exc);
      }
    }
  }

  /**
   * Builds the flat parameter map of a response signal; request parameters are copied last, so one
   * named like a built-in key (such as query) replaces that key's value.
   */
  protected Event toEvent(SearchLogEvent sle) throws RESTError {
    Map<String, Object> params = new HashMap<>();
    params.put("collection", sle.collection);
    params.put("query", sle.q); // TODO: what about filter queries?
    params.put("qtime", sle.qtime);
    params.put("totaltime", sle.totaltime);
    params.put("numdocs", sle.numdocs);
    // Zero or negative numdocs counts as an empty response.
    if (sle.numdocs > 0) {
      params.put("response_type", "results");
    } else {
      params.put("response_type", "empty");
    }
    params.put("http_method", (sle.httpMethod != null) ? sle.httpMethod : "GET");
    // Doc ids are joined into one comma-separated string, while rule ids and experiment variants
    // are kept as lists.
    if (!sle.docIds.isEmpty())
      params.put("doc_ids_s", StringUtils.join(sle.docIds, ','));
    if (!sle.ruleIds.isEmpty())
      params.put("rule_ids_ss", sle.ruleIds);
    if (!sle.experimentVariants.isEmpty())
      params.put("experiment_variant", sle.experimentVariants);

    if (sle.params != null) {
      // loop; keep the entire mv for params
      for (String param : sle.params.keySet()) {
        List<String> pval = sle.params.get(param);
        // Parameters with a null or empty value list are left out; the others keep all their
        // values.
        if (pval != null && !pval.isEmpty()) {
          params.put(param, pval);
        }
      }
    }

    // TODO: revisit the NOW my firm friend
    if (sle.timestamp == null || sle.timestamp.isEmpty() || "NOW".equals(sle.timestamp)) {
      // Same default as in log(): the current time is written back into the event.
      sle.timestamp = DateUtils.solrFormat(System.currentTimeMillis());
    }

    // The signal gets type "response" and keeps the search event's id and timestamp.
    return new Event(sle.id, null, sle.timestamp, "response", params);
  }

  /**
   * On a cache miss, reads the searchLogs and signals features of the collection; for example,
   * searchLogs enabled without a strategy param and signals disabled gives strategy SIGNAL, so
   * neither logAsSignal() nor log() holds and nothing is recorded.
   */
  private SearchLogSettings getSettings(String collection) {
    SearchLogSettings searchLogSettings = searchLogSettingsCache.getIfPresent(collection);
    if (searchLogSettings == null) {
        Collection coll = searchClusterComponent.getCollection(collection);

        Optional<Feature> maybeFeature = coll.getFeature("searchLogs");
        SearchLogsConstants.Strategy strategy = null;
        boolean logsEnabled = false;
        if (maybeFeature.isPresent()) {
            logsEnabled = maybeFeature.get().enabled;
            // A strategy param that is absent defaults to SIGNAL; a present value must match an
            // enum constant name exactly, or valueOf throws.
            strategy = SearchLogsConstants.Strategy.valueOf((String)maybeFeature.get().params.getOrDefault("strategy", SearchLogsConstants.Strategy.SIGNAL.toString()));
        }

        Optional<Feature> maybeSignals = coll.getFeature("signals");
        boolean signalsEnabled = maybeSignals.isPresent() && maybeSignals.get().enabled;

        searchLogSettings = new SearchLogSettings(signalsEnabled, strategy, logsEnabled);
        log.info("Caching search log settings for {}: {}", collection, searchLogSettings);
        searchLogSettingsCache.put(collection, searchLogSettings);
    }
    return searchLogSettings;
  }

  /**
   * A daemon thread draining one shared queue into batches, so it does not keep the JVM alive;
   * batchOfDocs and the counters belong to this thread alone.
   */
  class Sender extends Thread {
    Queue<PipelineDocument> queue;
    int pollQueueTimeMs;
    List<PipelineDocument> batchOfDocs;
    int batchSize;
    IndexPipelineComponent pipelineClient;
    long docsSentByMe = 0;
    String signalCollection;
    /**
     * Deadline in System.nanoTime() terms, set when the first document enters an empty batch.
     */
    long batchTimeout = -1;
    int senderIndex;
    /**
     * Volatile because logSearchSignal and onCollectionRemoved clear it from other threads.
     */
    volatile boolean keepRunning = true;

    Sender(Queue<PipelineDocument> queue,
           int pollQueueTimeMs,
           IndexPipelineComponent pipelineClient,
           int batchSize,
           String signalCollection,
           int senderIndex)
    {
      super("SearchLogs-"+signalCollection+"-"+senderIndex);
      this.setDaemon(true);
      this.queue = queue;
      this.pollQueueTimeMs = pollQueueTimeMs;
      this.pipelineClient = pipelineClient;
      this.batchSize = batchSize;
      batchOfDocs = new ArrayList<PipelineDocument>(batchSize);
      this.signalCollection = signalCollection;
      this.senderIndex = senderIndex;
      log.debug("Created new Sender {} for signal collection {}", senderIndex, signalCollection);
    }

    /**
     * The batch is cleared in the finally block even when sending fails, so failed documents are
     * dropped rather than retried.
     */
    private void sendBatch() {
      int currentSize = batchOfDocs.size();
      long startMs = System.currentTimeMillis();

      try {
        IndexPipelineRequestParameters indexParams = getIndexPipelineParamsForSignals(signalCollection, batchOfDocs);
        pipelineClient.indexPipelineDocument(indexParams);
        docsSentByMe += currentSize;
        long diffMs = System.currentTimeMillis() - startMs;
        log.debug("Sender {} sent batch of {} response signals to {} took {} ms; total sent: {}. Current queue depth: {}",
                senderIndex, currentSize, signalCollection, diffMs, docsSentByMe, queue.size());
      } catch (Exception exc) {
        log.warn("Sender "+senderIndex+" attempt to send "+currentSize+
                " response signals to remote index pipeline "+"_signals_ingest"+
                " for collection "+signalCollection+" failed due to: "+exc.getMessage(), exc);
      } catch (ComponentError componentError) {
        log.warn("Sender "+senderIndex+" attempt to send "+currentSize+
                " response signals to remote index pipeline "+"_signals_ingest"+
                " for collection "+signalCollection+" failed due to: "+componentError.getMessage(), componentError);
      } finally {
        batchOfDocs.clear();
      }
    }

    /**
     * throwOnError is set so that pipeline failures surface as exceptions caught in sendBatch; the
     * document list is passed as is, not copied.
     */
    private IndexPipelineRequestParameters getIndexPipelineParamsForSignals(String collection, List<PipelineDocument> docs) {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId("_signals_ingest");
      parameters.setCollectionId(collection);
      parameters.setSimulate(false);
      parameters.setEcho(false);
      parameters.setEchoMaxCount(null);
      parameters.setStats(false);
      parameters.setBufferDocsForSolr(true);
      parameters.setThrowOnError(true);
      parameters.setEventsCollection(null);
      parameters.setEventsPipeline(null);
      parameters.setEventTypes(null);
      parameters.setDocuments(docs);
      return parameters;
    }

    @Override
    public void run() {

      log.debug("Sender {} started running for collection {}", senderIndex, signalCollection);

      // Converts the outer maxHoldBatchSecs once; for example, 5 s becomes 5,000,000,000 ns.
      long maxHoldNanos = TimeUnit.NANOSECONDS.convert(maxHoldBatchSecs, TimeUnit.SECONDS);
      int emptyQueueCheck = 0;

      while (keepRunning) {
        // A non-blocking poll; an empty queue leads to the sleep below instead of waiting.
        PipelineDocument doc = queue.poll();
        if (doc != null) {
          emptyQueueCheck = 0;
          if (batchOfDocs.isEmpty()) {
            // Setting the deadline only for the first document means the batch's age counts from
            // its oldest document.
            batchTimeout = System.nanoTime() + maxHoldNanos;
          }
          batchOfDocs.add(doc);
        } else { // queue is currently empty
          ++emptyQueueCheck;

          try {
            // An interrupt is logged and cleared, and the loop carries on.
            Thread.sleep(pollQueueTimeMs);
          } catch (InterruptedException ie) {
            Thread.interrupted();
            log.warn("Sleeping sender thread "+senderIndex+" for "+signalCollection+" was interrupted ...");
          }

          if (!keepRunning) {
            break; // bail out if we got the signal to die while sleeping
          }
        }

        int currentSize = batchOfDocs.size();
        // With batchSize 500 and a 5 s hold, 500 queued docs go out at once, while a trickle is
        // sent about 5 s after its first doc, checked after each poll or 300 ms sleep.
        if (currentSize >= batchSize || (currentSize > 0 && System.nanoTime() > batchTimeout)) {
          if (log.isTraceEnabled()) {
            try {
              log.trace("Sending "+currentSize+" docs to index pipeline: " + SearchLogger.this.mapper.writeValueAsString(batchOfDocs));
            } catch (JsonProcessingException jpe) { // ignore
            }
          }
          sendBatch();
        }
        // The counter resets on every document, so 200 consecutive empty polls at 300 ms each
        // (about 60 s idle) end the thread; logSearchSignal later prunes it.
        if (emptyQueueCheck >= 200) { // no more work to do ...
          log.info("Stopping sender {} for collection {} due to lack of queued docs", senderIndex, signalCollection);
          keepRunning = false;
          break;
        }
      }

      // make sure any docs in-flight are sent
      if (!batchOfDocs.isEmpty()) {
        // Flushes a partial batch when the thread leaves the loop, whether it was stopped or ran
        // out of work.
        sendBatch();
      }

      log.info("Sender {} in thread {} ending after sending {} docs", senderIndex, Thread.currentThread().getName(), docsSentByMe);
    }
  }

  /**
   * The unsynchronized containsKey is a quick filter, and the removal runs under the lock; the
   * name only matches if it is a signal collection key of the map.
   */
  @Override
  public void onCollectionRemoved(String collectionName) {
    if (docToIndexSenderMap.containsKey(collectionName)) {
      synchronized (docToIndexSenderMap) {
        List<Sender> senders = docToIndexSenderMap.remove(collectionName);
        if (senders != null) {
          for (Sender next : senders)
            next.keepRunning = false;
          log.info("Stopped {} senders after signals collection {} was removed.", senders.size(), collectionName);
        }
      }
    }
  }

  @Override
  public void onCollectionAdded(String s) {
  }

  @Override
  public void onCollectionUpdated(String s) {
  }
}
