/*
 * Translates job states in both directions between the connector JobStatus.State values and
 * JobState, with an extra overload that parses a JobState name from a string.
 */
package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.connectors.models.JobStatus;

public class JobStatusHelpers {
  /**
   * Collapses connector states into four outcomes: IDLE becomes READY, every transitional state
   * becomes RUNNING, FINISHED becomes SUCCESS, and PAUSED, STOPPED and ABORTED become ABORTED. Any
   * state not listed becomes FAILED.
   */
  public static JobState mapV3ConnectorStateToFusionJobState(JobStatus.State state){
    switch(state){
      case IDLE:
        return JobState.READY;
      case STARTING:
      case RUNNING:
      case FINISHING:
      case STOPPING:
      case ABORTING:
      case PAUSING:
      case RESUMING:
        return JobState.RUNNING;
      case FINISHED:
        return JobState.SUCCESS;
      case PAUSED:
      case STOPPED:
      case ABORTED:
        return JobState.ABORTED;
      default:
        return JobState.FAILED;
    }
  }

  public static JobStatus.State mapFusionJobStateToV3ConnectorState(String state) {
    // Upper-cases the name before valueOf, so "running" resolves to RUNNING; a name that is not a
    // JobState throws IllegalArgumentException.
    return mapFusionJobStateToV3ConnectorState(JobState.valueOf(state.toUpperCase()));
  }

  /**
   * This is not the inverse of the other direction: PAUSED maps to ABORTED, which maps back to
   * ABORTED, and FAILED maps to EXCEPTION.
   */
  public static JobStatus.State mapFusionJobStateToV3ConnectorState(JobState state) {
    switch (state) {
      case READY:
        return JobStatus.State.IDLE;
      case RUNNING:
        return JobStatus.State.RUNNING;
      case SUCCESS:
        return JobStatus.State.FINISHED;
      case ABORTED:
        return JobStatus.State.ABORTED;
      case FAILED:
        return JobStatus.State.EXCEPTION;
      default:
        return JobStatus.State.UNKNOWN;
    }
  }


}
