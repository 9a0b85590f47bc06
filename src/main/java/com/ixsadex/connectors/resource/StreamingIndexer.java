/*
 * Buffers pipeline documents from callers and sends them to a remote index pipeline on background
 * threads. put sorts each document into one of two bounded queues: a batch queue of whole
 * documents, or a streaming queue of serialized documents with no parser content type. start
 * launches a pool of consumers, four that post batches of up to 100 and eight that stream one
 * document per request, and each response's stats go to the shared stats helper. stop clears the
 * running flag under a write lock so no put can enqueue afterwards, waits for both queues to
 * drain, then shuts the pool down.
 */
package com.ixsadex.connectors.resource;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Queues;
import com.jayway.awaitility.Awaitility;
import com.jayway.awaitility.core.ConditionTimeoutException;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.connectors.ConnectorMetrics;
import com.ixsadex.connectors.pipeline.RemotePipelineStatsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingIndexer {

    /**
     * Pairs a document id with the serialized form of that document, ready for the streaming index
     * call.
     */
    private class ParserlessDoc {
        public String id;
        public InputStream inputStream;

        public ParserlessDoc(String id, InputStream inputStream) {
            this.id = id;
            this.inputStream = inputStream;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(StreamingIndexer.class);
    private static final int NUM_CONSUMER_THREADS = 4;
    private static final int BATCH_SIZE = 100;
    /**
     * Both queues are bounded, so put blocks when consumers fall behind and slows producers down.
     */
    private static final int STREAMING_QUEUE_CAPACITY = 400;
    /**
     * Milliseconds each drain waits for a batch to fill, which lets consumers recheck the running
     * flag at least that often.
     */
    private static final int BATCH_DRAIN_TIMEOUT = 100;
    /**
     * Read once from a system property, default 5; stop waits up to one minute less than this for
     * the queues to empty, then up to one more minute for the threads.
     */
    public static final Integer MAX_WAIT_IN_MINUTES =
            Integer.parseInt(System.getProperty("connectors.streamingIndexer.maxWaitTimeMin", "5"));

    private ExecutorService executorService;
    /**
     * Set by start and cleared by stop; consumers keep looping until it is false and their queue
     * is empty.
     */
    private AtomicBoolean running;
    /** Held for reading by put and for writing by stop while it clears running */
    private final ReentrantReadWriteLock putLock = new ReentrantReadWriteLock();
    private final ClientComponent clientComponent;
    private final BlockingQueue<PipelineDocument> docQueue = new LinkedBlockingQueue<>(STREAMING_QUEUE_CAPACITY);
    private final BlockingQueue<ParserlessDoc> parserlessDocQueue = new LinkedBlockingQueue<>(STREAMING_QUEUE_CAPACITY);

    private RemotePipelineStatsHelper statsHelper;

    public StreamingIndexer(ClientComponent clientComponent, ConnectorMetrics metrics) {
        this.clientComponent = clientComponent;
        running = new AtomicBoolean(false);
        statsHelper = new RemotePipelineStatsHelper(metrics);
    }

    /**
     * Null documents are ignored; everything else is either queued, which may block while a queue
     * is full, or dropped with a warning if the indexer is not running.
     */
    public void put(PipelineDocument document) {
        if (document == null) {
            return;
        }
        List<Command> commands = document.getCommands();
        if (LOG.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Id: ").append(document.getId());
            if (commands != null)
                builder.append(" Commands: ").append(commands);
            else
                builder.append(" No commands");
            LOG.debug("Streaming indexer put {}", builder.toString());
        }
        putLock.readLock().lock();
        try {
            if (running.get()) {
                // if the doc contains a parser field, then we cannot stream it.
                boolean emitStream = (commands == null || commands.isEmpty() || commands.contains(Command.COMMAND_ADD)) &&
                        document.getFirstFieldValue("_lw_parser_content_type_s") == null;

                if (emitStream) {
                    // Serialization happens here on the caller's thread, so consumers only forward
                    // the bytes.
                    parserlessDocQueue.put(new ParserlessDoc(document.getId(),
                            PipelineDocumentUtils.objectToInputStream(document)));
                } else {
                    docQueue.put(document);
                }
            } else {
                // Documents put after stop, or before start, are not indexed.
                LOG.warn("This document will not be send: [{}]", document.getId() == null ? document : document.getId());
            }
        } catch (InterruptedException e) {
            LOG.error("Interrupted when trying to put pipeline document on queue", e);
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            putLock.readLock().unlock();
        }
    }

    public void start(String pipelineId, String collectionId) {
        // compareAndSet makes a second start call a no-op while already running.
        if (running.compareAndSet(false, true)) {
            IndexPipelineClientResource resource = (IndexPipelineClientResource) clientComponent
                    .getResourceClient(IndexPipelineClientResource.class).get();
            // Twelve threads, exactly one for each of the four batch tasks and eight streaming
            // tasks, and each task runs until stop.
            executorService = Executors.newFixedThreadPool(NUM_CONSUMER_THREADS * 3);
            IntStream.range(0, NUM_CONSUMER_THREADS).forEach(i ->
                    executorService.submit(createIndexTask(resource, pipelineId, collectionId)));

            IntStream.range(0, NUM_CONSUMER_THREADS * 2).forEach(i ->
                    executorService.submit(createIndexStreamTask(resource, pipelineId, collectionId)));
            LOG.info("Streaming indexer started");
        }
    }

    public void stop() {
        boolean stopping;
        putLock.writeLock().lock();
        try {
            // Taking the write lock waits for any put that already holds the read lock to finish
            // enqueuing, so no document can enter a queue after this point.
            stopping = running.compareAndSet(true, false);
        } finally {
            putLock.writeLock().unlock();
        }
        if (stopping) {
            // shutdown only rejects new tasks; the running consumer loops carry on until their
            // queues are empty.
            executorService.shutdown();
            LOG.info("Streaming indexer stopping");

            LOG.info("Remaining documents in the docQueue: [{}]", docQueue.size());
            LOG.info("Remaining documents in the parserlessDocQueue: [{}]", parserlessDocQueue.size());
            try {
                // With the default of 5, this waits at most 4 minutes; a timeout is only logged
                // and shutdown continues.
                Awaitility.await().atMost(MAX_WAIT_IN_MINUTES - 1, TimeUnit.MINUTES)
                        .until(() -> (docQueue.isEmpty() && parserlessDocQueue.isEmpty()));
            } catch (ConditionTimeoutException e) {
                LOG.warn("Streaming indexer queues were not drained in time", e);
            }

            try {
                // Gives consumers time to finish a batch already in flight; the result of the wait
                // is not checked.
                executorService.awaitTermination(1, TimeUnit.MINUTES);
                LOG.info("All indexer threads are finished");
            } catch (InterruptedException e) {
                LOG.error("Streaming indexer Waited too long for to stop.", e);
            }
            // Interrupts any consumer still running after the waits above.
            executorService.shutdownNow();
            LOG.info("Streaming indexer stopped");
        }
    }

    public boolean isRunning() {
        return running.get();
    }


    /**
     * Shared consumer loop: drains up to batchSize items, sends them through method and records
     * the response stats. Any exception is logged and the loop continues, and because the batch is
     * cleared in finally, a failed batch is dropped, not retried.
     */
    private <T> void processQueue(BlockingQueue<T> queue, int batchSize,
                                  Function<List<T>, IndexPipelineStatResponse> method) {
        List<T> batch = new ArrayList<>();
        // Keeps consuming after stop until this queue is empty, so documents queued before stop
        // are still sent.
        while (isRunning() || !queue.isEmpty()) {
            try {
                // Waits up to the drain timeout for batchSize items and returns with fewer when
                // the time runs out, possibly none.
                Queues.drainUninterruptibly(queue, batch, batchSize, BATCH_DRAIN_TIMEOUT, TimeUnit.MILLISECONDS);
                if (!batch.isEmpty()) {
                    LOG.debug("Streaming indexer sending "+batch.size()+" documents to the buffered pipeline");
                    IndexPipelineStatResponse remoteResponse = method.apply(batch);
                    statsHelper.processCounters(remoteResponse.getStats());
                }
            } catch (Exception e) {
                LOG.error("Error when processing queue", e);
            } finally {
                batch.clear();
            }
        }
    }

    private Runnable createIndexStreamTask(IndexPipelineClientResource resource, String pipelineId, String collectionId) {

        // A batch size of 1 means each request streams exactly one serialized document with its
        // id.
        return () -> processQueue(parserlessDocQueue, 1, (list) -> {
            ParserlessDoc parserlessDoc = list.get(0);
            try {
                return resource.index(pipelineId, collectionId, false, false, null,
                        true, null, false, null, null, null,
                        null, null, true, true, "application/vnd.ixsadex-document", null,
                        parserlessDoc.inputStream, parserlessDoc.id);
            } catch (IOException | RESTError e) {
                // Wrapped unchecked so it can leave the lambda; processQueue logs it and moves on
                // to the next document.
                throw new RuntimeException("Cannot index", e);
            }
        });

    }

    private Runnable createIndexTask(IndexPipelineClientResource resource, String pipelineId, String collectionId) {
        // Sends up to BATCH_SIZE whole documents in a single request.
        return () -> processQueue(docQueue, BATCH_SIZE, (list) -> {
            try {
                return resource.indexPipelineDocument(pipelineId, collectionId, false, false, null,
                        true, null, false, null, null, null,
                        list, null);
            } catch (IOException | RESTError e) {
                throw new RuntimeException("Cannot index", e);
            }
        });
    }

    /**
     * Exposes the queues so tests can inspect what put enqueued.
     */
    @VisibleForTesting
    protected BlockingQueue<PipelineDocument> getDocQueue() {
        return docQueue;
    }

    @VisibleForTesting
    protected BlockingQueue<ParserlessDoc> getParserlessDocQueue() {
        return parserlessDocQueue;
    }
}
