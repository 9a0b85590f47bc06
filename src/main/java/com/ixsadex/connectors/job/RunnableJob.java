/*
 * Runs a ConnectorJob's start on a daemon thread that carries a JobContext built from the job, and
 * records a ConnectorException from start as a failure on the job's status. Interrupting the
 * thread also aborts the job if it is still running.
 */
package com.ixsadex.connectors.job;

import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.logging.ContextAwareThread;
import com.ixsadex.connectors.utils.JobContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectorJob Runnable Class
 */
public class RunnableJob extends ContextAwareThread {
  private static transient Logger LOG = LoggerFactory.getLogger(RunnableJob.class);

  private ConnectorJob job;

  public RunnableJob(ConnectorJob job) {
    super(JobContext.builder().withConnectorJob(job).build());
    this.job = job;
    // Example: a job of class a.B with ID ds1 gives the thread name "a.B, id=ds1".
    setName(job.getClass().getName() + ", id=" + job.getId());
    setDaemon(true);
  }

  @Override
  public void runWithContext() {
    LOG.debug("run job " + job.getId());
    try {
      job.start();
    } catch (ConnectorException e) {
      LOG.error("Exception on startJob", e);
      job.getJobStatus().failed(e);
    }
  }

  public ConnectorJob getJob() {
    return job;
  }
  @Override
  public void interrupt() {
    super.interrupt();
    try {
      if (job.getJobStatus().isRunning()) {
        job.abort();
      }
    } catch (ConnectorException e) {
      LOG.warn("Exception aborting job id=" + job.getId(), e);
    }
  }
}
