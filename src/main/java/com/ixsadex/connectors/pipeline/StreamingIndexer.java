package com.ixsadex.connectors.pipeline;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Queues;
import com.jayway.awaitility.Awaitility;
import com.jayway.awaitility.core.ConditionTimeoutException;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.connectors.metrics.ConnectorMetrics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds documents to an index pipeline through two bounded queues. Documents that can be streamed
 * go one at a time through the parserless queue. All others are sent in batches of up to
 * BATCH_SIZE from the document queue. Each consumer thread waits for its own pipeline call, so it
 * has at most one call in flight.
 */
public class StreamingIndexer {

  /**
   * A document already serialized to a stream, kept with its id so the streaming call can pass
   * both.
   */
  class ParserlessDoc {
    public String id;
    public InputStream inputStream;

    public ParserlessDoc(String id, InputStream inputStream) {
      this.id = id;
      this.inputStream = inputStream;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(StreamingIndexer.class);

  /** Number of consumer threads that will process batches in the queue */
  private static final int NUM_CONSUMER_THREADS = Integer.parseInt(System.getProperty("connectors.streamingIndexer.NumThreads", "4"));

  /** How long, in milliseconds, to wait for a batch to fill up when draining a queue */
  private static final int BATCH_DRAIN_TIMEOUT = 100;

  /** Timeout parameters for executor services - used to shutdown & flush existing worker threads */
  private static final Integer MAX_WAIT_IN_MINUTES = Integer.parseInt(System.getProperty("connectors.streamingIndexer.maxWaitTimeMin","5"));

  /** The number of docs sent in a batch per consumer thread. */
  private static final int BATCH_SIZE = Integer.parseInt(System.getProperty("connectors.streamingIndexer.BatchSize", "100"));

  /** Capacity of each queue: one batch per consumer thread */
  private static final int STREAMING_QUEUE_CAPACITY = NUM_CONSUMER_THREADS * BATCH_SIZE;

  /** Enable retries for pipeline calls */
  static final String STREAMING_INDEXER_RETRIES_PROP = "connectors.StreamingIndexer.retries";

  private ExecutorService executorService;

  private ExecutorService asyncExecutorService;

  private AtomicBoolean running;
  /** Held for reading by put() and for writing by stop() while it clears running */
  private final ReentrantReadWriteLock putLock = new ReentrantReadWriteLock();
  private final ClientComponent clientComponent;
  private final BlockingQueue<PipelineDocument> docQueue;
  private final BlockingQueue<ParserlessDoc> parserlessDocQueue;

  private RemotePipelineStatsHelper statsHelper;

  private List<Future> workers = new ArrayList<>();

  /** Whether a failed pipeline call is retried once */
  private boolean enableRetries;

  /** Failsafe retry policy */
  private RetryPolicy retryPolicy;

  public StreamingIndexer(ClientComponent clientComponent, ConnectorMetrics metrics) {
    // Each queue holds at most NUM_CONSUMER_THREADS * BATCH_SIZE entries (4 * 100 = 400 by
    // default). When a queue is full, put() blocks the caller, which slows producers down to the
    // pipeline's pace.
    this(clientComponent, metrics, new LinkedBlockingQueue<>(STREAMING_QUEUE_CAPACITY), new LinkedBlockingQueue<>(STREAMING_QUEUE_CAPACITY));
  }

  public StreamingIndexer(ClientComponent clientComponent,
                          ConnectorMetrics metrics,
                          BlockingQueue<PipelineDocument> docQueue,
                          BlockingQueue<ParserlessDoc> parserlessDocQueue) {
    this.clientComponent = clientComponent;
    this.docQueue = docQueue;
    this.parserlessDocQueue = parserlessDocQueue;
    this.running = new AtomicBoolean(false);
    this.statsHelper = new RemotePipelineStatsHelper(metrics);

    this.enableRetries = Boolean.parseBoolean(System.getProperty(STREAMING_INDEXER_RETRIES_PROP, "false"));
    // Only RuntimeException is retried. Both index tasks wrap every Throwable in one, so any
    // pipeline failure qualifies. With retries off, withMaxRetries(0) still makes one attempt.
    // With retries on, there is one more attempt after 5 seconds.
    this.retryPolicy = new RetryPolicy()
                      .retryOn(RuntimeException.class)
                      .withDelay(5, TimeUnit.SECONDS)
                      .withMaxRetries(enableRetries ? 1 : 0);
  }

  /**
   * Called by connectors code, will put the document in the buffer to be processed by the indexer.
   * Documents without commands or with an add command, and without a parser content type field,
   * are streamed to the pipeline through the parserless queue; all others go to the batched document queue.
   * Interruptions are logged and the interrupt status is kept.
   * @param document Document to be streamed to the pipeline
   */
  public void put(PipelineDocument document) {
    // A null document is dropped without logging.
    if (document == null) return;

    List<Command> commands = document.getCommands();
    if(LOG.isDebugEnabled()) {
      final StringBuilder builder = new StringBuilder();
      builder.append("Id: ").append(document.getId());
      if(commands != null) {
        builder.append(" Commands: ").append(commands);
      }  else {
        builder.append(" No commands");
      }
      LOG.debug("Streaming indexer put {}", builder.toString());
    }

    putLock.readLock().lock();
    try {
      // Once stopped, documents are logged and dropped rather than queued, so nothing is added
      // after stop() has begun draining.
      if (running.get()) {
        // if no command and an add command are both ok for emitting a document directly to the parserless pipeline
        boolean emitStream = (commands == null || commands.isEmpty() || commands.contains(Command.COMMAND_ADD)) &&
            document.getFirstFieldValue("_lw_parser_content_type_s") == null;

        // A command list with no add, such as only a delete, goes to the batched queue. So does a
        // document carrying the parser content type field, even when it has an add.
        if (emitStream) {
            // parserless docs put directly into the parserless queue
            putIntoQueue(new ParserlessDoc(document.getId(), PipelineDocumentUtils.objectToInputStream(document)), parserlessDocQueue);
        } else {
          // everything else, queue for batches
          putIntoQueue(document, docQueue);
        }
      } else {
        LOG.warn("This document will not be sent: [{}]",
            document.getId() == null ? document : document.getId());
      }
    } catch (InterruptedException e) {
      // In this case the document is not queued.
      LOG.error("Interrupted when trying to put pipeline document on queue", e);
      Thread.currentThread().interrupt();
    } finally {
      putLock.readLock().unlock();
    }
  }

  /** Starts the indexer, creates multiple threads that will process messages in the queue, in batches */
  public void start(String pipeline, String collection) {
    // The compareAndSet makes start run once until stop(). Later calls do nothing, including their
    // pipeline and collection.
    if (running.compareAndSet(false, true)) {

      IndexPipelineClientResource indexPipelineResource =
          clientComponent.getResourceClient(IndexPipelineClientResource.class).get();

      // Sized to hold exactly the N batch consumers plus the 2N streaming consumers submitted
      // below. Every consumer gets its own thread; with the default of 4 that is 4 + 8 = 12.
      executorService = Executors.newFixedThreadPool(NUM_CONSUMER_THREADS * 3);

      // should always be available, each indexing task can block when many files are sent at the same time.
      asyncExecutorService = Executors.newFixedThreadPool(NUM_CONSUMER_THREADS * 3);

      IntStream.range(0, NUM_CONSUMER_THREADS)
               .forEach(i -> workers.add(executorService.submit(createIndexTask(indexPipelineResource, pipeline, collection))));

      IntStream.range(0, NUM_CONSUMER_THREADS * 2)
               .forEach(i -> workers.add(executorService.submit(createIndexStreamTask(indexPipelineResource, pipeline, collection))));
      LOG.info("Streaming indexer started");
    }
  }

  /** Stops the indexer. Drains the queue and shuts down the thread pool */
  public void stop() {
    // running is cleared first. The consumer loops in processQueue then end as soon as their queue
    // is empty, and put() stops accepting documents.
    boolean stopping;
    putLock.writeLock().lock();
    try {
      stopping = running.compareAndSet(true, false);
    } finally {
      putLock.writeLock().unlock();
    }
    if (stopping) {
      try {

        // Accepts no new tasks but lets the running consumers finish draining.
        executorService.shutdown();

        // log the number of pending documents before waiting for the queues to drain
        LOG.info("Streaming indexer stopping");
        LOG.info("Remaining documents in the docQueue: [{}]", docQueue.size());
        LOG.info("Remaining documents in the parserlessDocQueue: [{}]", parserlessDocQueue.size());

        // wait until both queues are drained and the worker threads have finished
        try {
          // Waits up to MAX_WAIT_IN_MINUTES - 1 minutes here. Together with the one-minute
          // awaitTermination below, the total is about MAX_WAIT_IN_MINUTES (default 4 + 1 = 5).
          Awaitility.await().atMost(MAX_WAIT_IN_MINUTES - 1, TimeUnit.MINUTES).until(() -> docQueue.isEmpty() && parserlessDocQueue.isEmpty() && executorService.isTerminated());
        } catch (ConditionTimeoutException e) {
          LOG.info("Remaining documents in the docQueue: [{}]", docQueue.size());
          LOG.info("Remaining documents in the parserlessDocQueue: [{}]", parserlessDocQueue.size());
          LOG.error("Timed out while waiting for index pipeline to finish processing of submitted documents. Try reducing " +
              "'connectors.streamingIndexer.BatchSize' (currently {}) or number of consumer threads 'connectors.streamingIndexer.NumThreads' (currently {}). Will try to force shutdown...",
              BATCH_SIZE, NUM_CONSUMER_THREADS, e);
        }

        // Shut down only after the wait, because draining consumers still submit their pipeline
        // calls to this pool.
        asyncExecutorService.shutdown();

        try {
          executorService.awaitTermination(1, TimeUnit.MINUTES);

          if (executorService.isTerminated()) {
            LOG.info("All indexer threads are finished");
          } else {
            LOG.warn("Waited {} minutes, but there are still running indexer threads, will try to interrupt...", MAX_WAIT_IN_MINUTES);
          }

        } catch (InterruptedException e) {
          LOG.error("Streaming indexer Waited too long for to stop.", e);
        }

      } finally {
        // In finally, so any consumer or pipeline call still running is interrupted even if the
        // waits above fail.
        executorService.shutdownNow();
        asyncExecutorService.shutdownNow();
        LOG.info("Streaming indexer stopped");
      }
    }
  }

  public boolean isRunning() {
    return running.get();
  }

  /**
   * Loops while running, or after stop while the queue still has entries, so queued documents are
   * sent before the consumer exits. A batch that still fails after retries is logged and dropped,
   * and the loop goes on to the next one.
   */
  private <T> void processQueue(BlockingQueue<T> queue, int batchSize, Function<List<T>, IndexPipelineStatResponse> method) {
    List<T> batch = new ArrayList<>();
    while (isRunning() || !queue.isEmpty()) {
      try {
        // Waits up to BATCH_DRAIN_TIMEOUT (100 ms) for batchSize entries. It may return fewer or
        // none, so an idle consumer re-checks isRunning about every 100 ms.
        drainNextBatchFromQueue(batch, queue, batchSize);
        if (!batch.isEmpty()) {
          LOG.debug("Streaming indexer sending " + batch.size() + " documents to the buffered pipeline");
          List<T> toSend = new ArrayList<>(batch);
          Future<IndexPipelineStatResponse> remoteResponseFuture = asyncExecutorService.submit(() ->
              Failsafe.with(retryPolicy).get(() -> method.apply(toSend)));

          try {
            IndexPipelineStatResponse remoteResponse = remoteResponseFuture.get();
            statsHelper.processCounters(remoteResponse.getStats());
          } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for index pipeline response. Please check 'connectors.streamingIndexer.BatchSize' (currently {}) and reduce it if necessary.", BATCH_SIZE);
          }
        }
      } catch (Throwable t) {
        // Catches failures from get(), including the wrapped pipeline exception once retries are
        // used up, so one bad batch does not end the consumer thread.
        LOG.error("Error when processing queue", t);
      } finally {
        batch.clear();
      }
    }
  }

  /**
   * Creates the task that grabs from the parserless queue and streams each document to the pipeline
   */
  private Runnable createIndexStreamTask(IndexPipelineClientResource resource, String pipeline, String collection) {
    // A batch size of 1 sends each streamed document in its own call. get(0) is always present
    // because processQueue applies the method only to a non-empty batch.
    return () -> processQueue(parserlessDocQueue, 1, (List<ParserlessDoc> list) -> {
      ParserlessDoc parserlessDoc = list.get(0);
      try {
        // Rewinds the stream so a repeated call sends the whole document again.
        if (parserlessDoc.inputStream instanceof ByteArrayInputStream) {
          parserlessDoc.inputStream.reset();
        }
        return resource.index(pipeline, collection, false, false, null, true, null, false, null, null, null,
            null, null, true, true, "application/vnd.ixsadex-document", null, parserlessDoc.inputStream, parserlessDoc.id);
      } catch (Throwable t) {
        // Wrapped so the retry policy, which only retries RuntimeException, also covers checked
        // failures.
        throw new RuntimeException(t);
      }
    });
  }


  private Runnable createIndexTask(IndexPipelineClientResource resource, String pipeline, String collection) {
    // Sends up to BATCH_SIZE documents in one call.
    return () -> processQueue(docQueue, BATCH_SIZE, (List<PipelineDocument> list) -> {
      try {
        return resource.indexPipelineDocument(pipeline, collection, false, false, null, true, null, false, null, null, null, list, null);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    });
  }

  @VisibleForTesting
  protected BlockingQueue<PipelineDocument> getDocQueue() {
    return docQueue;
  }

  @VisibleForTesting
  protected BlockingQueue<ParserlessDoc> getParserlessDocQueue() {
    return parserlessDocQueue;
  }

  @VisibleForTesting
  protected List<Future> getWorkers() {
    return workers;
  }

  /**
   * Wrapper methods that allow injecting behavior in tests
   */
  @VisibleForTesting
  <T> void putIntoQueue(T input, BlockingQueue<T> queue) throws InterruptedException {
    // put() blocks while the queue is full.
    queue.put(input);
  }

  @VisibleForTesting
  <T> void drainNextBatchFromQueue(List<T> batch, BlockingQueue<T> queue, int batchSize) {
    // Interruptions during the wait are deferred rather than thrown, so the consumer loop only
    // ends through the running/empty check.
    Queues.drainUninterruptibly(queue, batch, batchSize, BATCH_DRAIN_TIMEOUT, TimeUnit.MILLISECONDS);
  }
}
