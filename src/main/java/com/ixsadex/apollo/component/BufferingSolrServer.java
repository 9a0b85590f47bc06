/*
 * Buffers Solr documents given to the add methods in a lock-free queue and sends them to a
 * delegate SolrClient in batches, one add per target collection. A flush starts when the buffered
 * count reaches maxBufferSize, when a task on a shared scheduler finds the last flush older than
 * maxFlushInterval, on an explicit flush or syncFlush, before any commit or optimize request, and
 * on close. A semaphore with `concurrency` permits bounds how many flushes run at once, and
 * syncFlush takes every permit to wait for in-flight flushes. The MDC captured when each document
 * was added is merged and installed while its batch is sent. The add methods return a fresh
 * UpdateResponse carrying only elapsed time, never the delegate's response.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BufferingSolrServer extends SolrClient {

    private static final long serialVersionUID = -5916193552596868782L;
    private final static Logger log = LoggerFactory.getLogger(BufferingSolrServer.class);

    /**
     * Receives every batched add from flushNoLock and every request passed through request(),
     * unchanged.
     */
    protected final SolrClient delegate;
    protected final int maxBufferSize;
    protected final long maxFlushInterval;

    /**
     * The queue and the counter are updated separately: add() enqueues first and increments after,
     * so the counter can briefly lag the queue; flushNoLock uses the counter, not the queue, to
     * bound how many items it drains.
     */
    private final Queue<Doc> buffer;
    private final transient AtomicInteger bufferSize;
    private Collection<Meter> addMeters = new ArrayList<Meter>(2);
    private Histogram docsPerRequestHisto;
    /**
     * Read by the Flusher on an executor thread, hence volatile; flushNoLock resets it at the
     * start of every flush, even one that finds nothing to send.
     */
    private volatile long lastFlush = System.currentTimeMillis();
    /**
     * Starts with `concurrency` permits; flush holds one while sending and syncFlush briefly holds
     * them all.
     */
    private final Semaphore semaphore;
    private final int concurrency;
    private final ScheduledFuture<?> scheduledFuture;
    private final String defaultSolrCollection;

    /**
     * Static, so all instances share these three daemon threads; each instance schedules its own
     * Flusher on it.
     */
    protected final static transient ScheduledExecutorService flushExecutor =
            Executors.newScheduledThreadPool(3, new ThreadFactoryBuilder().setNameFormat("solr-flush-%d").setDaemon(true).build());

    public BufferingSolrServer(SolrClient delegate, int maxBufferSize, long maxFlushIntervalMillis) {
        this(delegate, maxBufferSize, maxFlushIntervalMillis, 1, null, null, null, null);
    }

    public BufferingSolrServer(SolrClient delegate,
                               int maxBufferSize,
                               long maxFlushIntervalMillis,
                               int concurrency,
                               String searchClusterName,
                               String collectionId,
                               MetricRegistry metricRegistry, String defaultSolrCollection) {
        this.delegate = delegate;
        this.maxBufferSize = maxBufferSize;
        this.maxFlushInterval = maxFlushIntervalMillis;
        this.buffer = new ConcurrentLinkedQueue<Doc>();
        this.bufferSize = new AtomicInteger(0);
        this.concurrency = concurrency;
        this.semaphore = new Semaphore(concurrency);
        this.defaultSolrCollection = defaultSolrCollection;

        // periodically check whether buffered data has waited longer than maxFlushInterval
        long flushCheckInterval = Math.min(100L, maxFlushIntervalMillis);
        // Checks run every min(100, maxFlushInterval) ms, e.g. 1000 gives a check every 100 ms and
        // 40 gives one every 40 ms; a non-positive interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        scheduledFuture = flushExecutor.scheduleAtFixedRate(new Flusher(), flushCheckInterval, flushCheckInterval, TimeUnit.MILLISECONDS);
        // Without a registry no metrics are kept; with one, the global solr.add meter is always
        // registered, and the per-cluster meter and histogram only when searchClusterName is
        // given.
        if (metricRegistry != null) {
            if (collectionId != null) {
                addGauge(collectionId, metricRegistry);
            }
            if (searchClusterName != null) {
                this.addMeters.add(metricRegistry.meter(MetricRegistry.name("solr",
                        new String[]{searchClusterName, "add"})));
                this.docsPerRequestHisto =
                        metricRegistry.histogram(MetricRegistry.name("solr",
                                new String[]{searchClusterName, "docsPerRequest"}));
            }
            this.addMeters.add(metricRegistry.meter(MetricRegistry.name("solr",
                    new String[]{"add"})));
        }

    }

    /**
     * Registers a gauge reading the live buffer counter; register throws IllegalArgumentException
     * when the name already exists, e.g. a second instance with the same collectionId, and that is
     * only logged, so the first gauge stays in place.
     */
    private void addGauge(String collectionId, MetricRegistry metricRegistry) {
        try {
            metricRegistry.register(
                    MetricRegistry.name(BufferingSolrServer.class, new String[]{collectionId, "bufferSize"}),
                    new Gauge<Integer>() {
                        @Override
                        public Integer getValue() {
                            //noinspection UnnecessaryUnboxing
                            return bufferSize.intValue();
                        }
                    });
        } catch (IllegalArgumentException e) {
            log.warn("Failed to add a gauge to report buffer size. " +
                    "This is non-terminal, but may indicate a program error: {}", e.getMessage());
        }
    }

    /**
     * Flushes, then acquires all permits, which blocks until every flush running on other threads
     * has released its permit; the permits are returned at once, since the wait is the only goal.
     */
    public void syncFlush() {
        flush();
        try {
            semaphore.acquire(concurrency);
            semaphore.release(concurrency);
        } catch (InterruptedException e) {
            log.warn("Thread " + Thread.currentThread().getName() + " is interrupted while acquiring semaphore in BufferingSolrServer.flushSync", e);
        }
    }

    /**
     * Returns how many documents were sent, or 0 when interrupted while waiting for a permit;
     * callers must not hold a permit, or with concurrency 1 this blocks forever.
     */
    public int flush() {
        try {
            semaphore.acquire();
            try {
                return flushNoLock();
            } finally {
                semaphore.release();
            }
        } catch (InterruptedException e) {
            log.warn("Thread " + Thread.currentThread().getName() + " is interrupted while acquiring semaphore in BufferingSolrServer.flush", e);
            return 0;
        }

    }

    private int flushNoLock() {
        lastFlush = System.currentTimeMillis();

        if (buffer.isEmpty())
            return 0;

        // only send what is buffered now, in case new items are added while we iterate
        int size = bufferSize.get();

        BufferedDocsPerCollection bufferedDocsHelper = new BufferedDocsPerCollection();

        // Keeps the smallest non-negative commitWithin among drained docs: for values -1, 5000 and
        // 2000 it ends at 2000; if every doc has -1, -1 is passed on for the whole batch.
        int commitWithin = -1;
        // The caller's MDC is saved so that the merged per-document MDC installed below can be
        // undone after sending.
        Map oldMDC = org.slf4j.MDC.getCopyOfContextMap();
        Map mdc = new HashMap<>();
        int newSize;
        for (int i = 0; i < size; i++) {
            try {
                Doc doc = buffer.remove();
                bufferedDocsHelper.addDoc(doc);
                if (doc.commitWithin > -1) {
                    if (commitWithin > -1) {
                        commitWithin = Math.min(commitWithin, doc.commitWithin);
                    } else {
                        commitWithin = doc.commitWithin;
                    }
                }
                // Get mdc context for this document, if any
                if (null != doc.mdc) {
                    // Merged in drain order, so a later document's value wins for a shared key.
                    mdc.putAll(doc.mdc);
                }
            } catch (NoSuchElementException e) {
                // buffer is empty
                break;
            }
            // Stops once the counter reaches zero even if the queue still holds items, because
            // those were enqueued by an add() that has not yet incremented the counter.
            newSize = bufferSize.decrementAndGet();
            if (newSize <= 0)
                break;
        }

        int addCounter = bufferedDocsHelper.addCounter;

        //One, for all docs.
        MDC.setContextMap(mdc);
        // Any failure is logged and swallowed; the drained documents are already off the queue and
        // are not put back.
        try {
            if (addMeters != null) {
                for (Meter addMeter : addMeters) {
                    addMeter.mark(addCounter);
                }
            }

            if (docsPerRequestHisto != null) {
                docsPerRequestHisto.update(addCounter);
            }
            if (addCounter > 0) {
                bufferedDocsHelper.sendDocs(delegate, commitWithin);
            }
        } catch (Exception e) {
            log.error("Could not index documents!", e);
        }

        log.trace("Flushed {} documents", addCounter);
        // Restore MDC
        if (oldMDC == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(oldMDC);
        }
        return addCounter;
    }

    /**
     * Snapshots the caller's MDC once and shares that same map among all documents of one add
     * call.
     */
    private Collection<Doc> wrap(String solrCollection, Collection<SolrInputDocument> docs, int commitWithin) {
        List<Doc> newDocs = new ArrayList<Doc>(docs.size());
        Map mdcContext = MDC.getCopyOfContextMap();
        for (SolrInputDocument doc : docs) {
            newDocs.add(new Doc(solrCollection, doc, mdcContext, commitWithin));
        }
        return newDocs;
    }

    @Override
    public void close() throws IOException {
        // Cancels the periodic check, interrupting it if it is running, and then sends whatever is
        // left in one final flush.
        scheduledFuture.cancel(true);
        flush();
    }

    @Override
    public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
        return add(Collections.singleton(doc), commitWithinMs);
    }

    public UpdateResponse add(Collection<SolrInputDocument> docs) throws SolrServerException, IOException {
        return add(docs, -1);
    }

    @Override
    public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException {
        return add(defaultSolrCollection, docs, commitWithinMs);
    }

    @Override
    public UpdateResponse add(String solrCollection, Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException {
        UpdateResponse updateResponse = new UpdateResponse();
        long start = System.currentTimeMillis();
        // A null collection is treated as nothing to add and returns at once without buffering.
        if (docs == null) {
            updateResponse.setElapsedTime((System.currentTimeMillis() - start));
            return updateResponse;
        }

        // Append for later when we actually do the add
        buffer.addAll(wrap(solrCollection, docs, commitWithinMs));
        // Example: with maxBufferSize 100 and 95 buffered, adding 10 gives 105 and triggers a
        // flush on the caller's thread that drains up to 105 documents.
        int size = bufferSize.addAndGet(docs.size());
        log.trace("Scheduled {} documents to be added", docs.size());
        log.trace("Current buffer size is {}", size);

        // if the buffer has reached maxBufferSize or more, then flush
        if (size >= maxBufferSize) {
            flush();
        }

        updateResponse.setElapsedTime((System.currentTimeMillis() - start));
        return updateResponse;
    }

    public UpdateResponse add(String collection, SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
        return add(collection, Collections.singleton(doc), commitWithinMs);
    }

    @Override
    public NamedList<Object> request(final SolrRequest request, String collection) throws SolrServerException, IOException {
        // A commit or optimize first waits until all buffered documents are sent so it covers
        // them; every other request goes straight to the delegate, ignoring the buffer.
        if (request instanceof UpdateRequest) {
            UpdateRequest updateRequest = (UpdateRequest) request;
            AbstractUpdateRequest.ACTION action = updateRequest.getAction();
            if (action == AbstractUpdateRequest.ACTION.COMMIT || action == AbstractUpdateRequest.ACTION.OPTIMIZE) {
                syncFlush();
            }
        }
        return delegate.request(request, collection);
    }

    /**
     * Runs on the shared scheduler and catches exceptions, since an exception escaping a periodic
     * task stops its later runs.
     */
    class Flusher implements Runnable {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastFlush > maxFlushInterval) {
                try {
                    flush();
                } catch (Exception exc) {
                    log.warn("Exception flushing the buffer: " + exc);
                }
            }
        }
    }

    /**
     * Groups drained documents by target collection and counts them; the map is created on the
     * first document, so a pass that drains nothing sends nothing.
     */
    private class BufferedDocsPerCollection {
        Map<String, List<SolrInputDocument>> bufferedDocsByCollection;
        int addCounter = 0;
        void addDoc(Doc doc) {
            // add them in batches keyed by the target collection in Solr
          if (bufferedDocsByCollection == null ) bufferedDocsByCollection = new HashMap<String, List<SolrInputDocument>>();
          List<SolrInputDocument> docs = bufferedDocsByCollection.get(doc.solrCollection);
          if (docs == null) {
              docs = new ArrayList<SolrInputDocument>();
              bufferedDocsByCollection.put(doc.solrCollection, docs);
          }
          docs.add(doc.solrInputDocument);
          addCounter++;
        }

        /**
         * Sends one add per collection, all with the same commitWithin; the empty key goes through
         * the delegate's add without a collection, and an exception for one collection leaves the
         * later ones unsent.
         */
        void sendDocs(SolrClient delegate, int commitWithin) throws IOException, SolrServerException {
            if (bufferedDocsByCollection == null) return;
            for (Map.Entry<String, List<SolrInputDocument>> entry : bufferedDocsByCollection.entrySet()) {
                String solrColl = entry.getKey();
                if (!solrColl.isEmpty())
                    delegate.add(solrColl, entry.getValue(), commitWithin);
                else
                    delegate.add(entry.getValue(), commitWithin);
            }
        }
    }

    /**
     * Holds one buffered document with its target collection, the caller's MDC snapshot and its
     * commitWithin.
     */
    private class Doc {
        final SolrInputDocument solrInputDocument;
        final Map mdc;
        final int commitWithin;
        final String solrCollection;

        private Doc(String solrCollection, SolrInputDocument solrInputDocument, Map mdc, int commitWithin) {
            // A null collection becomes the empty string so it can be a map key and is routed to
            // the delegate's default collection in sendDocs.
            this.solrCollection = (solrCollection != null) ? solrCollection : EMPTY_COLLECTION;
            this.solrInputDocument = solrInputDocument;
            this.mdc = mdc;
            this.commitWithin = commitWithin;
        }
    }

    private static final String EMPTY_COLLECTION = "";
}
