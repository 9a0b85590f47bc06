/*
 * REST endpoints under /jobs for listing jobs, reading one job, starting or aborting it, reading
 * and writing its schedule configuration, and reading its run history. Every per-job endpoint
 * first turns the URI name into a FusionResource of a job type through parseFusionResource. Most
 * then confirm through getJobStatusOrThrow that the job exists, is authorized and belongs to the
 * current app context. createJobView merges four sources into one view: the stored JobConfig, the
 * controller's JobStatus, the latest JobRun from the history manager, and the next run time taken
 * from the scheduler behind jobConfigListener. Configuration writes go to jobConfigStore and are
 * then announced to jobConfigListener.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.JobActionResponse;
import com.ixsadex.apollo.common.models.jobs.JobExecutionErrorView;
import com.ixsadex.apollo.common.models.jobs.JobRunView;
import com.ixsadex.apollo.common.models.jobs.JobView;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobTriggerConfig;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.crud.InContextListFilterStrategy;
import com.ixsadex.apollo.component.crud.InContextListStrategy;
import com.ixsadex.apollo.jobs.JobController;
import com.ixsadex.apollo.jobs.JobControllerException;
import com.ixsadex.apollo.jobs.JobHistoryManager;
import com.ixsadex.apollo.jobs.JobRun;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.jobs.listeners.JobConfigListener;
import com.ixsadex.apollo.jobs.listeners.SchedulingListener;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.scheduler.api.Scheduler;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("jobs")
@Path("/jobs")
@Produces(MediaType.APPLICATION_JSON)
public class JobResource extends AbstractResource implements JobClientResource
{
  private static final Logger LOG = LoggerFactory.getLogger(JobResource.class);

  @Context AuthorizationContext authContext;
  @Context UriInfo uriInfo;
  @Context HttpHeaders httpHeaders;

  private final JobController jobController;
  private final JobHistoryManager jobHistoryManager;
  private final ItemReadWriteStore<JobConfig> jobConfigStore;
  private final SchemaValidator schemaValidator;
  private final JobConfigListener jobConfigListener;
  private final InContextListStrategy inContextListStrategy;
  private final InContextListFilterStrategy inContextListFilterStrategy;

  /**
   * parseFusionResource rejects with 400 any resource whose type is not one of these three.
   */
  private static final Set<FusionResourceType> JOB_TYPES = new HashSet<>(Arrays.asList(FusionResourceType.SPARK_JOB, FusionResourceType.DATASOURCE, FusionResourceType.TASK));

  @Inject
  public JobResource(ServiceInstanceFactory serviceFactory,
                     JobController jobController,
                     JobHistoryManager jobHistoryManager,
                     ItemReadWriteStore<JobConfig> jobConfigStore,
                     JobConfigListener jobConfigListener,
                     SchemaValidator schemaValidator,
                     LinkManager linkManager) {
    super(serviceFactory);
    this.jobController = jobController;
    this.jobHistoryManager = jobHistoryManager;
    this.jobConfigStore = jobConfigStore;
    this.schemaValidator = schemaValidator;
    this.jobConfigListener = jobConfigListener;
    // The strategies read query parameters through a lambda on the request-scoped uriInfo, so each
    // call sees the current request's parameters rather than anything fixed at construction.
    this.inContextListStrategy = new InContextListStrategy(() -> uriInfo.getQueryParameters(), linkManager);
    this.inContextListFilterStrategy = new InContextListFilterStrategy(() -> uriInfo.getQueryParameters(), linkManager);
  }

  @Stateful(redirectAll = true)
  public List<JobView> listJobs(List<String> statusFilters, String enabledFilter, List<String> jobTypeFilters) throws RESTError {
    // The predicate starts by accepting every job, and each supplied filter is AND-ed on. Values
    // within one filter act as alternatives through set membership, for example
    // status=running&status=ready&enabled=true keeps enabled jobs that are either running or
    // ready.
    Predicate<JobView> jobViewPredicate = (jobView -> true);
    // ensure statusFilters pass
    if (statusFilters != null && statusFilters.size() > 0) {
      Set<String> filteredStates = new HashSet<>();
      for (String statusFilter : statusFilters) {
        if (!StringUtils.isEmpty(statusFilter)) {
          // Status values are matched case-insensitively and normalised to lower case; an unknown
          // value throws 400 before any job is read.
          filteredStates.add(parseStateQueryParam(statusFilter).toString().toLowerCase());
        }
      }
      // A job with a null status is matched as if it were READY.
      jobViewPredicate = jobViewPredicate.and(jobView -> filteredStates.contains(Optional.ofNullable(jobView.getStatus())
              .orElse(JobState.READY.toString()).toLowerCase()));
    }

    // ensure jobTypeFilters pass
    if (jobTypeFilters != null && jobTypeFilters.size() > 0) {
      Set<FusionResource> filteredTypes = new HashSet<>();
      for (String jobTypeFilter : jobTypeFilters) {
        if (!StringUtils.isEmpty(jobTypeFilter)) {
          // Each type value goes through parseTypeQueryParam, so a value that cannot be resolved
          // aborts the whole request with 400.
          FusionResource jobType = parseTypeQueryParam(jobTypeFilter);
          filteredTypes.add(jobType);
        }
      }
      // The job's resource type is converted to a type resource so that it compares against the
      // parsed filter set.
      jobViewPredicate = jobViewPredicate.and(jobView -> filteredTypes.contains(jobView.getResource().getType().asResource()));
    }

    // ensure enabled filter passes
    if (!StringUtils.isEmpty(enabledFilter)) {
      if (parseEnabledQueryParam(enabledFilter)) {
        jobViewPredicate = jobViewPredicate.and(jobView -> jobView.isEnabled());
      } else {
        jobViewPredicate = jobViewPredicate.and(jobView -> !jobView.isEnabled());
      }
    }

    //
    // Determine latest job run info for each job
    //
    final Map<FusionResource,JobRun> allCurrentJobRuns = jobHistoryManager
      .getLatestJobRuns()
      .collect(Collectors.toMap(jobRun -> jobRun.getResource(), Function.identity()));

    // The type filters are also handed to the controller. The views are then built, dropped when
    // the caller is not authorized for them, and only then tested against the predicate. The run
    // map above keys one latest run per resource; Collectors.toMap throws IllegalStateException if
    // the stream yields two runs for the same resource.
    List<JobView> viewList = jobController
      .listJobs(authContext, jobTypeFilters)
      .map(status -> {
        try {
          return createJobView(status.getJobResource(), status, allCurrentJobRuns);
        } catch (RESTError restError) {
          // Jobs whose view can't be built are skipped rather than failing the whole list
          return null;
        }
      })
      .filter(Objects::nonNull)
      // We need to remove jobs we can't access from the result
      .filter(jobView -> authContext.isAuthorized(jobView.getResource()))
      .filter(jobViewPredicate)
      .collect(Collectors.toList());

    // Now filter out jobs that don't match this app
    Set<FusionResource> resources = viewList.stream().map(JobView::getResource).collect(Collectors.toSet());
    // filterList returns resource ids as strings, which is why the final match is made on getId
    // rather than on the resource.
    Set<String> filteredByApp = inContextListFilterStrategy.filterList(resources);
    List<JobView> result = viewList.stream().filter(jobView -> filteredByApp.contains(jobView.getResource().getId())).collect(Collectors.toList());

    return result;
  }

  FusionResource parseTypeQueryParam(String jobType) throws RESTError {
    // Try to use this as resource first and check if its a type
    try {
      // Two forms are accepted: a full resource string whose type is TYPE, or a bare type name
      // resolved through FusionResourceType.of. The RESTError for a non-type resource is not an
      // IllegalArgumentException, so it escapes the fallback below.
      FusionResource typeAsResource = FusionResource.fromString(jobType);
      if (!typeAsResource.getType().equals(FusionResourceType.TYPE)) {
        throw new RESTError(
          Response.Status.BAD_REQUEST,
          Errors.General,
          "Bad value for parameter 'type'. Invalid resource " + typeAsResource + ", only 'type' resources are allowed");
      }
      return typeAsResource;
    }
    catch (IllegalArgumentException e) {
      // It didn't parse as a resource, so try to resolve it as a resource type instead
      try {
        FusionResourceType typeAsResource = FusionResourceType.of(jobType);
        return typeAsResource.asResource();
      }
      catch (IllegalArgumentException e2) {
        throw new RESTError(
          Response.Status.BAD_REQUEST,
          Errors.General,
          "Bad value for parameter 'type'. Cannot resolve '" + jobType + "' into a valid Fusion type");
      }
    }
  }

  JobState parseStateQueryParam(String status) throws RESTError {
    JobState jobState;
    try {
      // The value is upper-cased before valueOf, so "running" resolves to RUNNING; a name with no
      // matching constant yields 400.
      jobState = JobState.valueOf(status.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Bad value for parameter 'status'. Unknown status '"+ status+ "'");
    }
    return jobState;
  }

  boolean parseEnabledQueryParam(String enabled) throws RESTError {
    // Only true and false are accepted, in any case; a value such as "yes" gives 400.
    if (enabled.equalsIgnoreCase("true")) {
      return true;
    }
    if (enabled.equalsIgnoreCase("false")) {
      return false;
    }
    throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Bad value for parameter 'enabled'. Expected 'true' or 'false', got '"+ enabled + "'");
  }

  @Stateful(redirectAll = true)
  public JobView getJob (String jobResourceName) throws RESTError {
    FusionResource jobResource = parseFusionResource(jobResourceName);

    JobStatus status = getJobStatusOrThrow(jobResource);

    // A one-entry run map lets this single-job lookup share createJobView with listJobs. The map
    // stays empty when the job has never run.
    Map<FusionResource, JobRun> jobRunMap = new HashMap<>();
    jobHistoryManager.getLatestJobRun(jobResource).ifPresent(jobRun -> {
      JobRun run = jobRunMap.put(jobResource, jobRun);
    });
    JobView view = createJobView(jobResource, status, jobRunMap);
    return view;
  }

  @Override
  @Stateful(redirectAll = true)
  public JobActionResponse controlJob(String jobResourceName, JobActionRequest actionRequest)
    throws RESTError {
    FusionResource jobResource = parseFusionResource(jobResourceName);

    // No located job throws an error
    getJobStatusOrThrow(jobResource);

    try {
      JobActionResponse response;
      switch (actionRequest.getAction()) {
        // START returns straight away. PAUSE never touches the controller and reports failure.
        // ABORT returns through the response variable.
        case START:
          jobController.startJob(jobResource, authContext);
          return new JobActionResponse(jobResourceName, actionRequest.getAction(), true,
            "Started job " + jobResourceName);

        case PAUSE:
          return new JobActionResponse(jobResourceName, actionRequest.getAction(), false,
            "Pausing a job is not yet supported");

        case ABORT:
          jobController.abortJob(jobResource, authContext);
          response = new JobActionResponse(jobResourceName, actionRequest.getAction(), true,
            "Aborted job " + jobResourceName);
          break;
        default:
          // This should be impossible
          throw new IllegalStateException("How did we get here");
      }


      return response;
    } catch (JobControllerException e) {
      // A controller failure during start or abort becomes a normal response with success false
      // and the exception message, not an HTTP error.
      LOG.warn("Error from job controller", e);
      return new JobActionResponse(jobResourceName, actionRequest.getAction(), false, "There was an error: " + e.getMessage());
    }
  }

  @Stateful(redirectAll = true)
  public ObjectType getJobConfigSchema() {
    // The generated triggers property is replaced by an array whose item schema is a oneOf, with
    // one branch for each subtype listed in JobTriggerConfig's @JsonSubTypes. This requires that
    // annotation to be present, since getDeclaredAnnotation returns null otherwise.
    ObjectType jobConfigSchema = SchemaGenerator.processObject(JobConfig.class);
    ObjectType triggerSchema = ObjectType.create();
    jobConfigSchema.withProperty("triggers", ArrayType.createObjectArray(triggerSchema));

    for (JsonSubTypes.Type type : JobTriggerConfig.class.getDeclaredAnnotation(JsonSubTypes.class).value()) {
      ObjectType oneOfSchema = SchemaGenerator.processObject(type.value());
      // Each branch gets a required, read-only type property whose only allowed value is the
      // subtype name, and additional properties are disallowed, so a trigger object can only match
      // the branch for its own type.
      oneOfSchema.withProperty("type", StringType.create().withDefaultValue(type.name()).withAllowedValues(new String[]{type.name()}).withHints("readonly"));
      oneOfSchema.withRequired("type");
      oneOfSchema.withAdditionalProperties(false);
      // Add this subtype to trigger schema
      triggerSchema.addOneOf(oneOfSchema);
    }

    return jobConfigSchema;
  }

  @Stateful(redirectAll = true)
  public JobConfig getJobConfig(String jobResourceName) throws RESTError {
    FusionResource jobResource = parseFusionResource(jobResourceName);

    getJobStatusOrThrow(jobResource);

    // Configs are keyed by the job's simple name. When nothing is stored, a default config is
    // built and returned but not saved.
    ItemReadStore.ItemAndVersion<JobConfig> maybeConfig = jobConfigStore.getItem(jobResource.getSimpleName());
    if (maybeConfig.isPresent()) {
      return maybeConfig.get();
    }
    return JobConfig.createDefaultJobConfig(jobResource);
  }

  @Stateful(redirectAll = true)
  public JobConfig setJobConfig(String jobResourceName, JobConfig jobConfig) throws RESTError {
    try {
      // The body is validated before the URI name is even parsed; any exception here, including a
      // failed throwIfNotValid, is rethrown as a RESTError with status INTERNAL_SERVER_ERROR.
      ValidationResult result = schemaValidator.validate(jobConfig);
      result.throwIfNotValid();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    FusionResource jobResourceUri = parseFusionResource(jobResourceName);

    getJobStatusOrThrow(jobResourceUri);

    // Existence is checked first, then the separate permission to configure the job.
    ensureAuthorizedForJob(jobResourceUri);

    // The payload may omit its resource, but if it names one it must equal the resource in the
    // URI.
    if(jobConfig.getJobResource() != null && !jobResourceUri.equals(jobConfig.getJobResource()))  {
      throw new RESTValidationError(new ValidationError("resource", jobConfig.getJobResource(), "Resource in payload should match resource in URI"));
    }

    if (CollectionUtils.isEmpty(jobConfig.getTriggers())) {
      // Unset => Default
      resetJobConfig(jobResourceName);
      // A null or empty trigger list deletes the stored config and returns the default that
      // getJobConfig then builds.
      return getJobConfig(jobResourceName);
    }
    else {
      for (JobTriggerConfig trigger : jobConfig.getTriggers()) {
        // Only cron triggers are checked, with Quartz's parser, and the cast relies on type "cron"
        // meaning CronTrigger. For example "0 25 4 ? * SUN" passes, while a five-field crontab
        // such as "25 4 * * 0" is rejected because Quartz expects a leading seconds field.
        if ("cron".equals(trigger.getType())) {
          CronTrigger cronTrigger = (CronTrigger)trigger;
          if (!CronExpression.isValidExpression(cronTrigger.getExpression())) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid Crontab expression: " + cronTrigger.getExpression());
          }
        }
      }
    }
    // The saved config is rebuilt from the URI resource, the enabled flag and the triggers only,
    // so the stored resource always matches the URI.
    jobConfig = JobConfig.createJobConfig(jobResourceUri, jobConfig.isEnabled(), jobConfig.getTriggers());

    jobConfigStore.putItem(jobResourceUri.getSimpleName(), jobConfig);
    // The listener is notified only after putItem returns; if the write throws, no update is
    // announced.
    jobConfigListener.updated(jobConfig);

    return jobConfig;
  }

  @Override
  @Stateful(redirectAll = true)
  public void resetJobConfig(String jobResourceName) throws RESTError {

    // Unlike the other endpoints, reset makes no existence check, only the type check and the
    // authorization check. The listener is given the raw name string rather than the parsed
    // resource.
    FusionResource jobResource = parseFusionResource(jobResourceName);

    ensureAuthorizedForJob(jobResource);

    jobConfigStore.deleteItem(jobResource.getSimpleName());
    jobConfigListener.deleted(jobResourceName);
  }

  /**
   * A controller that answers false yields 401, while a controller failure yields 500.
   */
  void ensureAuthorizedForJob(FusionResource jobResource) throws RESTError {
    try {
      if (!jobController.isAuthorized(jobResource, authContext)) {
        throw new RESTError(Response.Status.UNAUTHORIZED, Errors.General,
          "You are not authorized to configure job '" + jobResource.getSimpleName() + "'");
      }
    } catch (JobControllerException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @Stateful(redirectAll = true)
  public List<JobRunView> listJobHistory(String jobResourceName, int limit) throws RESTError {
    FusionResource jobResource = parseFusionResource(jobResourceName);

    getJobStatusOrThrow(jobResource);

    // Runs are kept in the order the history manager yields them, and limit is applied after
    // mapping. A limit of 0 gives an empty list, while a negative limit makes Stream.limit throw
    // IllegalArgumentException.
    return jobHistoryManager.getJobRuns(jobResource)
      .map(JobResource::createJobHistory)
      .limit(limit)
      .collect(Collectors.toList());
  }

  FusionResource parseFusionResource(String resourceName) throws RESTError {
    try {
      // An unparseable name and a parsed resource of a non-job type both give 400, with different
      // messages. The type-check RESTError is not caught by the IllegalArgumentException handler.
      FusionResource resource = FusionResource.fromString(resourceName);
      // Ensure that this is a resource type for a job
      if (!JOB_TYPES.contains(resource.getType())) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid job resource type " + resource.getType());
      }
      return resource;
    } catch (IllegalArgumentException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid job resource " + resourceName);
    }
  }

  JobStatus getJobStatusOrThrow(FusionResource jobResource) throws RESTError {
    Optional<JobStatus> status;
    try {
      // The specific NotAuthorizedException is caught before the general JobControllerException:
      // it maps to 401, and any other controller failure maps to 400.
      status = jobController.getJob(jobResource, authContext);
    } catch (JobControllerException.NotAuthorizedException e) {
      throw new RESTError(Response.Status.UNAUTHORIZED, Errors.General, "Not authorized for job " + jobResource);
    } catch (JobControllerException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Problem checking for job " + jobResource);
    }

    // No located job throws an error
    if (!status.isPresent() || !inContextListStrategy.test(jobResource)) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Job " + jobResource.getSimpleName() + " not found");
    }

    return status.get();
  }

  JobView createJobView(FusionResource jobResource, JobStatus status, Map<FusionResource, JobRun> jobRunMap) throws RESTError {
    ItemReadStore.ItemAndVersion<JobConfig> jobConfig = jobConfigStore.getItem(jobResource.getSimpleName());
    // A job with no stored config counts as enabled.
    boolean enabled = !jobConfig.isPresent() || jobConfig.get().isEnabled();

    //
    // If the job is running, the start time comes from the job status instead of the job history
    //
    Date nextStartTime = getNextStartTime(jobResource);
    // For a running job, the start time (epoch milliseconds turned into a Date) and the extra data
    // come from the live status, and the end time is null. Otherwise they come from the latest run
    // in the map, or are all null if there is none. Every view carries the fusion-user-id request
    // header and the next scheduled start.
    if (status.getState().equals(JobState.RUNNING)) {
      Date started = status.getStartTime().map(startTime -> new Date(startTime)).orElse(null);
      return new JobView(jobResource, enabled, httpHeaders.getHeaderString("fusion-user-id"), status.getState().toString().toLowerCase(), status.getExtra(),
        started, null, nextStartTime);
    }

    Optional<JobRun> lastRun = Optional.ofNullable(jobRunMap.get(jobResource));
    return lastRun
      .map(jobRun -> new JobView(jobResource, enabled, httpHeaders.getHeaderString("fusion-user-id"), status.getState().toString().toLowerCase(), jobRun.getExtra(),
              jobRun.getStartDate(), jobRun.getEndDate().orElse(null), nextStartTime))
      .orElseGet(() -> new JobView(jobResource, enabled, httpHeaders.getHeaderString("fusion-user-id"), status.getState().toString().toLowerCase(), null,
              null, null, nextStartTime));
  }

  private Date getNextStartTime(FusionResource jobResource) {
    // A next start time exists only when the listener is a CompositeListener holding a
    // SchedulingListener with a non-null scheduler; the first such listener is used. In every
    // other case, and when the scheduler throws, the result is null.
    if (jobConfigListener instanceof JobConfigListener.CompositeListener) {
      Optional<SchedulingListener> schedulingListener = ((JobConfigListener.CompositeListener) jobConfigListener)
        .getEmbeddedListeners()
        .stream()
        .filter(listener -> listener instanceof SchedulingListener)
        .map(listener -> (SchedulingListener) listener)
        .findFirst();
      if (schedulingListener.isPresent()) {
        Scheduler scheduler = schedulingListener.get().getScheduler();
        if (scheduler != null) {
          try {
            return scheduler.getNextRunTime(jobResource.getSimpleName()).orElse(null);
          } catch (Scheduler.SchedulerException e) {
            LOG.warn("Could not get next start time for job " + jobResource.getId(), e);
            return null;
          }
        }
      }
    }
    return null;
  }

  static JobRunView createJobHistory(JobRun run) {
    // A blank run id is replaced by a fresh random short alphanumeric id, so the same run can show
    // a different id on each call. The state is lower-cased, and a missing error becomes null.
    return new JobRunView(run.getResource(),
                                    StringUtils.isNotBlank(run.getRunId()) ? run.getRunId() : UUIDUtils.shortAlphanumeric(),
                                    run.getStartDate(),
                                    run.getEndDate().orElse(null),
                                    run.getLastState().toString().toLowerCase(),
                                    run.getError()
                                      .map(e -> JobExecutionErrorView.fromJobExecutionError(e))
                                      .orElse(null),
                                    run.getExtra(),
                                    run.getStartedBy());
  }
}
