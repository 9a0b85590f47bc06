/*
 * Simulates jobs that each run for about a second on a four-thread pool. start marks a job
 * running, bumps its generation and submits a worker for that generation. The worker sleeps in 50
 * ms steps until its time is up, the state leaves running, or a newer generation appears, and then
 * sets failed or finished. The generation counter is changed under the backend lock and lets an
 * older worker exit without touching a newer run's state.
 */
package com.ixsadex.apollo.jobs.backends;

import com.ixsadex.apollo.jobs.JobBackend;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.names.FusionResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs exist only in memory and are fixed at construction. Unknown ids always give
 * JobNotFoundException. Start, abort and status lock the backend, and run() locks it too when it
 * changes state on a pool thread.
 */
public class DummyJobBackend implements JobBackend {

  enum DummyJobState {
    ready,
    running,
    aborted,
    finished,
    failed
  }


  private Map<String, DummyJob> jobs;
  private ExecutorService executorService;
  private static final Logger LOG = LoggerFactory.getLogger(DummyJobBackend.class);
  /**
   * When true, each start has about a one-in-ten chance (a random value above 0.90) of throwing
   * before the job is even looked up.
   */
  private boolean simulateStartProblem = false;
  /**
   * Ids listed here end as failed rather than finished when their run completes normally.
   */
  private List<String> jobsToFail;

  class DummyJob implements Runnable {
    int timeToRunMs;
    String id;
    String runId;
    volatile DummyJobState state;
    /**
     * Incremented for each run; a worker that holds an older value stops and leaves the state
     * alone.
     */
    volatile int generation;
    FusionResource resource;

    public DummyJob(int time, FusionResource resource) {
      timeToRunMs = time;
      id = resource.getId();
      // Set once at construction, so every restart of this job reports the same run id.
      runId = String.valueOf(System.currentTimeMillis());
      setState(DummyJobState.ready);
      this.resource = resource;
    }

    void setState(DummyJobState newState) {
      state = newState;
      LOG.debug("job state set to {}", state);
    }

    /**
     * Used when the job is submitted as a plain Runnable: it claims a fresh generation under the
     * lock before running.
     */
    @Override
    public void run() {
      int gen;
      synchronized (DummyJobBackend.this) {
        gen = ++generation;
      }
      run(gen);
    }

    private void run(int gen) {
      try {
        synchronized (DummyJobBackend.this) {
          if (gen != generation) {
            return;
          }
          if (state != DummyJobState.running) {
            setState(DummyJobState.running);
          }
        }
        long endTime = System.currentTimeMillis() + timeToRunMs;
        // The loop also ends when abort() sets aborted or a new start bumps the generation; an
        // interrupted sleep is swallowed by the catch, and the final block still runs.
        while (System.currentTimeMillis() < endTime && state == DummyJobState.running
            && gen == generation) {
          Thread.sleep(50);
        }
      } catch (Exception ignore) { }
      // Only the current generation that is still running may complete, so an aborted or restarted
      // job keeps the state set by the newer action.
      synchronized (DummyJobBackend.this) {
        if (gen == generation && state == DummyJobState.running) {
          setState(jobsToFail.contains(id) ? DummyJobState.failed : DummyJobState.finished);
        }
      }
    }

    public void abort() {
      setState(DummyJobState.aborted);
    }
  }

  public DummyJobBackend(List<String> jobsToFail, boolean simulateStartProblem, FusionResource...resources) {
    jobs = new HashMap<>();
    executorService = Executors.newFixedThreadPool(4);
    this.simulateStartProblem = simulateStartProblem;
    this.jobsToFail = jobsToFail;
    for (FusionResource fusionResource : resources) {
      // The runtime falls between 1000 and 1099 ms, since Math.random()*100 stays below 100 and
      // the cast truncates.
      int runtime = 1000 + (int)(Math.random()*100);
      DummyJob job = new DummyJob(runtime, fusionResource);
      jobs.put(job.id, job);
      LOG.debug("Job " + job.id + " is to run " + runtime + " ms.");
    }
  }

  @Override
  public boolean isAuthorized(String jobId) {
    return true;
  }

  @Override
  public synchronized JobStatus start(String jobId, int waitMs) throws JobBackendException {
    if (simulateStartProblem && Math.random() > .90) {
      throw new JobBackendException("Problem starting the job on a backend");
    }
    DummyJob job = jobs.get(jobId);
    if (job != null) {
      // Starting a job that is already running only logs a warning and returns its RUNNING status,
      // with no new worker.
      if (job.state == DummyJobState.running) {
        LOG.warn("Job {} is already running, ignoring request to start it...", job.id);
      } else {
        job.setState(DummyJobState.running);
        // The generation is bumped here under the same lock and passed to run(int), so the worker
        // does not bump it again.
        int gen = ++job.generation;
        executorService.submit(() -> job.run(gen));
      }
    } else {
      throw new JobBackendException.JobNotFoundException(jobId);
    }
    return new JobStatus(job.resource, job.runId, mapState(job.state));
  }

  @Override
  public synchronized JobStatus abort(String jobId, int waitMs) throws JobBackendException {
    DummyJob job = jobs.get(jobId);
    if (job != null) {
      // Only a running job can be aborted; the state changes at once, and the worker notices
      // within about one 50 ms sleep.
      if (job.state == DummyJobState.running) {
        job.abort();
      } else {
        throw new JobBackendException("Job is not running, cannot abort");
      }
    } else {
      throw new JobBackendException.JobNotFoundException(jobId);
    }
    return new JobStatus(job.resource, job.runId, mapState(job.state));
  }

  @Override
  public synchronized JobStatus status(String jobId) throws JobBackendException {
    DummyJob job = jobs.get(jobId);
    if (job != null) {
      JobStatus status = new JobStatus(job.resource, job.runId, mapState(job.state));
      if (job.state == DummyJobState.failed) {
        status.addExtra("dummyJobBackend.completionDetail", "Job failed because the weather is bad");
      }
      return status;
    } else {
      throw new JobBackendException.JobNotFoundException(jobId);
    }
  }

  @Override
  public synchronized Stream<FusionResource> listJobs() throws JobBackendException {
    return jobs.values().stream().map(job -> job.resource);
  }

  JobState mapState(DummyJobState djs) {
    switch (djs) {
      case ready: return JobState.READY;
      case running: return JobState.RUNNING;
      case aborted: return JobState.ABORTED;
      case finished: return JobState.SUCCESS;
      case failed: return JobState.FAILED;
      default: return JobState.FAILED;
    }
  }

}
