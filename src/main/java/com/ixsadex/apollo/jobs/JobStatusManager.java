package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;

import java.util.function.Consumer;

/**
 * SolrJobHistoryStore relies on getCurrentJobRun returning null, not an empty run, when no job run
 * is ongoing for the resource.
 */
public interface JobStatusManager {

  /**
   * Returns the ongoing job run for a job, or null if no job run is ongoing.
   */
  JobRun getCurrentJobRun(FusionResource jobResource);

  /**
   * Register a job run as ongoing based on its info in JobStatus and (possibly) registers it for
   * persisting job run state.
   * <p/>
   * Will call consumer when job run already existed and if persisting job run states immediately.
   *
   * @param loadedStatus A filled JobStatus object with run id, stage id and state info.
   * @param consumer     A not-null consumer. If needed (i.e. persisting on each state change) then
   *                     it will be called when job run.
   */
  void getOrCreateJobRun(JobStatus loadedStatus, Consumer<JobRun> consumer);
}
