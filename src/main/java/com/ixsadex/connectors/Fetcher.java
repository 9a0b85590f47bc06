package com.ixsadex.connectors;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;

/**
 * Base of the fetchers of classic connector plugins: a {@link ConnectorJob} creates its fetcher,
 * calls {@link #init(ConnectorJob)}, then {@link #start(Checkpoint)} with the checkpoint the last
 * crawl left, and {@link #stop()} or {@link #abort()} to end it early. The base only tracks the
 * running flag.
 */
public class Fetcher {
  // field name for fetching time
  public static final String DOCUMENT_FETCHING_TIME = "_lw_document_fetching_time_l";

  protected ConnectorJob job;
  protected volatile boolean running = false;

  public Fetcher() {
  }

  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    this.running = true;
  }

  public void stop() throws ConnectorException {
    this.running = false;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Abort is the same as a normal stop at this level.
   */
  public void abort() throws ConnectorException {
    stop();
  }

  public static void addFetchTimeField(PipelineDocument doc, long time) {
    doc.addField(DOCUMENT_FETCHING_TIME, time);
  }
}
