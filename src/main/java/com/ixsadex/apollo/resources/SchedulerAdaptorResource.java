/*
 * Exposes the older scheduler REST API by storing each schedule as a task plus a job configuration
 * in other services, reached through retrying clients from the client factory. Writes turn a
 * Schedule into that pair with fromSchedule, then create or update the task before setting the job
 * config keyed by the task's resource name. Reads fetch both parts and rebuild a Schedule with
 * toSchedule. Listing, running-job and stop operations treat a task as a schedule only when its
 * "schedule.adapted" property equals "true", ignoring case.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.AbstractCrudClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.JobAction;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.JobView;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the injected collaborators, so each request works only through
 * the remote task and job clients.
 */
@Deprecated
@ServiceName("scheduler")
@Path("/scheduler")
@Produces( { MediaType.APPLICATION_JSON } ) @Consumes( { MediaType.APPLICATION_JSON } )
public class SchedulerAdaptorResource extends AbstractResource implements SchedulerClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(SchedulerAdaptorResource.class);

  // Source of the retrying task and job clients that every operation goes through.
  private final ClientFactory clientFactory;
  // Turns models into generic JSON-style maps for responses and parses stored time strings back
  // into Date values.
  private final ObjectMapper objectMapper;

  @Inject
  public SchedulerAdaptorResource(ServiceInstanceFactory serviceFactory, ClientFactory clientFactory, ObjectMapper objectMapper) {
    super(serviceFactory);
    this.clientFactory = clientFactory;
    this.objectMapper = objectMapper;
  }

  // The task is created before its job config is set, so a failure creating the task stops the
  // call before any job config is written.
  @Override
  public Map<String, Object> addSchedule(Schedule schedule) throws RESTError {
    final TaskAndJobConfig taskAndJobConfig = fromSchedule(schedule);

    clientFactory.executeWithRetries(TaskClientResource.class, (client) -> {
      Task task = client.createEntity(taskAndJobConfig.getTask());
    });

    // The job config is keyed by the task's resource name, built from the id of the task produced
    // by fromSchedule.
    final String taskResourceName = FusionResource.task(taskAndJobConfig.getTask().getId()).getSimpleName();
    clientFactory.executeWithRetries(JobClientResource.class, (client) -> {
      client.setJobConfig(taskResourceName, taskAndJobConfig.getJobConfig());
    });

    // The response embeds the submitted schedule as a plain map rather than the remote task or job
    // objects.
    final Map<String, Object> scheduleAsMap = objectMapper.convertValue(schedule, new TypeReference<Map<String, Object>>() { });
    final Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("schedule", scheduleAsMap);
    dataMap.put("id", schedule.id);
    // Synthetic trigger id in the form <scheduleId>_<startTime>_0
    final long startTime = (schedule.startTime != null) ? schedule.startTime.getTime() : 0L;
    // For example, id "s1" with a start time of 1000 ms gives "s1_1000_0". A missing start time
    // gives "s1_0_0".
    dataMap.put("trigger", String.format("%s_%d_%d", schedule.id, startTime, 0));
    dataMap.put("notice", "This schedule was automatically adapted to " + taskResourceName);
    return dataMap;
  }

  @Override
  public void updateSchedule(String id, Schedule schedule) throws RESTError {
    // Rejects a mismatched id with 400 before any remote call is made.
    if (!id.equals(schedule.id)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The ID in the URL must match the ID in the Schedule payload");
    }
    final TaskAndJobConfig taskAndJobConfig = fromSchedule(schedule);

    clientFactory.executeWithRetries(TaskClientResource.class, (client) -> {
      // Updates the task under the URL id with the default If-Match value, then replaces its job
      // config as in addSchedule.
      Task task = client.updateEntity(id, IfMatchHeader.DEFAULT, taskAndJobConfig.getTask());
    });

    final String taskResourceName = FusionResource.task(taskAndJobConfig.getTask().getId()).getSimpleName();
    clientFactory.executeWithRetries(JobClientResource.class, (client) -> {
      client.setJobConfig(taskResourceName, taskAndJobConfig.getJobConfig());
    });
  }

  @Override
  public void deleteSchedule(String id) throws RESTError {
    // Only the task is deleted here; no call is made to the job client.
    clientFactory.executeWithRetries(TaskClientResource.class, (client) -> {
      client.deleteEntity(id, IfMatchHeader.DEFAULT);
    });
  }

  @Override
  public Schedule getSchedule(String id) throws RESTError {
    // The task is read first because its id names the job config resource. toSchedule throws
    // IllegalStateException if that config has no interval trigger.
    Task task = clientFactory.getWithRetries(TaskClientResource.class, (client) -> {
      return client.getEntity(id);
    });
    final JobConfig jobConfig = clientFactory.getWithRetries(JobClientResource.class, (client) -> {
      return client.getJobConfig(FusionResource.task(task.getId()).getSimpleName());
    });

    return toSchedule(task, jobConfig);
  }


  @Override
  public List<String> deleteSchedules(String creatorType, String creatorId) throws RESTError {
    // Deletes exactly what getSchedules returns for the same creator filters, so adapted tasks
    // without a job config are not deleted here.
    final List<Schedule> schedulesToDelete = getSchedules(creatorType, creatorId);
    final List<String> deleted = new ArrayList<>();
    for (Schedule schedule : schedulesToDelete) {
      try {
        clientFactory.executeWithRetries(TaskClientResource.class, (client) -> {
          client.deleteEntity(schedule.id, IfMatchHeader.DEFAULT);
        });
        // An id is recorded only after its delete succeeds. A failure is logged and the loop moves
        // on, so the result may be shorter than the list.
        deleted.add(schedule.id);
      } catch (Exception e) {
        LOG.warn("Could not delete schedule '" + schedule.id + "'" , e);
      }
    }

    return deleted;
  }

  @Override
  public List<Schedule> getSchedules(String creatorType, String creatorId) throws RESTError {
    // Tasks whose job config lookup returns 404 become an empty stream and are dropped. Other
    // lookup errors surface as a RuntimeException.
    return getScheduleTasks(creatorType, creatorId).flatMap(task -> {
      return getJobConfig(task.getId()).map(jobConfig -> Stream.of(new TaskAndJobConfig(task, jobConfig))).orElse(Stream.empty());
    }).map(taskAndJob -> toSchedule(taskAndJob.getTask(), taskAndJob.getJobConfig())).collect(Collectors.toList());
  }

  // Turns a 404 from the job service into an empty Optional. Any other RESTError is rethrown
  // unchecked so this can run inside a stream lambda.
  Optional<JobConfig> getJobConfig(String taskId) {
    try {
      return Optional.of(clientFactory.getWithRetries(JobClientResource.class, (c) -> c.getJobConfig(FusionResource.task(taskId).getSimpleName())));
    } catch (RESTError restError) {
      if (restError.getHttpStatus() == 404) {
        return Optional.empty();
      } else {
        throw new RuntimeException(restError);
      }
    }
  }

  // Fetches every task and filters in memory. A null or empty creator argument disables that
  // filter; for example, creatorType "app" with a null creatorId keeps every adapted task whose
  // "schedule.creatorType" is "app".
  Stream<Task> getScheduleTasks(@Nullable String creatorType, @Nullable String creatorId) throws RESTError {
    List<Task> tasks = clientFactory.getWithRetries(TaskClientResource.class, AbstractCrudClientResource::getAllEntities);

    Predicate<Task> creatorTypePredicate = (task) -> StringUtils.isEmpty(creatorType) || creatorType.equals(task.getAdditionalProperties().get("schedule.creatorType"));
    Predicate<Task> creatorIdPredicate = (task) -> StringUtils.isEmpty(creatorId) || creatorId.equals(task.getAdditionalProperties().get("schedule.creatorId"));

    return tasks.stream().filter(getOnlyAdaptedSchedulesPredicate()).filter(creatorTypePredicate).filter(creatorIdPredicate);
  }

  // Returns empty when the task exists but is not marked as adapted. Errors from fetching the task
  // propagate unchanged.
  Optional<Task> getScheduleTask(String taskId) throws RESTError {
    Task task = clientFactory.getWithRetries(TaskClientResource.class, (c) -> c.getEntity(taskId));
    return Stream.of(task).filter(getOnlyAdaptedSchedulesPredicate()).findFirst();
  }

  Predicate<Task> getOnlyAdaptedSchedulesPredicate() {
    // A task without the property counts as not adapted because of the "false" default.
    return (task) -> ((String) task.getAdditionalProperties().getOrDefault("schedule.adapted", "false")).equalsIgnoreCase("true");
  }

   @Override
   public List<Map<String, Object>> getRunningJobs() throws RESTError {
     // The set of adapted task resources is built first, so only jobs belonging to schedules from
     // this adaptor are returned.
     final List<FusionResource> knownTaskResources = this.getScheduleTasks(null, null).map(task -> FusionResource.task(task.getId())).collect(Collectors.toList());
     // Asks the job service for jobs, passing "running", "true" and "task" as the list arguments.
     final List<JobView> jobs = clientFactory.getWithRetries(JobClientResource.class, (jobClientResource -> {
       return jobClientResource.listJobs(Collections.singletonList("running"), "true", Collections.singletonList("task"));
     }));

     return jobs.stream().filter((job) -> knownTaskResources.contains(job.getResource()))
         .map((jobView) -> objectMapper.convertValue(jobView, new TypeReference<Map<String, Object>>() { }))
         .collect(Collectors.toList());
   }

   @Override
   public List<String> stopRunningJobs() throws RESTError {
     // Sends an abort to the job of every adapted task, whatever that job's current state.
     final List<FusionResource> knownTaskResources = this.getScheduleTasks(null, null).map(task -> FusionResource.task(task.getId())).collect(Collectors.toList());

     final List<String> stoppedIds = new ArrayList<>();
     for (FusionResource taskResource : knownTaskResources) {
       try {
         clientFactory.executeWithRetries(JobClientResource.class, (jobClientResource) -> {
           jobClientResource.controlJob(taskResource.getSimpleName(),
               new JobActionRequest(JobAction.ABORT, "Aborted via deprecated Scheduler API"));
         });
         // The task id is recorded only when the abort call returns without a RESTError. Failed
         // aborts are logged and skipped.
         stoppedIds.add(taskResource.getId());
       } catch (RESTError re) {
         LOG.warn("Could not abort Task " + taskResource.getSimpleName() + " from old Scheduler", re);
       }
     }

     return stoppedIds;
   }

   @Override
   public Map<String, Object> getRunningJob(String id) throws RESTError {
     // Fails with 404 when the id is not an adapted task, before the job service is asked.
     final Optional<Task> task = this.getScheduleTask(id);
     if (task.isPresent()) {
       final JobView jobView = clientFactory.getWithRetries(JobClientResource.class, (jobClientResource -> {
         return jobClientResource.getJob(FusionResource.task(id).getSimpleName());
       }));
       // A job in any status other than "running" yields an empty map rather than an error.
       if (jobView.getStatus().equals("running")) {
         return objectMapper.convertValue(jobView, new TypeReference<Map<String, Object>>() { });
       } else {
         return Collections.emptyMap();
       }
     } else {
       throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Schedule '" + id + "' is not known to the scheduler");
     }
   }

   @Override
   public void stopRunningJob(String id) throws RESTError {
     final Optional<Task> task = this.getScheduleTask(id);
     if (task.isPresent()) {
       // getWithRetries is used because controlJob returns a value. That value is discarded.
       clientFactory.getWithRetries(JobClientResource.class, (jobClientResource -> {
         return jobClientResource.controlJob(FusionResource.task(id).getSimpleName(), new JobActionRequest(JobAction.ABORT, "Aborted via deprecated Scheduler API"));
       }));
     } else {
       throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Schedule '" + id + "' is not known to the scheduler");
     }
   }


  // The task is built first because the job config must point at that task's resource.
  public static TaskAndJobConfig fromSchedule(Schedule schedule) {
    Task task = schedule.toTask();
    JobConfig jobConfig = schedule.toJobConfig(FusionResource.task(task.getId()));
    return new TaskAndJobConfig(task, jobConfig);
  }

  // Uses only the first IntervalTrigger in the config. The create and end times are read back from
  // the task's string properties, and a missing or empty value becomes null.
  Schedule toSchedule(Task task, JobConfig jobConfig) {
    Optional<IntervalTrigger> theTrigger = jobConfig.getTriggers().stream().filter((trigger) -> trigger instanceof IntervalTrigger).map(trigger -> (IntervalTrigger)trigger).findFirst();
    final String createTimeString = (String)task.getAdditionalProperties().get("schedule.createTime");
    final Date createTime;
    if (StringUtils.isNotEmpty(createTimeString)) {
      createTime = objectMapper.convertValue(createTimeString, Date.class);
    } else {
      createTime = null;
    }
    final String endTimeString = (String)task.getAdditionalProperties().get("schedule.endTime");
    final Date endTime;
    if (StringUtils.isNotEmpty(endTimeString)) {
      endTime = objectMapper.convertValue(endTimeString, Date.class);
    } else {
      endTime = null;
    }
    if (theTrigger.isPresent()) {
      return new Schedule(
          task.getId(),
          (String) task.getAdditionalProperties().get("schedule.creatorType"),
          (String) task.getAdditionalProperties().get("schedule.creatorId"),
          createTime,
          theTrigger.get().getStartTime(),
          endTime,
          theTrigger.get().getTimeUnit().toString(),
          theTrigger.get().getInterval(),
          jobConfig.isEnabled() && theTrigger.get().isEnabled(),
          ((Task.ServiceCallTask)task).getCallParams().toCallParams());
    } else {
      throw new IllegalStateException("Cannot map JobConfig to Schedule for Task '" + task.getId() + "', expected interval trigger and found: " + jobConfig.getTriggers());
    }
  }

  // Immutable pair that carries a task and its job config together through conversion and streams.
  public static class TaskAndJobConfig {
    private final Task task;
    private final JobConfig jobConfig;

    TaskAndJobConfig(Task task, JobConfig jobConfig) {
      this.task = task;
      this.jobConfig = jobConfig;
    }

    public Task getTask() {
      return task;
    }

    public JobConfig getJobConfig() {
      return jobConfig;
    }
  }

}
