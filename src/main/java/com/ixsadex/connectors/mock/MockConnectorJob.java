/*
 * Runs as a classic connector job. start loops on its calling thread, sends one numbered document
 * per step through the inherited pipeline and context, and ends the inherited status with the
 * outcome. A positive count bounds the loop by documents; otherwise a positive time bounds it by
 * the clock. With neither set, no document is sent. Before each document the loop checks the stop
 * and abort flags, which other threads may set.
 */
package com.ixsadex.connectors.mock;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;

/**
 * The crawl of a mock datasource: sends "count" generated documents through the pipeline, or
 * keeps sending them for "time" milliseconds; "crash" fails the job half way, "large_text" adds a
 * 1 MB text field and the "param_*" properties are copied to every document. Stop and abort end
 * it after the current document.
 */
public class MockConnectorJob extends ConnectorJob {

  private static final int LARGE_TEXT_SIZE = 1024 * 1024;
  // the property names of the mock datasource types (see MockConnector)
  private static final String TIME = "time";
  private static final String COUNT = "count";
  private static final String CRASH = "crash";
  private static final String LARGE_TEXT = "large_text";
  private static final String[] PARAMS = {"param_s", "param_i", "param_b"};

  /**
   * Volatile so that flags set by stop or abort on another thread are seen by the loop in start.
   */
  private volatile boolean stopping;
  private volatile boolean aborting;

  @Override
  public void start() throws ConnectorException {
    jobStatus.start();
    long time = dataSource.getLong(TIME, 0L);
    long count = dataSource.getLong(COUNT, 0L);
    boolean crash = dataSource.getBoolean(CRASH, false);
    String largeText = dataSource.getBoolean(LARGE_TEXT, false) ? largeText() : null;
    // Without a time there is no deadline. The deadline only matters when count is not positive.
    long deadline = time > 0 ? System.currentTimeMillis() + time : Long.MAX_VALUE;
    try {
      for (long i = 0; !stopping && !aborting; i++) {
        // For example, count 3 sends documents 0, 1 and 2, and count 0 with time 0 breaks before
        // the first document.
        if ((count > 0 && i >= count) || (count <= 0 && System.currentTimeMillis() >= deadline) || (count <= 0 && time <= 0)) {
          break;
        }
        // The count test runs first. With count 10, documents 0 to 4 are sent and the job fails at
        // 5. In time mode the threshold is 1, so the job fails after the first document. With
        // count 1, no crash happens.
        if (crash && i >= Math.max(1, count / 2)) {
          throw new ConnectorException("Mock crawl of " + dataSource.getId() + " crashed at document " + i);
        }
        pipeline.process(document(i, largeText), pipelineContext);
        // Only time mode sleeps, which limits it to roughly 100 documents per second.
        if (count <= 0) {
          Thread.sleep(10);
        }
      }
      // When both flags are set, abort takes precedence over stop.
      jobStatus.end(aborting ? JobStatus.State.ABORTED : stopping ? JobStatus.State.STOPPED : JobStatus.State.FINISHED);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      jobStatus.end(JobStatus.State.ABORTED, "interrupted");
    } catch (Exception e) {
      // The status is ended with the error before it is rethrown. A ConnectorException is rethrown
      // as is; anything else is wrapped.
      jobStatus.end(JobStatus.State.EXCEPTION, e.getMessage());
      throw e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e.getMessage(), e);
    }
  }

  @Override
  public void stop() {
    stopping = true;
  }

  @Override
  public void abort() {
    aborting = true;
  }

  private PipelineDocument document(long i, String largeText) {
    // Ids are the datasource id plus the index, for example ds1-0 and ds1-1, so each run produces
    // the same ids.
    PipelineDocument doc = new PipelineDocument(dataSource.getId() + "-" + i);
    doc.addField("mock_l", i);
    doc.addField("url", dataSource.getString("url"));
    for (String param : PARAMS) {
      // Only the params the datasource sets are copied, with their values passed on as they are.
      if (dataSource.getProperty(param) != null) {
        doc.addField(param, dataSource.getProperty(param));
      }
    }
    if (largeText != null) {
      doc.addField("large_text_t", largeText);
    }
    return doc;
  }

  private static String largeText() {
    // Built once per start and shared by every document. Appending stops at the first 10-character
    // step that reaches the size, giving 1048580 characters.
    StringBuilder sb = new StringBuilder(LARGE_TEXT_SIZE);
    while (sb.length() < LARGE_TEXT_SIZE) {
      sb.append("mock text ");
    }
    return sb.toString();
  }
}
