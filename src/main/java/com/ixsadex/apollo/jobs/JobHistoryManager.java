package com.ixsadex.apollo.jobs;

/**
 * Adds status-driven recording on top of the read and write operations of JobHistoryStore.
 */
public interface JobHistoryManager extends JobHistoryStore {
  /**
   * Registers changes in the status of a job, e.g. stages running, finished, finished allStages, etc,
   * and stores the status changes to the job status store.
   * <p>
   * This should be called when somehow the job status changes.
   *
   * @param jobStatus the changed job status
   */
  void updateJobRunHistory(JobStatus jobStatus);
}
