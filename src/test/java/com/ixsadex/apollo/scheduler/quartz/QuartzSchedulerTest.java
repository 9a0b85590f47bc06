/*
 * Runs the Quartz scheduler through its register, getNextRunTime and unregister calls. A fresh
 * scheduler is built before each test and closed after it, so schedules never leak between tests.
 * One test waits for an interval job to fire twice and then removes it; the other checks that a
 * text that does not parse as cron is refused and leaves no schedule behind.
 */
package com.ixsadex.apollo.scheduler.quartz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.scheduler.api.CronTrigger;
import com.ixsadex.apollo.scheduler.api.IntervalTrigger;
import com.ixsadex.apollo.scheduler.api.Scheduler.SchedulerException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Schedules behind /jobs/{id}/schedule run on an in-memory Quartz 1.8.6 scheduler.
 */
public class QuartzSchedulerTest {

  private QuartzScheduler scheduler;

  @Before
  public void start() throws Exception {
    // Built from a default JobsConfiguration.
    scheduler = new QuartzScheduler(new JobsConfiguration());
  }

  @After
  public void stop() throws Exception {
    scheduler.close();
  }

  @Test
  public void intervalTriggerFiresUntilUnregistered() throws Exception {
    // The latch opens after two runs of the job.
    CountDownLatch fired = new CountDownLatch(2);
    scheduler.register("every-second", fired::countDown, new IntervalTrigger(1, IntervalTrigger.RepeatUnit.SECOND));

    assertTrue("next run time is known while scheduled", scheduler.getNextRunTime("every-second").isPresent());
    // Two runs at one-second intervals need about two seconds, so five seconds leaves room for a
    // slow start.
    assertTrue("the job ran twice within 5 s", fired.await(5, TimeUnit.SECONDS));

    scheduler.unregister("every-second");
    // Once unregistered the id has no next run time.
    assertFalse(scheduler.getNextRunTime("every-second").isPresent());
  }

  @Test
  public void badCronExpressionIsRefused() throws Exception {
    try {
      scheduler.register("bad-cron", () -> { }, new CronTrigger("every day at noon"));
      fail("an unparsable cron expression must be refused");
    } catch (SchedulerException expected) {
      // The failed registration must not leave a half-made schedule under the id.
      assertFalse(scheduler.getNextRunTime("bad-cron").isPresent());
    }
  }
}
