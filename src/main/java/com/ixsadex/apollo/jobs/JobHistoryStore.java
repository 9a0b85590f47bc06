package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A store for job history information
 */
public interface JobHistoryStore {

  /**
   * Returns the latest JobRuns for all jobs
   */
  Stream<JobRun> getLatestJobRuns();

  /**
   * Returns a stream over all the job runs registered for a job resource, including the last
   * one, regardless of finished or not.
   *
   * @param jobResource the job whose job runs to return
   */
  Stream<JobRun> getJobRuns(FusionResource jobResource);

  /**
   * Returns an optional with the last JobRun for a job Resource if available, or empty otherwise.
   *
   * @param jobResource the job whose last job run to return
   */
  Optional<JobRun> getLatestJobRun(FusionResource jobResource);

  /**
   * Adds a job run to this store
   *
   * @param jobRun the job run to add
   */
  void addJobRun(JobRun jobRun);
}
