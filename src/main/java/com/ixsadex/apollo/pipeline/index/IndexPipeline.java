package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline over PipelineDocument; construction only forwards to the base pipeline.
 */
public class IndexPipeline extends Pipeline<PipelineDocument> {

  private static final Logger LOG = LoggerFactory.getLogger(IndexPipeline.class);

  public IndexPipeline(String instanceId,
                       String pipelineId,
                       List<StageConfig> stageConfigs,
                       StageFactory<PipelineDocument> stageFactory,
                       MetricRegistry globalMetricRegistry,
                       MetricRegistry metricRegistry,
                       ConfigurationComponent configurationComponent,
                       Map<String, String> initialProperties)
  {
    super(instanceId, pipelineId, stageConfigs, stageFactory, globalMetricRegistry, metricRegistry, configurationComponent, initialProperties);
  }

  /**
   * Allows us to spool a PipelineDocument from an input source into an output iterator so that documents may
   * be supplied to an outgoing client connection.
   */
  @VisibleForTesting
  public static class PipelineDocumentIterator implements Iterator<PipelineDocument> {

    final BlockingQueue<PipelineDocument> queue;
    /**
     * The end marker is compared by identity, so the producer must enqueue this exact instance and
     * not an equal copy.
     */
    final PipelineDocument poisonPill;
    final Future<?> producerFuture;
    final long timeout;
    PipelineDocument next;
    /**
     * True once the buffered document has been handed out. hasNext leaves it false so repeated
     * calls do not consume queue entries.
     */
    boolean needNext = true;

    public PipelineDocumentIterator(BlockingQueue<PipelineDocument> queue,
                                    PipelineDocument poisonPill,
                                    Future<?> producerFuture,
                                    long timeout)
    {
      this.queue = queue;
      this.poisonPill = poisonPill;
      this.producerFuture = producerFuture;
      this.timeout = timeout;
    }

    @Override
    public boolean hasNext() {
      // May block for up to timeout milliseconds while waiting for the producer.
      maybeReadNext();
      if (next == poisonPill)
        return false;
      return true;
    }

    @Override
    public PipelineDocument next() {
      maybeReadNext();
      if (next == poisonPill)
        throw new NoSuchElementException("No more documents left to consume");
      needNext = true;
      return next;
    }

    private void maybeReadNext() {
      // Checks the producer first, so a failed producer is reported before blocking on an empty
      // queue.
      checkProducerState();

      if (needNext) {

        // allow us to timeout if we're blocked waiting for something to read
        // this happens if the pipeline errors out, or waits idle for beyond timeout
        try {
          next = queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
          LOG.error("Bummer, we had an error", ie);
          Thread.currentThread().interrupt();
          next = poisonPill;
          throw Throwables.propagate(ie);
        }

        // bail if we waited for data longer than the timeout period
        if (next == null) {
          // Checks the producer again, so a failure during the wait is thrown instead of ending
          // quietly as a timeout.
          checkProducerState();
          LOG.warn("Bummer, we timed out");
          next = poisonPill;
        }

        // don't wait for the next doc next time
        needNext = false;

      }
    }

    private void checkProducerState() {
      // Normal completion changes nothing here, so documents still queued keep draining until the
      // marker or a timeout.
      if (producerFuture.isDone() || producerFuture.isCancelled()) {
        try {
          producerFuture.get();
        } catch (InterruptedException ie) {
          next = poisonPill;
          // Failures are rethrown unchecked from hasNext or next. The Future stays failed, so
          // later calls throw again.
          Throwables.propagate(ie);
        } catch (ExecutionException ee) {
          next = poisonPill;
          Throwables.propagate(ee);
        } catch (CancellationException ce) {
          // this isn't an error condition
          // we are likely shutting down the pipeline in a controlled fashion
          next = poisonPill;
          // Cancellation ends iteration without an error. Clearing needNext stops the following
          // poll from replacing the marker.
          needNext = false;
        }
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
  }
}
