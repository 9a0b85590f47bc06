/*
 * Runs schedules on an in-memory Quartz scheduler while their definitions stay in a persistent
 * store, rebuilding the Quartz jobs from that store each time the scheduler starts. start() waits
 * on a latch that init() releases, builds the scheduler over a daemon thread pool and a RAM job
 * store, then loads every stored schedule through putSchedule, which turns a Schedule into a
 * JobDetail plus a trigger from createTrigger. A suspended flag starts true; start() or resume()
 * clears it, and while it is set putSchedule, deleteSchedule and deleteSchedules refuse with 503.
 * Start, suspend, resume and stop (once a scheduler exists) write a history event with status and
 * any error. The scheduler field is null before start() and after stop(), and most query methods
 * return empty, null or false in that state.
 */
package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.scheduler.SchedulerStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.quartz.DateIntervalTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance holds the scheduler, latch and suspended flag for the whole service.
 */
@AutoBindSingleton
@Singleton
public class SchedulerComponent {

	private static final Logger LOG = LoggerFactory.getLogger(SchedulerComponent.class);

	static {
		// Set in a static block so it is already in place before start() builds any Quartz
		// scheduler; the property tells Quartz to skip its update check.
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
	}

	/**
	 * Milliseconds of busy polling allowed by stopSchedulerJob and stopAllJobs before they give up
	 * on running jobs.
	 */
	private final static int DELETE_TIMEOUT = 30000; // wait up to 30 seconds for all jobs to stop

  /**
   * Pool size fallback; start() also resets threadCount to it when the value is zero or negative.
   */
  private final static int DEFAULT_THREAD_COUNT = 10;

	/**
	 * Static, so it is shared by every instance; starting at Long.MIN_VALUE, the first trigger
	 * name ends in "_-9223372036854775808" and each later one counts up atomically.
	 */
	private static AtomicLong triggerNumber = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Key under which all of this component's history events are stored and per-schedule history
	 * is cleared.
	 */
	private static final String versionedServiceName = Version.getServiceNameWithVersion("scheduler");

	/**
	 * Assigned only by start() and reset to null by stop().
	 */
	private Scheduler scheduler;

	private int threadCount = DEFAULT_THREAD_COUNT;

	/**
	 * Converts a Schedule into a plain map that is stored in the job data.
	 */
	private final ObjectMapper mapper;
	/**
	 * Persistent home of schedule definitions; Quartz jobs are rebuilt from it because the Quartz
	 * job store is in memory.
	 */
	private final SchedulerStore store;
	private final HistoryStore history;
	/**
	 * Installed on the scheduler before it starts, so Quartz creates every job instance through
	 * it.
	 */
	private final SchedulerQuartzJobFactory jobFactory;

	/**
	 * Counted down once by init(); start() blocks on it.
	 */
	private CountDownLatch ready = new CountDownLatch(1);

	// this flag is controlled by suspend() / resume() - when true, it effectively prevents any job
	// management until it's lifted by resume(). when false, the Scheduler may still not be
	// fully started.
	private boolean suspended = true;

	/**
	 * Only stores dependencies; nothing is scheduled until start() runs.
	 */
	@Inject
	public SchedulerComponent(
			ObjectMapper mapper,
			SchedulerStore store,
			HistoryStore history,
			SchedulerQuartzJobFactory jobFactory) throws RESTError {
		this.mapper = mapper;
		this.store = store;
		this.jobFactory = jobFactory;
		this.history = history;
	}

	/**
	 * Releasing the latch lets a start() that is waiting, or that runs later, go ahead.
	 */
	@WhenReady
	public void init(CuratorServiceRegistryComponent serviceRegistry, HistoryStore store) {
		ready.countDown();
	}

	public void start() throws RESTError {
		try {
			// After five minutes without init() the wait ends with a log line and startup
			// continues anyway.
			if (! ready.await(5, TimeUnit.MINUTES)) { // 300 seconds
				LOG.info("Some components are still unavailable - schedule execution may fail.");
			}
		} catch (InterruptedException e) {
			// An interrupted wait aborts start() before any scheduler is built or history
			// recorded.
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Unknown, "Interrupted while waiting for components to be ready");
		}
		Date start = new Date();
		// Cleared before the scheduler exists; putSchedule still answers 503 through its null
		// check until the field is assigned below.
		suspended = false;
		LOG.info("Starting scheduler " + getClass().getSimpleName());
		// Using the start time in milliseconds as both scheduler name and instance id gives each
		// start a distinct name with DirectSchedulerFactory.
		String name = "scheduler_" + start.getTime();
		if (threadCount <= 0) {
			threadCount = DEFAULT_THREAD_COUNT;
		}
		DirectSchedulerFactory schedFactory = DirectSchedulerFactory.getInstance();
		SimpleThreadPool threadPool = new SimpleThreadPool(threadCount, Thread.NORM_PRIORITY);
		// Daemon threads keep the pool from holding the JVM open.
		threadPool.setMakeThreadsDaemons(true);
		// Event opened now; its end time, status and error are filled once startup has finished or
		// failed.
		HistoryEvent he = new HistoryEvent(start,  null, "scheduler", "activate", null, null, null);
		RESTError err = null;
		try {
			threadPool.initialize();
			// Jobs held only in memory are lost on shutdown, which is why initJobs reloads them
			// from the store.
			JobStore jobStore = new RAMJobStore();
			schedFactory.createScheduler(name, name, threadPool, jobStore);
			scheduler = schedFactory.getScheduler(name);
			scheduler.setJobFactory(jobFactory);
			// The listener field is set from outside this class; it takes effect only if set
			// before this point.
			if (listener != null) {
			  scheduler.addGlobalTriggerListener(this.listener);
			}
			scheduler.start();
		} catch (SchedulerException se) {
			err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, se);
		}
		// Stored jobs are loaded only when the Quartz scheduler came up.
		if (err == null) {
			try {
				initJobs();
			} catch (RESTError re) {
				err = re;
			}
		}
		he.end = new Date();
		if (err != null) {
			he.error = err;
			he.status = "error";
		} else {
			he.status = "ok";
		}
		// History is written before the error is rethrown, so failed starts are recorded too.
		history.addServiceHistory(versionedServiceName, he);
		if (err != null) {
			throw err;
		}
	}

	/**
	 * Failures for a single schedule are logged and skipped, so one bad definition does not keep
	 * the others from loading; only an error reading the store propagates.
	 */
	private void initJobs() throws RESTError {
		List<Schedule> schedules = store.getItems();
		for (Schedule s : schedules) {
			// check if the job exists
			try {
				// A job that already exists in Quartz is left as is rather than replaced.
				if (jobExists(s.id)) {
					LOG.warn("initJobs: job " + s.id + " already exists, skipping...");
					continue;
				}
			} catch (Exception se) {
				LOG.warn("initJobs: error checking jobExists(" + s.id + "), skipping...", se);
				continue;
			}
			try {
				// persist is false because the definition was just read from the store.
				putSchedule(s, SchedulerJob.class, false);
			} catch (Exception e) {
				LOG.warn("initJobs: error putSchedule(" + s.id + "), skipping...", e);
			}
		}
	}

	/**
	 * Stop processing all jobs, but keep Scheduler running.
	 */
	public void suspend() throws RESTError {
		// Set before pausing, so job management is blocked even when pauseAll fails.
		suspended = true;
		HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "suspend", null, null, null);
		try {
			// Before start() or after stop() there is nothing to pause; only the flag changes.
			if (scheduler != null && scheduler.isStarted()) {
				scheduler.pauseAll();
			}
			he.status = "ok";
		} catch (SchedulerException se) {
			he.status = "warning";
			String msg = "Could not pause all schedules";
			// Recorded in history as a warning, yet still thrown once the event is written.
			RESTError err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, se);
			he.error = err;
			LOG.warn(msg, se);
		}
		he.end = new Date();
		history.addServiceHistory(versionedServiceName, he);
		if (he.error != null) {
			throw he.error;
		}
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Shared guard for the mutating methods; callers get 503 with the Suspended error.
	 */
	private void ensureNotSuspended() throws RESTError {
		if (suspended) {
			throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, SchedulerErrors.Suspended);
		}
	}
	/**
	 * Re-start job processing if suspended.
	 */
	public void resume() throws RESTError {
		// Cleared before resumeAll, so management is allowed again even when resuming fails.
		suspended = false;
		HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "resume", null, null, null);
		try {
			if (scheduler != null && scheduler.isStarted()) {
				scheduler.resumeAll();
			}
			he.status = "ok";
		} catch (SchedulerException se) {
			he.status = "warning";
			String msg = "Could not resume all schedules";
			RESTError err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, se);
			he.error = err;
			LOG.warn(msg, se);
		}
		he.end = new Date();
		history.addServiceHistory(versionedServiceName, he);
		if (he.error != null) {
			throw he.error;
		}
	}

	/**
	 * Check if Schedule with the provided id exists.
	 */
	public boolean scheduleExists(String id) throws RESTError {
		return store.hasItem(id);
	}

	/**
	 * Check if a Quartz Job with specified id exists.
	 */
	public boolean jobExists(String jobName) throws RESTError {
		// Before start() no Quartz job can exist.
		if (scheduler == null) {
			return false;
		}
		try {
      // Every job of this component lives in the Quartz "DEFAULT" group, named by schedule id.
      return scheduler.getJobDetail(jobName, "DEFAULT") != null;
    } catch (SchedulerException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
    }
	}


	/**
	 * Public entry point: stores the definition and runs it as a SchedulerJob.
	 */
	public Map<String,Object> putSchedule(Schedule schedule) throws RESTError {
		return putSchedule(schedule, SchedulerJob.class, true);
	}
	/**
	 * Create a scheduler job using the provided specification. If schedule already
	 * exists, it will be replaced with the current definition.
	 * @param schedule schedule definition
	 * @throws RESTError if schedule couldn't be created.
	 */
	public synchronized Map<String,Object> putSchedule(Schedule schedule, Class<? extends Job> jobClass, boolean persist) throws RESTError {
		// Both checks answer 503 Suspended: one for the flag, one for a scheduler that is not
		// built yet.
		ensureNotSuspended();
		if (scheduler == null) {
			throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, SchedulerErrors.Suspended);
		}
		if (persist) {
			// Stored before any Quartz work, so a Quartz failure below still leaves the new
			// definition saved.
			store.putItem(schedule.id, schedule);
		}
		try {
			// delete previous scheduler job, if it exists
			JobDetail jobDetail = scheduler.getJobDetail(schedule.id, "DEFAULT");
			boolean reschedule = false;
			if (jobDetail != null){
				reschedule = true;
			}
			// A fresh JobDetail is always built; its data map carries the id, the schedule as a
			// map and, for active schedules, the trigger name.
			jobDetail = new JobDetail(schedule.id, "DEFAULT", jobClass);
			JobDataMap dataMap = jobDetail.getJobDataMap();
			dataMap.put("id",schedule.id);
			@SuppressWarnings("unchecked")
			Map<String,Object> m = mapper.convertValue(schedule, Map.class);
			dataMap.put("schedule", m);
			if (reschedule) {
				// The old job is deleted before scheduleJob because Quartz rejects a second job
				// with the same name and group; a failed delete is only logged, and scheduleJob
				// then fails into the catch below.
				if (!scheduler.deleteJob(schedule.id, "DEFAULT")) {
					LOG.warn("Unable to delete existing Quartz job " + schedule.id);
				}
			}
			// An inactive schedule gets no trigger and is not added to Quartz, so updating a
			// schedule to inactive removes its old job while the definition stays stored; the data
			// map is still returned.
			if (schedule.active) {
				Trigger trigger = createTrigger(schedule);
				dataMap.put("trigger", trigger.getName());
				scheduler.scheduleJob(jobDetail, trigger);
			}
			return dataMap;
		} catch (Exception e) {
			// Also wraps createTrigger's exception for an end time before the start time.
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, "Error during job initialization", e);
		}

	}

	/**
	 * Delete a schedule.
	 * @param id schedule identifier
	 * @throws RESTError if schedule couldn't be deleted
	 */
	public synchronized void deleteSchedule(String id) throws RESTError {
		// Quartz errors below are only logged, so the stored definition and its history are
		// removed even when the job could not be deleted.
		ensureNotSuspended();
		// delete the existing scheduler job, if it exists
		try {
			JobDetail jobDetail = scheduler.getJobDetail(id, "DEFAULT");
			if (jobDetail != null) {
				scheduler.deleteJob(id, "DEFAULT");
			}
		} catch (Exception e) {
			LOG.warn("Exception deleting Quartz job id=" + id + ", continuing...", e);
		}
		// delete the schedule definition
		store.deleteItem(id);
		// Per-schedule history is cleared along with the definition.
		history.clearItemHistory(versionedServiceName, id);
	}

	/**
	 * Retrieve a schedule definition with given id, or null if it doesn't exist.
	 * @param id schedule id
	 * @return schedule, or null
	 * @throws RESTError if schedule couldn't be retrieved.
	 */
	public Schedule getSchedule(String id) throws RESTError {
		// The store returns an optional value; orNull gives null when the id is absent.
		return store.getItem(id).orNull();
	}

	/**
	 * Deletes every schedule matching the creator filters (both null selects all) and returns the
	 * ids that were deleted; a failure on one id is logged and the loop goes on.
	 */
	public synchronized List<String> deleteSchedules(String creatorType, String creatorId) throws RESTError {
		ensureNotSuspended();
		List<Schedule> schedules = store.getItems();
		List<Schedule> selected = select(schedules, creatorType, creatorId);
		List<String> deleted = new LinkedList<String>();
		for (Schedule s : selected) {
			try {
				deleteSchedule(s.id);
				deleted.add(s.id);
			} catch (RESTError re) {
				LOG.warn("Deleting schedule id=" + s.id + " failed, continuing...", re);
			}
		}
		return deleted;
	}

	/**
	 * A null filter matches any value; with both filters null the given list itself is returned,
	 * and an empty input yields an immutable empty list.
	 */
	private List<Schedule> select(List<Schedule> all, String creatorType, String creatorId) {
		if (all.isEmpty()) {
			return Collections.emptyList();
		}
		if (creatorType == null && creatorId == null) {
			return all;
		}
		List<Schedule> selected = new LinkedList<Schedule>();
		for (Schedule s : all) {
			boolean select = true;
			if (creatorType != null) {
				// Calling equals on the filter keeps a schedule with a null creatorType from
				// throwing; it simply does not match.
				select &= creatorType.equals(s.creatorType);
			}
			if (creatorId != null) {
				select &= creatorId.equals(s.creatorId);
			}
			if (select) {
				selected.add(s);
			}
		}
		return selected;
	}

	/**
	 * List all schedules.
	 * @param creatorType optional filter, if not null must match schedule.creatorType
	 * @param creatorId optional filter, if not null must match schedule.creatorId
	 * @throws RESTError if schedules couldn't be retrieved
	 */
	public List<Schedule> getSchedules(String creatorType, String creatorId) throws RESTError {
		List<Schedule> schedules = store.getItems();
		return select(schedules, creatorType, creatorId);
	}

	/**
	 * Return all jobStates (as Quartz job data maps).
	 * @throws Exception if jobStates couldn't be retrieved.
	 */
	public List<Map<String,Object>> getSchedulerJobs() throws Exception {
		if (scheduler == null) {
			return Collections.emptyList();
		}
		// Names are read first; a job removed before its detail is fetched comes back null and is
		// skipped.
		String[] jobNames = scheduler.getJobNames("DEFAULT");
		List<Map<String,Object>> res = new LinkedList<Map<String,Object>>();
		for (String jobName : jobNames) {
			JobDetail job = scheduler.getJobDetail(jobName, "DEFAULT");
			if (job != null) {
				res.add(job.getJobDataMap().getWrappedMap());
			}
		}
		return res;
	}

	/**
	 * Return job details with the specified id, or null.
	 * @param id job id
	 * @throws Exception on error
	 */
	public Map<String, Object> getSchedulerJob(String id) throws Exception {
		// Returns null both before start() and when the id has no job.
		if (scheduler == null) {
			return null;
		}
		JobDetail job = scheduler.getJobDetail(id, "DEFAULT");
		if (job == null) {
			return null;
		}
		return job.getJobDataMap().getWrappedMap();
	}

	/**
	 * With a repeat unit and a positive interval, day to second units become an indefinitely
	 * repeating SimpleTrigger at a fixed millisecond interval, while MONTH and WEEK use
	 * calendar-based DateIntervalTrigger; otherwise the trigger fires once. For example HOUR with
	 * interval 2 repeats every 7,200,000 ms.
	 */
	private Trigger createTrigger(Schedule schedule) throws Exception {
		Trigger trigger = null;

		if (schedule.repeatUnit != null) {
			int repeatCount = -1; // indefinite
			int interval = schedule.interval;
			if (interval > 0) {
				switch (schedule.repeatUnit) {
					case DAY:
						// The long factor keeps the product out of int range: 30 days is
						// 2,592,000,000 ms, above Integer.MAX_VALUE.
						trigger = createRepeatTrigger(repeatCount, interval * (24L * 60 * 60 * 1000));
						break;

					case HOUR:
						trigger = createRepeatTrigger(repeatCount, interval * (60L * 60 * 1000));
						break;

					case MINUTE:
						trigger = createRepeatTrigger(repeatCount, interval * (60L * 1000));
						break;

					case SECOND:
						trigger = createRepeatTrigger(repeatCount, interval * 1000L);
						break;

					case MONTH:
						trigger = createIntervalTrigger(interval, DateIntervalTrigger.IntervalUnit.MONTH);
						break;

					case WEEK:
						trigger = createIntervalTrigger(interval, DateIntervalTrigger.IntervalUnit.WEEK);
						break;

					default:
						// Any other unit value treats interval as raw milliseconds.
						LOG.info("No Repeat units specified, assuming milliseconds in schedule: " + schedule);
						trigger = createRepeatTrigger(repeatCount, interval);
				}
			} else {
				// An interval of zero or less gives a trigger that fires once at the start time.
				trigger = new SimpleTrigger();
			}
		} else {
			trigger = new SimpleTrigger();
		}
		Date startTime = schedule.startTime;
		if (startTime == null) {
			startTime = new Date();
		}
		Date endTime = schedule.endTime;
		if (endTime == null) {
			// default end time: one year after start
			endTime = new Date(startTime.getTime() + (365L * 24 * 60 * 60 * 1000));
		}
		trigger.setStartTime(startTime);
		trigger.setEndTime(endTime);
		// Equal start and end pass; only an end strictly before the start is rejected.
		if (endTime.before(startTime)) {
			LOG.warn("Job's start time is after its end time! Schedule: " + schedule);
			throw new Exception("startTime=" + startTime + " > endTime=" + endTime + ", schedule=" + schedule);
		}
		// Name is id, start millis and counter, e.g. "s1_1000_-9223372036854775808"; the counter
		// keeps names distinct when the same schedule is put again with the same start.
		trigger.setName(schedule.id + "_" + trigger.getStartTime().getTime() + "_" + triggerNumber.getAndIncrement());
		trigger.setJobName(schedule.id);
		int jobPri = 5;
		int misfireInstruction = 0;
		// 0 is Quartz's smart-policy misfire instruction, leaving misfire handling to the trigger
		// type's default.
		trigger.setMisfireInstruction(misfireInstruction);
		trigger.setPriority(jobPri);
		return trigger;
	}

	private Trigger createRepeatTrigger(int repeatCount, long repeatTime) {
		SimpleTrigger result = new SimpleTrigger();
		// -1 is SimpleTrigger's repeat-indefinitely value.
		result.setRepeatCount(repeatCount);
		result.setRepeatInterval(repeatTime);
		result.setMisfireInstruction(0);
		return result;
	}

	private Trigger createIntervalTrigger(int interval, DateIntervalTrigger.IntervalUnit unit) {
		DateIntervalTrigger result = new DateIntervalTrigger();
		// Calendar units let Quartz handle months and weeks of varying length instead of a fixed
		// millisecond step.
		result.setRepeatInterval(interval);
		result.setRepeatIntervalUnit(unit);
		result.setMisfireInstruction(0);
		return result;
	}

	/**
	 * Stop all currently running jobStates.
	 * @return true if successful, false otherwise.
	 * @throws SchedulerException if failed
	 */
	public boolean stopAllCurrentlyRunningJobs() throws SchedulerException {
		// Returns false only when there is no scheduler; otherwise the AND of every job's stop
		// result.
		if (scheduler == null) {
			return false;
		}
		List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
		List<String> names = getNames(executingJobs);
		boolean res = true;
		for (String name : names) {
			// stopSchedulerJob is called before && so a earlier failure does not short-circuit
			// stopping the remaining jobs.
			res = stopSchedulerJob(name) && res;
		}
		return res;
	}

	/**
	 * Stop a job with specified name.
	 * @param jobName job name
	 * @return true if job was stopped, false if couldn't be stopped.
	 */
	public boolean stopSchedulerJob(String jobName) throws SchedulerException {
		// Interrupts the job, then polls without sleeping until it leaves the executing list or
		// DELETE_TIMEOUT passes; returns false if it is still running after that.
		if (scheduler == null) {
			return false;
		}
		scheduler.interrupt(jobName, "DEFAULT");
		long time = System.currentTimeMillis();
		List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
		List<String> names = getNames(executingJobs);
		if (LOG.isInfoEnabled()) {
			LOG.info("Stopping: " + jobName);
		}
		// The deadline counts from the first interrupt, e.g. interrupt at 1,000 ms gives a
		// deadline of 31,000 ms.
		long deleteTimeout = time + DELETE_TIMEOUT;
		// Polls without sleeping for up to DELETE_TIMEOUT ms, interrupting jobName on each pass.
		while ((time < deleteTimeout) &&
						names.contains(jobName)) {
			executingJobs = scheduler.getCurrentlyExecutingJobs();
			names = getNames(executingJobs);
			scheduler.interrupt(jobName, "DEFAULT");
			time = System.currentTimeMillis();
		}
		// A fresh list after the loop decides the result, covering a job that finished just as
		// time ran out.
		executingJobs = scheduler.getCurrentlyExecutingJobs();
		names = getNames(executingJobs);
		if (names.contains(jobName)) {
			LOG.warn("Could not interrupt job:" + jobName);
			return false;
		}

		return true;
	}

	private List<String> getNames(List<JobExecutionContext> executingJobs) {
		List<String> names = new ArrayList<String>();
		for (JobExecutionContext jec : executingJobs) {
			names.add(jec.getJobDetail().getName());
		}
		return names;
	}


	/**
	 * Stop all currently executing jobStates  and return the list of all jobStates.
	 * @return list of all job names
	 */
	public List<String> stopAllJobs() throws SchedulerException {
		if (scheduler == null) {
			return Collections.emptyList();
		}
		// Returns every job name in the group at the time of the call, not only those that were
		// running.
		List<String> res = new LinkedList<String>();
		try {
			// Standby stops triggers from firing new runs while jobs are being stopped.
			scheduler.standby();
			String[] jobNames = scheduler.getJobNames("DEFAULT");

			if (jobNames.length > 0) {
				res.addAll(Arrays.asList(jobNames));
			}
			for (int i = 0; i < jobNames.length; i++) {
				String name = jobNames[i];
				if (LOG.isInfoEnabled()) {
					LOG.info("Stopping: " + name);
				}
				scheduler.interrupt(name, "DEFAULT");
			}
			List<JobExecutionContext> executingJobs = scheduler.getCurrentlyExecutingJobs();
			long time = System.currentTimeMillis();
			final long timeout = time + DELETE_TIMEOUT;
			while (time < timeout && executingJobs.size() > 0) {
				executingJobs = scheduler.getCurrentlyExecutingJobs();
				for (JobExecutionContext ctx : executingJobs) {
					scheduler.interrupt(ctx.getJobDetail().getName(), "DEFAULT");
					// Jobs still running are also deleted, so they cannot fire again after the
					// restart; idle jobs stay scheduled.
					scheduler.deleteJob(ctx.getJobDetail().getName(), "DEFAULT");
				}
				time = System.currentTimeMillis();
			}
			if (scheduler.getCurrentlyExecutingJobs().size() > 0) {
				LOG.warn("Not all jobStates stopped in time, " + scheduler.getCurrentlyExecutingJobs().size() + " jobs still running.");
			}
		} finally {
			// Restarting in finally resumes firing even when stopping failed; a scheduler that was
			// already in standby before this call is started as well.
			if (scheduler.isInStandbyMode()) {
				scheduler.start();
			}
		}
		return res;
	}

	/**
	 * Removes every job in the group under standby without interrupting running ones; stored
	 * definitions are untouched, so a later start() recreates them.
	 */
	public void deleteAllJobs() throws SchedulerException {
		if (scheduler == null) {
			return;
		}
		try {
			scheduler.standby();
			String[] jobNames = scheduler.getJobNames("DEFAULT");
			for (int i = 0; i < jobNames.length; i++) {
				String name = jobNames[i];
				if (LOG.isInfoEnabled()) {
					LOG.info("Deleting: " + name);
				}
				scheduler.deleteJob(name, "DEFAULT");
			}
		} finally {
			if (scheduler.isInStandbyMode()) {
				scheduler.start();
			}
		}
	}

	public boolean isRunning() {
		try {
			return scheduler != null && scheduler.isStarted();
		} catch (SchedulerException e) {
			LOG.warn("Scheduler error", e);
			return false;
		}
	}

	/**
	 * shutdown(true) waits for running jobs to finish; the field is nulled even when shutdown
	 * fails, so a later start() builds a new scheduler, and the suspended flag is left unchanged.
	 */
	public void stop(String cause) throws RESTError {
		if (scheduler == null) {
			return;
		}
		HashMap<String, Object> details = null;
		// A non-null cause is saved in the history details under "msg".
		if (cause != null) {
			details = new HashMap<String, Object>();
			details.put("msg",cause);
		}
		HistoryEvent he = new HistoryEvent(new Date(), null, "scheduler", "stop", null, details, null);
		LOG.info("Stopping scheduler " + scheduler);
		RESTError err = null;
		try {
			scheduler.shutdown(true);
			he.status = "ok";
		} catch (SchedulerException se) {
			String msg = "Could not stop scheduler!";
			err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, msg, se);
			LOG.warn(msg, se);
		}
		he.end = new Date();
		he.error = err;
		LOG.info("Scheduler shutdown complete.");
		scheduler = null;
		history.addServiceHistory(versionedServiceName, he);
		if (err != null) {
			throw err;
		}
	}

  /**
   * Registered as a global trigger listener only by start(); assigning it after start() has no
   * effect on the running scheduler.
   */
  TriggerListener listener;

}
