/*
 * Checks JobHelper.waitForState, which takes a status supplier, a time-out in milliseconds and a
 * state predicate. In the first test the supplier reaches the wanted state on its third read. In
 * the second it never does, and a JobTimeoutException is expected well before three seconds.
 */
package com.ixsadex.apollo.jobs.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.names.FusionResource;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/**
 * Starting or aborting a job with a wait polls the back-end until the job reaches the state asked
 * for, and gives up with a time-out.
 */
public class JobHelperTest {

  @Test
  public void waitsUntilTheJobReachesTheState() throws Exception {
    // Counts the status reads. Reads 1 and 2 report RUNNING and read 3 reports SUCCESS, so the
    // expected count of 3 shows that polling stops at the first matching state.
    AtomicInteger calls = new AtomicInteger();
    JobStatus status = JobHelper.waitForState(() -> new JobStatus(FusionResource.task("t"), null,
        calls.incrementAndGet() < 3 ? JobState.RUNNING : JobState.SUCCESS), 5000, state -> state == JobState.SUCCESS);

    assertEquals(JobState.SUCCESS, status.getState());
    assertEquals(3, calls.get());
  }

  @Test
  public void givesUpAfterTheTimeout() throws Exception {
    long start = System.currentTimeMillis();
    try {
      JobHelper.waitForState(() -> new JobStatus(FusionResource.task("t"), null, JobState.RUNNING), 300,
          state -> state == JobState.ABORTED);
      fail("a job that never reaches the state must time out");
    } catch (JobBackendException.JobTimeoutException expected) {
      // The 3000 ms bound is ten times the 300 ms time-out, which leaves room for the poll
      // interval but still catches a wait that ignores the time-out.
      assertTrue(System.currentTimeMillis() - start < 3000);
    }
  }
}
