package com.ixsadex.spark.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.job.SparkJob;

import java.io.Closeable;

/**
 * Clients hold resources until closed, so callers must call close.
 */
public interface SparkClient extends Closeable {
  /**
   * Submit the specified Spark job to the cluster for execution
   */
  <SC extends SparkJobConfig> SparkClient.SparkResponse submitJob(SparkJob<SC> job);

  class StateEvent {
    public enum Type {
      NEW_APP, KILLED_APP, IDLE_SHUTDOWN, KILLED_APP_EXTERNAL, FATAL_ERROR_SHUTDOWN, CLOSED
    }
    public Type type;
    public StateEvent(Type type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return "StateEvent{" +
          "type=" + type +
          '}';
    }
  }

  /**
   * The future completes with the job result. getId and getStatus describe the same job.
   */
  interface SparkResponse extends ListenableFuture<SparkJobResult> {
    /**
     * The ID of this job.
     */
    String getId();

    /**
     * The lifecycle status of the SparkJob
     */
    SparkJobStatus getStatus();
  }
}
