/*
 * Runs one scheduled call each time Quartz fires a job, and records the outcome as a history
 * event. execute passes the merged job data to doExecute, which rebuilds the stored schedule,
 * skips it if inactive by returning null, and otherwise runs the Call built from its parameters.
 * execute then shortens the "entity" detail, sets the end time and status, and stores the event
 * under the versioned service name. Only after that does it rethrow any error as a
 * JobExecutionException, so a failed run is still recorded.
 */
package com.ixsadex.apollo.service.scheduler;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.log4j.MDC;
import org.codehaus.jackson.map.ObjectMapper;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerJob implements InterruptableJob {

  private static final Logger LOG = LoggerFactory.getLogger(SchedulerJob.class);

  /**
   * History for every run goes under this one service key, with the job name selecting the item.
   */
  private static final String versionedServiceName = Version.getServiceNameWithVersion("scheduler");

  private CallFactory callFactory;
  private HistoryStore history;
  private ObjectMapper mapper;

  /**
   * The registry and configuration arguments are accepted but not kept.
   */
  @Inject
  public SchedulerJob(
    CuratorServiceRegistryComponent serviceRegistry,
    ConfigurationComponent config,
    CallFactory callFactory,
    HistoryStore history,
    ObjectMapper mapper)
  {
    this.callFactory = callFactory;
    this.history = history;

    this.mapper = mapper;
  }

  public void execute(JobExecutionContext context) throws JobExecutionException {
    String instName = context.getJobDetail().getName();
    String instGroup = context.getJobDetail().getGroup();
    if (LOG.isInfoEnabled()) {
      LOG.info("Executing job: " + instName + " Group: " + instGroup);
    }

    // Quartz merges the trigger's data over the job detail's data, so trigger values win on key
    // clashes.
    JobDataMap dataMap = context.getMergedJobDataMap();
    RESTError err = null;
    HistoryEvent he = new HistoryEvent((new Date()), null, "scheduler", "execute", null, null, null);
    try {
      Map<String, Object> res = doExecute(instName, dataMap);
      // doExecute returns null only for an inactive schedule, and firing one is treated as an
      // error.
      if (res == null)
        throw new Exception("schedule.active == false, but job is scheduled to run");

      // don't want to include all of this JSON in the details ...
      if (res.containsKey("entity")) {
        String entity = String.valueOf(res.get("entity"));
        // Example: a 200-character entity becomes its first 77 characters plus " ...", 81
        // characters in all.
        if (entity.length() > 80)
          entity = entity.substring(0, 77) + " ...";
        res.put("entity", entity);
      }

      he.details = res;
    } catch (RESTError re) {
      err = re;
    } catch (Exception e) {
      err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
    }
    he.end = new Date();
    he.error = err;
    if (err != null) {
      he.status = "error";
    } else {
      // Status reflects only whether an exception occurred, so a SERVICE_UNAVAILABLE result map is
      // still "ok".
      he.status = "ok"; // even if not a 2xx response code, still OK?
    }

    // A failure to save history is only logged, so it cannot replace the job's own error thrown
    // below.
    try {
      this.history.addItemHistory(versionedServiceName, instName, he);
    } catch (RESTError rese) {
      LOG.warn("Exception adding item history " + he, rese);
    }

    if (err != null) {
      throw new JobExecutionException(err);
    }
  }

  protected Map<String,Object> doExecute(String id, JobDataMap dataMap) throws RESTError {
    // The "schedule" entry must hold a Schedule in its JSON map form, which the mapper converts
    // back.
    Map<String, Object> jsonSchedule = (Map<String, Object>)dataMap.get("schedule");
    if (jsonSchedule == null) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Deserialize, "Data map doesn't have serialized schedule id=" + id + ", unable to execute! dataMap=" + dataMap.getWrappedMap());
    }

    Schedule schedule = null;
    try {
      schedule = mapper.convertValue(jsonSchedule, Schedule.class);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Deserialize,
              "Error deserializing schedule JSON: " + jsonSchedule, e);
    }

    // Tags log lines made during the call with the schedule id. The finally block removes it,
    // because Quartz reuses threads and the tag would otherwise leak into the next job.
    MDC.put("scheduleId", schedule.id);
    try {
      if (!schedule.active) {
        LOG.info("Skipping execution of inactive job: " + jsonSchedule);
        return null;
      }

      Call call = callFactory.buildCall(schedule.callParams);
      Map<String, Object> res = call.execute();
      if (res == null)
        res = Collections.EMPTY_MAP;
      return res;
    } catch (Exception exc) {
      // A dependent service that is not reachable yet produces a 503 result map instead of an
      // error, so the run is not marked failed.
      if (exc instanceof ClientResourceFactory.ServiceNotAvailableException) {
        // don't fail w/o an exception just b/c the dependent service isn't ready yet
        LOG.warn("Service not available - ignoring.");
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("status", Response.Status.SERVICE_UNAVAILABLE);
        res.put("error", exc.toString());
        return res;
      } else {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.ScheduleExecute,
                "Exception while executing schedule " + schedule, exc);
      }
    } finally {
      MDC.remove("scheduleId");
    }
  }

  /**
   * Interrupt requests are accepted but do nothing, so a running call continues.
   */
  public void interrupt() throws UnableToInterruptJobException {
  }
}
