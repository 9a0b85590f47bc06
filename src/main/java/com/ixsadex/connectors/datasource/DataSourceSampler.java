/*
 * Samples documents from a data source by running a temporary copy of it as a connector job and
 * catching what its pipeline emits. The constructor copies the data source under suffixed id,
 * collection and pipeline names. start registers that copy, starts the job with a processor that
 * hands each document to a queue, and returns a CleanupTask. sample polls that queue until it has
 * enough documents, time runs out or the job stops, then always runs the cleanup. The processor,
 * the queue and the cleanup's target id all belong to one sampler run.
 */
package com.ixsadex.connectors.datasource;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.AbstractPipelineProcessor;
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
  private static final Integer DEFAULT_LIMIT = 25;
  private static final Integer MIN_LIMIT = 1;
  private static final Integer MAX_LIMIT = 100;
  private static final Integer DEFAULT_WAIT_TIME = 30;
  private static final Integer MIN_WAIT_TIME = 5;
  private static final Integer MAX_WAIT_TIME = 45;
  public static final int CONNECTOR_JOB_STOP_WAIT_TIME_MS = 2500; // how long to wait for the sampling job to stop

  private final DataSource ds;
  private final ConnectorManagerController connectorManager;
  private final ConfigurationComponent configurationComponent;

  public DataSourceSampler(ConnectorManagerController connectorManager, DataSource ds, String parserConfigKeyId,
                           ConfigurationComponent configurationComponent) {
    this.ds = new DataSource(ds); // copy, don't mutate the original!
    // The suffix keeps the temporary job, collection and pipeline apart from those of the real
    // data source.
    this.ds.setId(this.ds.getId() + "_samplelw_tmp");
    this.ds.setCollection(this.ds.getCollection() + "_samplelw_tmp");
    this.ds.setPipeline(this.ds.getPipeline() + "_samplelw_tmp");
    if (parserConfigKeyId != null) {
      this.ds.setParserId(parserConfigKeyId);
    }

    this.ds.setDescription("tmp-ds-for-data-sample-purposes-only");
    this.connectorManager = connectorManager;
    this.configurationComponent = configurationComponent;
  }

  public String getId() {
    return ds.getId();
  }

  public CleanupTask start(BlockingQueue<PipelineDocument> q) throws Exception {
    Connector connector = null;
    final SamplingPipelineProcessor pp = new SamplingPipelineProcessor(q, configurationComponent);

    try {
      connector = getConnector();

      JobStatus status = connectorManager.getStatus(ds.getId());
      // A leftover copy from an earlier run that is registered but not running is removed before
      // persisting a fresh one.
      if (status != null && !status.getState().equals(JobStatus.State.RUNNING) && connectorManager.exists(ds.getId())) {
        logger.warn("Removing stale Sampler DataSource [{}]", ds.getId());
        connector.reset(ds.getId());
        connector.removeJob(ds.getId());
        connectorManager.removeDataSource(ds.getId(), true);
      }

      persistDataSource();
      startJob(connector, pp);

    } catch (AddDataSourceException e) {
      throw e;
    } catch (InvalidConnectorException |JobStartException e) {
      new CleanupTask(pp , ds, connectorManager, connector).run();
      throw e;
    }

    // The caller owns this task and must run it to stop the job and delete the temporary data
    // source.
    return new CleanupTask(pp , ds, connectorManager, connector);
  }

  public List<PipelineDocument> sample(@Nullable Integer limit, @Nullable Integer waitTimeSec) throws Exception {

    // Example: limit 500 becomes 100, null becomes 25; wait null becomes 30 s (30000 ms), wait 2
    // becomes 5 s.
    final int sampleSize = normalizeLimit(limit);
    final long maxWaitTimeMs = normalizeWait(waitTimeSec);

    // A SynchronousQueue hands each document straight from the processor to this loop; a document
    // offered while nobody polls is dropped after 100 ms.
    BlockingQueue<PipelineDocument> q = new SynchronousQueue<>();
    List<PipelineDocument> docs = new ArrayList<>();
    CleanupTask stop = null;

    long startTime = System.currentTimeMillis();

    try {
      stop = start(q);
      long endTime = startTime + maxWaitTimeMs;
      logger.debug("Attempting to sample {} documents within ~ {} ms", sampleSize, maxWaitTimeMs);
      // Status is re-read on each pass. The EXCEPTION check below uses the latest one.
      JobStatus status = connectorManager.getStatus(ds.getId());
      while (System.currentTimeMillis() < endTime && status.getState().equals(JobStatus.State.RUNNING)) {
        PipelineDocument doc = q.poll(100, TimeUnit.MILLISECONDS);
        if (doc != null) {
          docs.add(doc);
          logger.debug("Current sample size: {}", docs.size());
          // Reaching the requested count ends the loop early; otherwise it ends at the deadline or
          // when the job leaves RUNNING.
          if (docs.size() == sampleSize) {
            break;
          }
        }
        status = connectorManager.getStatus(ds.getId());
      }
      if (status.getState().equals(JobStatus.State.EXCEPTION)) {
        throw new ConnectorException(status.getException());
      }
    } finally {
      if (stop != null) {
        // Runs even when sampling throws, so the temporary job and data source are removed on
        // every path after a successful start.
        stop.run();
      }
    }

    logger.info("Captured {} sample documents in {} ms", docs.size(), (System.currentTimeMillis() - startTime));
    return docs;
  }

  private void persistDataSource() throws AddDataSourceException {
    try {
      connectorManager.addDataSource(ds, true);
    } catch (Exception e) {
      throw new AddDataSourceException(String.format("Failed creating DataSource [%s]", getId()), e);
    }
  }

  private Connector getConnector() throws InvalidConnectorException {
    Connector c = connectorManager.getConnector(ds.getConnector());
    if (c == null) {
      throw new InvalidConnectorException(String.format("Unknown Connector %s", ds.getConnector()), null);
    }
    return c;
  }

  private Map<String, Object> startJob(Connector c, PipelineProcessor pp) throws JobStartException {
    try {
      return connectorManager.startJob(ds, c, pp);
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

  private static Integer limit(@Nullable Integer value, int def, int min, int max) {
    value = value == null ? def : value;
    // Clamps into [min, max], e.g. 0 with min 1 becomes 1.
    return Math.max(min, Math.min(value, max));
  }

  static private class InvalidConnectorException extends Exception {
    public InvalidConnectorException(String msg, Throwable cause) {
      super(msg,cause);
    }
  }

  public static class JobStartException extends Exception {
    public JobStartException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  static private class AddDataSourceException extends Exception {
    public AddDataSourceException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Feeds pipeline documents into the sampler's queue instead of indexing them, with its own fresh
   * metric registry.
   */
  static private class SamplingPipelineProcessor extends AbstractPipelineProcessor {
    private final BlockingQueue<PipelineDocument> q;

    public SamplingPipelineProcessor(BlockingQueue<PipelineDocument> queue, ConfigurationComponent configurationComponent) {
      super(new MetricRegistry(), configurationComponent);
      q = queue;
    }

    @Override
    protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
      // After the pipeline is closed by cleanup, incoming documents are ignored.
      if (!isClosed()) {
        boolean enqueued = q.offer(doc, 100, TimeUnit.MILLISECONDS);
        logger.debug("Sample document offer result: {}", enqueued);
      }
    }
  }

  /**
   * Tears down one sampling run in this order: stop the job, remove it, finish and close the
   * pipeline, reset the connector, remove the data source.
   */
  static private class CleanupTask implements Runnable {
    private final ConnectorManagerController connectorManager;
    private final DataSource ds;
    private final Connector connector;
    private final PipelineProcessor pipeline;

    public CleanupTask(PipelineProcessor pp, DataSource ds, ConnectorManagerController connectorManager, Connector connector) {
      this.pipeline = pp;
      this.ds = ds;
      this.connectorManager = connectorManager;
      this.connector = connector;
    }

    @Override
    public void run() {
      try {
        // Waits up to 2500 ms for the job to stop; failures here and in the later wrapped steps
        // are logged so the remaining steps still run.
        connectorManager.stopJob(ds.getId(), false, CONNECTOR_JOB_STOP_WAIT_TIME_MS);
      } catch (Exception e) {
        logger.error("Problem stopping DataSource sampling job", e);
      }

      // connector is null when the connector lookup failed
      if (connector != null) {
        try {
          connector.removeJob(ds.getId());
        } catch (ConnectorException e) {
          logger.error(String.format("Error removing DataSource sampling job: %s", ds.getId()), e);
        }
      }

      pipeline.finish();
      try {
        pipeline.close();
      } catch (Exception e) {
        logger.error("Problem closing pipeline", e);
      }

      try {
        connector.reset(ds.getId());
      } catch (Exception e) {
        logger.error("Problem reseting connector db", e);
      }

      try {
        connectorManager.removeDataSource(ds.getId(), true);
      } catch (Exception e) {
        logger.error("Problem removing DataSource", e);
      }

    }

  }
}
