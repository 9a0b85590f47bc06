/*
 * Stores and restores a MongoDB timestamp as two integer entries, the time and the increment, in a
 * job checkpoint's parameter map. readTimestamp rebuilds a BSONTimestamp from the checkpoint given
 * to the constructor, and returns null when that checkpoint is absent or its values cannot be
 * read. saveTimestamp builds a new map from the given timestamp and hands it to the job. The two
 * key constants tie the read path to the write path.
 */
package com.ixsadex.mongodb;

import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.connectors.ConnectorJob;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bson.types.BSONTimestamp;

/**
 * Reads and writes the timestamp checkpoints -- stored as key-value pairs with
 * the "checkpoint" in the job
 */
public class CheckpointTimestampStore implements TimestampStore {

  private Logger logger = Logger.getLogger(CheckpointTimestampStore.class);

  /**
   * The same keys are written by saveTimestamp and read by readTimestamp, so renaming either one
   * makes existing checkpoints unreadable.
   */
  private static final String TIME_CHECKPOINT = "mongodb_time_checkpoint";
  private static final String INC_CHECKPOINT = "mongodb_inc_checkpoint";

  private ConnectorJob job;
  private Checkpoint checkpoint;

  public CheckpointTimestampStore(ConnectorJob job, Checkpoint checkpoint) {
    this.job = job;
    this.checkpoint = checkpoint;
  }

  // super defensive; we don't want checkpointing here to result in a runtime exception
  @Override
  public BSONTimestamp readTimestamp() {

    // checkpoint may be null
    if (checkpoint == null)
      return null;

    try {
      // A missing key yields a null Integer, which fails when unboxed for the BSONTimestamp
      // constructor; a value of another type fails the cast; both land in the catch.
      Integer time = (Integer) checkpoint.getParams().get(TIME_CHECKPOINT);
      Integer inc = (Integer) checkpoint.getParams().get(INC_CHECKPOINT);
      logger.info(String.format("checkpoint time: [%1$d/%2$d]", time, inc));
      return new BSONTimestamp(time, inc);
    } catch (Exception ex) {
      // Every read failure is collapsed into a null return rather than propagated.
      logger.warn("Invalid Checkpoint; doing a full re-crawl", ex);
      return null;
    }
  }


  @Override
  public boolean saveTimestamp(BSONTimestamp timestamp) {
    Integer time = timestamp.getTime();
    Integer inc = timestamp.getInc();

    // A fresh map holding only these two keys is built on each save.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put(TIME_CHECKPOINT, time);
    params.put(INC_CHECKPOINT, inc);

    logger.debug(String.format("Updating checkpoint time: [%1$d/%2$d]", time, inc));
    job.setCheckpoint(params);
    return true;
  }
}
