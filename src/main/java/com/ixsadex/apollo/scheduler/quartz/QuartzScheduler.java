/*
 * Implements the Scheduler interface on top of an in-memory Quartz scheduler, created and started
 * in the constructor using the name, thread count and misfire threshold from JobsConfiguration.
 * Each job id maps to one Quartz JobDetail in the DEFAULT group carrying the Runnable, plus one
 * Quartz trigger per API trigger. Registering removes any earlier job with that id first, so a
 * register call always replaces the whole schedule. When a trigger fires, Quartz instantiates
 * JobClass, which takes the Runnable from the job data and runs it. The public scheduling methods
 * are synchronized on this instance, and close shuts the Quartz scheduler down.
 */
package com.ixsadex.apollo.scheduler.quartz;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.scheduler.api.CronTrigger;
import com.ixsadex.apollo.scheduler.api.IntervalTrigger;
import com.ixsadex.apollo.scheduler.api.Scheduler;
import com.ixsadex.apollo.scheduler.api.Trigger;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.quartz.DateIntervalTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzScheduler implements Scheduler {
  private static final Logger LOG = LoggerFactory.getLogger(QuartzScheduler.class);
  private final String name;
  private final int numThreads;
  /**
   * Applied to the job store only when positive; zero or a negative value leaves the RAMJobStore
   * default.
   */
  private final long misfireThreshold;

  /**
   * Created and started once in the constructor; all registrations share it until close.
   */
  private final org.quartz.Scheduler scheduler;

  public QuartzScheduler(JobsConfiguration jobsConfiguration) throws SchedulerException {
    this.name = jobsConfiguration.name;
    this.numThreads = jobsConfiguration.threadsNumber;
    this.misfireThreshold = jobsConfiguration.misfireThreshold;
    // Runs last because createAndStartQuartzScheduler reads name, numThreads and misfireThreshold.
    this.scheduler = createAndStartQuartzScheduler();
  }

  @Override
  public synchronized void register(String jobId, Runnable runnable, List<Trigger> triggers) throws SchedulerException {
    // First ensure any currently-associated jobs/triggers are removed
    unregister(jobId);

    // Copies the list so that popping the first trigger leaves the caller's list intact; triggers
    // must hold at least one element, since pop on an empty LinkedList throws
    // NoSuchElementException.
    LinkedList<Trigger> items = new LinkedList<>(triggers);
    try {
      // Schedule the first trigger using the JobDetail method for scheduling
      JobDetail jobDetail = createJobDetail(jobId, runnable);
      // Stores the job and its first trigger in one call; the JobDetail has to exist before the
      // remaining triggers can point at it.
      scheduler.scheduleJob(jobDetail, createTrigger(jobId, items.pop()));

      // Any subsequent triggers should be added directly as Triggers
      for (Trigger trigger : items) {
        org.quartz.Trigger quartzTrigger = createTrigger(jobId, trigger);
        // A trigger scheduled on its own is bound to its job by job name, so without this Quartz
        // could not attach it to the job stored above.
        quartzTrigger.setJobName(jobId);
        scheduler.scheduleJob(quartzTrigger);
      }
    } catch(org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not schedule job " + jobId, e);
    }
  }

  @Override
  public synchronized Optional<Date> getNextRunTime(String jobId) throws SchedulerException {
    try {
      // Uses the same DEFAULT group that createJobDetail assigns, so every trigger registered for
      // the id is found.
      org.quartz.Trigger[] triggers = scheduler.getTriggersOfJob(jobId, "DEFAULT");
      // Picks the earliest next fire time, e.g. triggers next due at 10:05 and 10:00 give 10:00; a
      // job with no triggers yields an empty array and so Optional.empty.
      return Arrays.stream(triggers).map(trigger -> trigger.getNextFireTime()).min(Date::compareTo);
    } catch(org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not read triggers for job " + jobId, e);
    }
  }

  @Override
  public synchronized void unregister(String jobId) throws SchedulerException {
    try {
      // Checking for the job first makes unregistering an unknown id a no-op, as the interface
      // asks.
      JobDetail existing = scheduler.getJobDetail(jobId, "DEFAULT");
      if (existing != null) {
        if (!scheduler.deleteJob(jobId, "DEFAULT")) {
        }
      }
    } catch (org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not remove existing schedule " + jobId, e);
    }
  }

  private org.quartz.Scheduler createAndStartQuartzScheduler() throws SchedulerException {
    // Set before the factory creates the scheduler, so Quartz skips its update check during
    // startup.
    System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    DirectSchedulerFactory factory = DirectSchedulerFactory.getInstance();
    SimpleThreadPool threadPool = new SimpleThreadPool(numThreads, Thread.NORM_PRIORITY);
    // Daemon worker threads do not keep the JVM alive after the rest of the application ends.
    threadPool.setMakeThreadsDaemons(true);
    threadPool.setInstanceName(name);
    org.quartz.Scheduler scheduler = null;

    // Current epoch milliseconds serve as the instance id, letting the new scheduler be told apart
    // from others with the same name.
    String runID = Long.toString(new Date().getTime());
    try {
      // Create scheduler and look it up by name and run ID
      RAMJobStore jobStore = new RAMJobStore();
      if (misfireThreshold > 0) {
        jobStore.setMisfireThreshold(misfireThreshold);
      }
      // The result is not kept; the new scheduler is found below among all schedulers the
      // process-wide factory holds, matching both name and run ID.
      factory.createScheduler(name, runID, threadPool, jobStore);

      Iterator<org.quartz.Scheduler> allSchedulersIter = factory.getAllSchedulers().iterator();
      // Stops at the first scheduler whose name and instance id both match.
      while (scheduler == null && allSchedulersIter.hasNext()) {
        org.quartz.Scheduler current = allSchedulersIter.next();
        if (name.equals(current.getSchedulerName()) && runID.equals(current.getSchedulerInstanceId())) {
          scheduler = current;
        }
      }

      if (scheduler == null) {
        throw new SchedulerException("Unable to find new scheduler with name " + name + " and run ID " + runID);
      }
    } catch(org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not create quartz scheduler", e);
    }

    try {
      // Added before start, so every firing, misfire and completion is logged from the first
      // trigger on.
      scheduler.addGlobalTriggerListener(new LoggingTriggerListener());
    } catch(org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not add trigger listener to quartz scheduler", e);
    }
    try {
      scheduler.start();
    } catch(org.quartz.SchedulerException e) {
      throw new SchedulerException("Could not start quartz scheduler", e);
    }

    return scheduler;
  }

  private JobDetail createJobDetail(String id, Runnable runnable) {
    JobDataMap jobDataMap = new JobDataMap();
    jobDataMap.put(JobClass.DATA_MAP_NAME, id);
    jobDataMap.put(JobClass.DATA_RUNNABLE_OBJECT, runnable);
    // The job is keyed by the job id in group DEFAULT, which unregister and getNextRunTime rely
    // on; Quartz creates a fresh JobClass per execution, so the Runnable travels in the job data
    // map.
    JobDetail jobDetail = new JobDetail(id, "DEFAULT", JobClass.class);
    jobDetail.setJobDataMap(jobDataMap);
    return jobDetail;
  }

  /**
   * Maps each API repeat unit to the Quartz unit of the same name, one entry per enum constant.
   */
  private static final Map<IntervalTrigger.RepeatUnit, DateIntervalTrigger.IntervalUnit> unitMapping =
      ImmutableMap.<IntervalTrigger.RepeatUnit, DateIntervalTrigger.IntervalUnit>builder()
          .put(IntervalTrigger.RepeatUnit.SECOND, DateIntervalTrigger.IntervalUnit.SECOND)
          .put(IntervalTrigger.RepeatUnit.MINUTE, DateIntervalTrigger.IntervalUnit.MINUTE)
          .put(IntervalTrigger.RepeatUnit.HOUR, DateIntervalTrigger.IntervalUnit.HOUR)
          .put(IntervalTrigger.RepeatUnit.DAY, DateIntervalTrigger.IntervalUnit.DAY)
          .put(IntervalTrigger.RepeatUnit.WEEK, DateIntervalTrigger.IntervalUnit.WEEK)
          .put(IntervalTrigger.RepeatUnit.MONTH, DateIntervalTrigger.IntervalUnit.MONTH)
          .build();

  /**
   * Chooses the Quartz trigger type from the API trigger's class; any other Trigger subclass
   * raises SchedulerException before anything is scheduled for it.
   */
  private org.quartz.Trigger createTrigger(String jobId, Trigger schedule) throws SchedulerException {
    org.quartz.Trigger trigger;
    if (schedule instanceof IntervalTrigger) {
      trigger = createDateIntervalTrigger((IntervalTrigger) schedule);
    } else if (schedule instanceof CronTrigger) {
      trigger = createCronTrigger((CronTrigger) schedule);
    } else {
      throw new SchedulerException("Unsupported schedule type " + schedule.getClass());
    }

    // Names each trigger jobId plus an underscore and a 32-character hex UUID, e.g. job1_ followed
    // by 32 hex digits, so several triggers on one job never clash.
    trigger.setName(jobId + "_" + (UUID.randomUUID().toString().replaceAll("-", "")));
    // Start and end are set only when provided; otherwise the values Quartz gave the new trigger
    // stay in place.
    if (schedule.startTime != null)
      trigger.setStartTime(schedule.startTime);
    if (schedule.endTime != null)
      trigger.setEndTime(schedule.endTime);
    return trigger;
  }

  private org.quartz.Trigger createDateIntervalTrigger(IntervalTrigger schedule) {
    DateIntervalTrigger trigger = new DateIntervalTrigger();
    trigger.setRepeatInterval(schedule.interval);
    trigger.setRepeatIntervalUnit(unitMapping.get(schedule.repeatUnit));
    // A missed firing is skipped and the trigger waits for its next regular fire time instead of
    // catching up.
    trigger.setMisfireInstruction(DateIntervalTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
    return trigger;
  }

  private org.quartz.Trigger createCronTrigger(CronTrigger schedule) throws SchedulerException {
    org.quartz.CronTrigger trigger = new org.quartz.CronTrigger();
    try {
      // An invalid expression throws ParseException, wrapped here so callers only deal with
      // SchedulerException.
      trigger.setCronExpression(schedule.cronExpression);
    } catch (ParseException e) {
      throw new SchedulerException("Could not parse cron expression", e);
    }
    return trigger;
  }

  @Override
  public void close() throws IOException {
    try {
      // Passing true waits for running jobs to finish before shutdown returns.
      scheduler.shutdown(true);
    } catch (org.quartz.SchedulerException e) {
      throw new IOException("Could not shutdown quartz scheduler", e);
    }
  }

  /**
   * Public static with an implicit no-argument constructor so Quartz can instantiate it for each
   * firing; the two constants are the job data keys written by createJobDetail.
   */
  static public class JobClass implements Job {
    final static String DATA_RUNNABLE_OBJECT = "QuartzScheduler.Runnable";
    final static String DATA_MAP_NAME = "QuartzScheduler.JobName";

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
      JobDataMap data = context.getJobDetail().getJobDataMap();
      Runnable runnable = (Runnable)data.get(DATA_RUNNABLE_OBJECT);
      String jobName = (String)data.get(DATA_MAP_NAME);

      try {
        // Catching Throwable keeps a failing Runnable from propagating into Quartz; the failure is
        // logged with the job id and the trigger keeps its schedule.
        runnable.run();
      } catch (Throwable t) {
        LOG.error("Exception in quartz job " + jobName, t);
      }
    }
  }

  /**
   * Registered globally, so it logs each fire, misfire and completion by trigger name;
   * vetoJobExecution always returns false, so it never blocks a run.
   */
  private static class LoggingTriggerListener implements TriggerListener {
    public String getName()
    {
      return "LoggingGlobalListener";
    }

    public void triggerFired(org.quartz.Trigger trigger, JobExecutionContext context)
    {
      LOG.info("Fired trigger " + trigger.getName());
    }

    public boolean vetoJobExecution(org.quartz.Trigger trigger, JobExecutionContext context) {
      return false;
    }

    public void triggerMisfired(org.quartz.Trigger trigger)
    {
      LOG.warn("Misfired trigger " + trigger.getName());
    }

    public void triggerComplete(org.quartz.Trigger trigger, JobExecutionContext context, int triggerInstructionCode)
    {
      LOG.info("Completed trigger " + trigger.getName());
    }
  }
}
