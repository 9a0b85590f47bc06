/*
 * Runs a temporary copy of a DataSource as a sampling job and collects a bounded number of its
 * documents within a bounded time. The constructor derives the temporary DataSource. start
 * registers it and starts its job with a processor that offers each document to a caller-supplied
 * queue. sample polls that queue until the sample is full, the time runs out or the job leaves
 * RUNNING. The CleanupTask returned by start must be run afterwards to stop the job, close the
 * processor and remove the temporary DataSource; sample does this in a finally block.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceSampler {
  private static final Logger logger = LoggerFactory.getLogger(DataSourceSampler.class);

  /**
   * Sample size bounds; limit() turns null into the default and clamps the result to [MIN_LIMIT,
   * MAX_LIMIT].
   */
  private static final Integer DEFAULT_LIMIT = 25;
  private static final Integer MIN_LIMIT = 1;
  private static final Integer MAX_LIMIT = 100;

  /**
   * Wait bounds in seconds, converted to milliseconds by normalizeWait.
   */
  private static final Integer DEFAULT_WAIT_TIME = 30;
  private static final Integer MIN_WAIT_TIME = 5;
  private static final Integer MAX_WAIT_TIME = 45;

  /**
   * Passed as the last argument of stopJob in CleanupTask.
   */
  public static final int CONNECTOR_JOB_STOP_WAIT_TIME_MS = 2500;

  private final DataSource ds;
  private final ConnectorManager connectorManager;
  private final ConnectorRegistry connectorRegistry;

  public DataSourceSampler(ConnectorManager connectorManager, ConnectorRegistry connectorRegistry, DataSource ds, String parserConfigKeyId) {
    // Rebinding the parameter means every ds below, including ds.getId() on the right-hand side,
    // refers to the new DataSource. The suffix gives the sample its own id, collection and
    // pipeline; for example, id "orders" becomes "orders_samplelw_tmp".
    ds = new DataSource(ds);
    ds.setId(ds.getId() + "_samplelw_tmp");
    ds.setCollection(ds.getCollection() + "_samplelw_tmp");
    ds.setPipeline(ds.getPipeline() + "_samplelw_tmp");
    // With a null parser id, the parser of the source DataSource is kept.
    if (parserConfigKeyId != null) {
      ds.setParserId(parserConfigKeyId);
    }
    ds.setDescription("tmp-ds-for-data-sample-purposes-only");
    this.ds = ds;
    this.connectorManager = connectorManager;
    this.connectorRegistry = connectorRegistry;
  }

  public String getId() {
    return ds.getId();
  }

  /**
   * Starts a data source sample job with a pipeline processor to perform logic on each document
   * @param q blocking queue to manage the pipeline processing
   * @return CleanupTask to properly shutdown the sample job
   * @throws Exception
   */
  public CleanupTask start(BlockingQueue<PipelineDocument> q) throws Exception {
    // Declared outside the try so the cleanup in the catch can reach it; it stays null when the
    // connector lookup throws.
    Connector connector = null;
    // Created before the try so the cleanup task can finish and close it even when startup fails.
    SamplingPipelineProcessor pp = new SamplingPipelineProcessor(q);

    try {
      connector = getConnector();

      // A leftover job under the same temporary id that is still registered but not running is
      // reset and removed before the new one is added; a running one is left in place.
      JobStatus status = connectorManager.getStatus(this.ds.getId());
      if (status != null && !status.getState().equals(JobStatus.State.RUNNING) && connectorManager.exists(this.ds.getId())) {
        logger.warn("Removing stale Sampler DataSource [{}]", this.ds.getId());
        connector.reset(this.ds.getId());
        connector.removeJob(this.ds.getId());
        connectorManager.removeDataSource(this.ds.getId(), true);
      }

      // The DataSource is persisted before startJob, which is handed this same ds.
      persistDataSource();
      startJob(connector, pp);
    } catch (DataSourceSampler.AddDataSourceException e) {
      throw e;
    } catch (DataSourceSampler.InvalidConnectorException | JobStartException e) {
      new CleanupTask(pp, ds, connectorManager, connector).run();
      throw e;
    }

    // The caller owns this task and must run it to stop the job and drop the temporary DataSource.
    return new CleanupTask(pp, ds, connectorManager, connector);
  }

  /**
   *
   * @param limit max size of document sample
   * @param waitTimeSec maximum time to collect document sample
   * @return List of PipeLineDocument
   * @throws Exception
   */
  public List<PipelineDocument> sample(@Nullable Integer limit, @Nullable Integer waitTimeSec) throws Exception {
    // Example: limit null gives 25, 0 gives 1 and 500 gives 100; waitTimeSec null gives 30000 ms,
    // 2 gives 5000 ms and 60 gives 45000 ms.
    int sampleSize = normalizeLimit(limit);
    long maxWaitTimeMs = normalizeWait(waitTimeSec);

    // We use a synchronous queue to prevent loading ALL the documents into memory needlessly
    BlockingQueue<PipelineDocument> q = new SynchronousQueue<>();
    List<PipelineDocument> docs = new ArrayList<>();
    CleanupTask stop = null;
    // Taken before start, so job startup counts against the wait budget and the logged duration.
    long startTime = System.currentTimeMillis();
    try {
      stop = start(q);

      long endTime = startTime + maxWaitTimeMs;

      logger.debug("Attempting to sample {} documents within ~ {} ms", sampleSize, maxWaitTimeMs);
      // The loop runs only while the job reports RUNNING, so a job that finishes early ends
      // sampling with whatever has been collected.
      JobStatus status = connectorManager.getStatus(this.ds.getId());
      while (System.currentTimeMillis() < endTime && status.getState().equals(JobStatus.State.RUNNING)) {
        // The short poll means the deadline and the job state are checked again at least every 100
        // ms, even when no document arrives.
        PipelineDocument doc = q.poll(100, TimeUnit.MILLISECONDS);
        status = connectorManager.getStatus(this.ds.getId());
        if (doc == null) {
          continue;
        }

        docs.add(doc);
        logger.debug("Current sample size: {}", docs.size());
        // One document is added per pass, starting from zero, and sampleSize is at least 1, so
        // equality is always reached before the list could exceed the limit.
        if (docs.size() == sampleSize) {
          break;
        }
      }

      // Status is read again after the loop so that a job which failed during sampling is reported
      // as a ConnectorException instead of returning a partial sample.
      status = connectorManager.getStatus(this.ds.getId());
      if (status.getState().equals(JobStatus.State.EXCEPTION)) {
        throw new ConnectorException(status.getException());
      }

    } finally {
      // stop is null when start threw; for connector and job-start failures, start has already run
      // its own cleanup.
      if (stop != null) {
        stop.run();
      }
    }

    logger.info("Captured {} sample documents in {} ms", docs.size(), System.currentTimeMillis() - startTime);

    return docs;
  }

  private void persistDataSource() throws AddDataSourceException {
    try {
      this.connectorManager.addDataSource(this.ds);
    } catch (Exception e) {
      // Any failure to add is wrapped, so start can tell it apart from the other startup failures.
      throw new AddDataSourceException(String.format("Failed creating DataSource [%s]", getId()), e);
    }
  }

  private Connector getConnector() throws InvalidConnectorException {
    // Looked up by the DataSource's connector name; an unknown name fails before anything is
    // persisted.
    Connector connector = this.connectorRegistry.get(this.ds.getConnector());
    if (connector == null) {
      throw new InvalidConnectorException(String.format("Unknown Connector %s", this.ds.getConnector()), null);
    }

    return connector;
  }

  private Map<String, Object> startJob(Connector connector, PipelineProcessor pp) throws JobStartException {
    try {
      // Any exception is wrapped as JobStartException so that start runs the cleanup for it.
      return this.connectorManager.startJob(this.ds, connector, pp);
    } catch (Exception e) {
      throw new JobStartException("Failed to start DataSource sampling job", e);
    }
  }

  private static Integer normalizeLimit(Integer n) {
    return limit(n, DEFAULT_LIMIT, MIN_LIMIT, MAX_LIMIT);
  }

  private static long normalizeWait(Integer n) {
    return TimeUnit.SECONDS.toMillis(limit(n, DEFAULT_WAIT_TIME, MIN_WAIT_TIME, MAX_WAIT_TIME));
  }

  /**
   * Null becomes def, then the value is clamped into [min, max]; for example, limit(-3, 25, 1,
   * 100) is 1 and limit(40, 30, 5, 45) is 40.
   */
  private static Integer limit(@Nullable Integer value, int def, int min, int max) {
    value = value != null ? value : def;
    return Math.max(min, Math.min(value, max));
  }

  private static class AddDataSourceException extends Exception {
    public AddDataSourceException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  private static class InvalidConnectorException extends Exception {
    public InvalidConnectorException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  public static class JobStartException extends Exception {
    public JobStartException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  // Pipeline with a blocking queue that receives PipeLineDocuments passed from the Producer
  private static class SamplingPipelineProcessor extends PipelineProcessor {
    /**
     * The queue handed in by start; in sample it is a SynchronousQueue, so an offer succeeds only
     * while the sampling loop is polling.
     */
    private final BlockingQueue<PipelineDocument> q;

    public SamplingPipelineProcessor(BlockingQueue<PipelineDocument> queue) {
      super(new MetricRegistry());
      this.q = queue;
    }

    // Attempt to offer the document from the Producer to the blocking queue
    @Override
    protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
      // Documents arriving after close are skipped. Otherwise the offer waits up to 100 ms for a
      // taker and drops the document if none appears, which shows only in the debug log, so the
      // job never blocks on the queue for longer than that.
      if (!isClosed()) {
        logger.debug("Sample document offer result: {}", this.q.offer(doc, 100, TimeUnit.MILLISECONDS));
      }
    }
  }

  /**
   * Tears down a sample in this order: stop the job, remove it from the connector, finish and
   * close the processor, reset the connector for this id, then remove the temporary DataSource.
   */
  private static class CleanupTask implements Runnable {
    private final ConnectorManager connectorManager;
    private final DataSource ds;
    private final Connector connector;
    private final PipelineProcessor pipeline;
    public CleanupTask(PipelineProcessor pp, DataSource ds, ConnectorManager connectorManager, Connector connector) {
      pipeline = pp;
      this.ds = ds;
      this.connectorManager = connectorManager;
      this.connector = connector;
    }

    @Override
    public void run() {
      // Every step except pipeline.finish() has its own try, so a failure in one is logged and the
      // later steps still run.
      try {
        // Stop the sampling job
        connectorManager.stopJob(ds.getId(), false, CONNECTOR_JOB_STOP_WAIT_TIME_MS);
      } catch (Exception e) {
        logger.error("Problem stopping DataSource sampling job", e);
      }

      try {
        // Remove job from connector; there is none if the connector lookup failed
        if (connector != null) {
          connector.removeJob(ds.getId());
        }
      } catch (ConnectorException e) {
        logger.error(String.format("Error removing DataSource sampling job: %s", ds.getId()), e);
      }

      // Close pipeline processor
      pipeline.finish();

      try {
        pipeline.close();
      } catch (Exception e) {
        logger.error("Problem closing pipeline", e);
      }

      // When the connector lookup failed, connector is null; the resulting exception is caught and
      // logged here, so the DataSource removal below still runs.
      try {
        // Reset connector
        connector.reset(ds.getId());
      } catch (Exception e) {
        logger.error("Problem reseting connector db", e);
      }

      try {
        //Remove temporary DataSource
        connectorManager.removeDataSource(ds.getId(), true);
      } catch (Exception e) {
        logger.error("Problem removing DataSource", e);
      }

    }
  }
}
