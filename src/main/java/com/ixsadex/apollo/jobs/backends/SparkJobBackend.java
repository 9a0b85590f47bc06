package com.ixsadex.apollo.jobs.backends;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.JobList;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.jobs.JobBackend;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.rest.QueryParamsUriInfo;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job backend for the Spark jobs (actually, Spark configurations) in connector-jobs. This backend directly makes calls to
 * the job servers so: it should only create {@link JobStatus} object that are compatible with its type and, unlike the
 * CrawlDBJobBackend, should expect the other end to throw and handle exceptions.
 */
public class SparkJobBackend implements JobBackend {

    private static final Logger log = LoggerFactory.getLogger(SparkJobBackend.class);

    private final JobHelper.JobBackendCall<SparkClientResource> client;

    //Function that figures out whether the current user is authorized (for the job id)
    private final Function<String, Boolean> authCheck;

    @Inject
    public SparkJobBackend(@Assisted AuthorizationContext authorizationContext, ClientFactory clientFactory) {
        this.client = JobHelper.backendCallFactory(clientFactory, SparkClientResource.class, authorizationContext);
        // Authorization for every operation is checked against the startJob permission for the
        // given job id.
        this.authCheck = jobId -> {
            return authorizationContext.isAuthorized(SparkClientResource.class, "startJob",
                                                     jobId, false, new QueryParamsUriInfo(new HashMap<>()));

        };
    }

    @VisibleForTesting
    SparkJobBackend(ClientFactory clientFactory) {
        // Uses AuthorizationContext.DEFAULT in place of a caller-supplied context.
        this(AuthorizationContext.DEFAULT, clientFactory);
    }

    @Override
    public boolean isAuthorized(String jobId) {
        return authCheck.apply(jobId);
    }

    @Override
    public JobStatus start(String jobId, int waitMs) throws JobBackendException {
        log.debug("Starting Spark job: " + jobId);
        SparkJobStatus sparkJobStatus;
        try {
            sparkJobStatus = client.call(resource -> resource.startJob(jobId, false, new QueryParamsUriInfo(new HashMap<>())));
            log.debug("Started Spark job '" + jobId + "' returned status: " + sparkJobStatus);
        } catch (JobExecutionError error) {
            throw new JobBackendException("Could not start job " + jobId, error, jobId, error.getJobRunId());
        } catch (RESTError restError) {
            // A 404 becomes JobNotFoundException; any other REST error is wrapped with the job id.
            if (restError.getHttpStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                // If the job isn't found in spark it should be defined in the config service
                throw new JobBackendException.JobNotFoundException(jobId);
            }
            throw new JobBackendException("Could not start job " + jobId, restError, jobId);
        }

        //For starting spark jobs we check that we are either running or have some final state. This is because spark
        //sometimes can start so quickly that we miss the running state
        Predicate<JobState> statePredicate = jobState -> jobState.equals(JobState.RUNNING) || jobState.isTerminal();

        // The status returned by startJob is tested first, so a job that is already running or
        // finished returns without any polling.
        JobStatus jobStatus = mapSparkJobStatus(jobId, sparkJobStatus);
        log.debug("Spark job '" + jobId + "' is: " + jobStatus);
        if (statePredicate.test(jobStatus.getState())) {
            return jobStatus;
        }

        // waitMs becomes the poll timeout and must be positive. It is only checked when polling is
        // needed.
        return JobHelper.waitForState(() -> status(jobId), waitMs, statePredicate);
    }

    @Override
    public JobStatus abort(String jobId, int waitMs) throws JobBackendException {
        try {
            // stopJob returns nothing; null satisfies the generic result type.
            client.call(resource -> {
                resource.stopJob(jobId);
                return null;
            });
        } catch (JobExecutionError error) {
            throw new JobBackendException("Could not abort job " + jobId, error, jobId, error.getJobRunId());
        } catch (RESTError restError) {
            throw new JobBackendException("Could not abort job " + jobId, restError, jobId);
        }

        // Any terminal state also ends the wait, so a job that finishes before the stop takes
        // effect does not cause a timeout. waitMs must be positive here.
        return JobHelper.waitForState(() -> status(jobId), waitMs,
            jobState -> jobState.equals(JobState.ABORTED) || jobState.isTerminal());
    }

    @Override
    public JobStatus status(String jobId) throws JobBackendException {
        try {
            // A null status means the job has never run; the configuration lookup below tells
            // "never run" apart from "does not exist".
            SparkJobStatus sparkJobStatus = client.call(resource -> resource.getJobStatus(jobId));
            //We found some status for the job
            if (sparkJobStatus != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Found status for Spark job '" + jobId + "': " + sparkJobStatus);
                }
                return mapSparkJobStatus(jobId, sparkJobStatus);
            }

            //No status found, see if the job exists at all
            SparkJobConfig jobConfig = client.call(resource -> resource.getConfiguration(jobId));

            //no job config was found
            if (jobConfig == null) {
                throw new JobBackendException.JobNotFoundException(jobId);
            }

            //The job exists but there wasn't a job status, so the job is ready
            return new JobStatus(FusionResource.create(FusionResourceType.SPARK_JOB, jobId), null, JobState.READY);
        } catch (JobExecutionError error) {
            throw new JobBackendException("Could not get job status for job " + jobId, error, jobId, error.getJobRunId());
        } catch (RESTError restError) {
            // Same 404 rule as in start.
            if (restError.getHttpStatus() == 404) {
                throw new JobBackendException.JobNotFoundException(jobId);    // If the job isn't found in spark it should be defined in the config service
            }
            throw new JobBackendException("Could not get job status for job " + jobId, restError, jobId);
        } catch (JobBackendException jbe) {
            throw jbe;
        } catch (Exception e) {
            throw new JobBackendException("Could not get job status for job " + jobId,
                                          new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e),
                                          jobId);
        }
    }

    @Override
    public Stream<FusionResource> listJobs() throws JobBackendException {
        try {
            // Each configuration id becomes a SPARK_JOB resource.
            return client.call(SparkClientResource::listConfigurations)
                         .stream()
                         .map((config -> FusionResource.create(FusionResourceType.SPARK_JOB, config.getId())));
        } catch (RESTError restError) {
            throw new JobBackendException("Could not list jobs", restError);
        }
    }

    @Override
    public Stream<JobStatus> listJobStatuses() throws JobBackendException {
        JobList jobList;
        try {
            jobList = client.call(resource -> resource.listAllJobs(null));
        } catch (RESTError restError) {
            throw new JobBackendException("Could not list job statuses", restError);
        }

        //Get active and finished Spark jobs, select just the most recent instance of each job
        Map<FusionResource, JobStatus> activeSparkJobs =
                jobList.getActiveJobs().values()
                       .stream()
                       .flatMap(typeAndJobs -> typeAndJobs.entrySet()
                                                          .stream()
                                                          .flatMap(jobAndInfos -> jobAndInfos.getValue().stream()
                                                                                             .limit(1)
                                                                                             .map(firstJobInfo -> mapSparkJobInfo(
                                                                                                 jobAndInfos.getKey(),
                                                                                                 firstJobInfo))))
                       .collect(Collectors.toMap(JobStatus::getJobResource, Function.identity()));
        Map<FusionResource, JobStatus> finishedSparkJobs =
                jobList.getFinishedJobs().values()
                       .stream()
                       .flatMap(typeAndJobs -> typeAndJobs.entrySet()
                                                          .stream()
                                                          .flatMap(jobAndInfos -> jobAndInfos.getValue().stream()
                                                                                             .limit(1)
                                                                                             .map(firstJobInfo -> mapSparkJobInfo(
                                                                                                 jobAndInfos.getKey(),
                                                                                                 firstJobInfo))))
                       .collect(Collectors.toMap(JobStatus::getJobResource, Function.identity()));

        // The configuration list drives the result. Jobs with a status but no configuration are
        // dropped. This is a second remote call, made after the statuses were fetched.
        Stream<FusionResource> allSparkJobs = listJobs();

        return allSparkJobs.map(jobResource -> {
            //Active statuses take precedence over finished ones
            JobStatus foundStatus = activeSparkJobs.get(jobResource);
            if (foundStatus == null) {
                foundStatus = finishedSparkJobs.get(jobResource);
            }
            if (foundStatus == null) {
                // The job exists but no status was found for it, so report it as ready
                foundStatus = new JobStatus(jobResource, null, JobState.READY);
            }
            return foundStatus;
        });
    }

    /**
     * Spark reports job status in two different ways; through the job summaries in the health status and through job
     * status objects when calling job status. They have different fields set, and need to be handled slightly differently.
     *
     * @param sparkJobInfo Job summary reported by spark in the health status
     * @return New JobStatus constructed from the Spark job summary
     */
    private JobStatus mapSparkJobInfo(String jobId, SparkHealthStatus.SparkJobInfo sparkJobInfo) {

        JobState normalizedState = mapState(sparkJobInfo.state);

        Long startTime = null;
        if (sparkJobInfo.startTime != null) {
            try {
                // The start time is accepted as an ISO-8601 instant, else as epoch millis such as
                // "1500". If neither parses it stays null and only a debug message is logged.
                startTime = Instant.parse(sparkJobInfo.startTime).toEpochMilli();
            } catch (DateTimeParseException e) {
                try {
                    startTime = Long.parseLong(sparkJobInfo.startTime);
                } catch (NumberFormatException n) {
                    log.debug("Error parsing start time '" + sparkJobInfo.startTime + "': ", e);
                }
            }
        }

        Map<String, Object> extra = new HashMap<>();
        // mapState reports skipped as SUCCESS, so this flag is the only way to tell the two apart.
        if (sparkJobInfo.state.equals(SparkJobStatus.State.skipped)) {
            extra.put("skipped", true);
        }
        // Zero or negative durations are left out rather than shown as "0 seconds".
        if ((sparkJobInfo.duration != null) && (sparkJobInfo.duration > 0L)) {
            extra.put("duration", formatDuration(sparkJobInfo.duration));
        }

        // The update time is the moment of mapping, not a time reported by Spark.
        return new JobStatus(FusionResource.create(FusionResourceType.SPARK_JOB, jobId), sparkJobInfo.lastJobRunId, startTime,
                             normalizedState, System.currentTimeMillis(), sparkJobInfo.lastRunError, extra);
    }

    /**
     * Leading zero units are dropped, trailing ones are kept: 90000 gives "1 minute 30 seconds"
     * and 60000 gives "1 minute 0 seconds".
     */
    private String formatDuration(Long millis) {
        return DurationFormatUtils.formatDurationWords(millis, true, false);
    }

    /**
     * Spark reports job status in two different ways; through the job summaries in the health status and through job
     * status objects when calling job status. They have different fields set, and need to be handled slightly differently.
     *
     * @param sparkJobStatus Job status returned by spark from a job status call
     * @return New JobStatus constructed from the Spark job status
     */
    private JobStatus mapSparkJobStatus(String jobId, SparkJobStatus sparkJobStatus) {

        JobState normalizedState = mapState(sparkJobStatus.getState());

        Long startTime = null;
        if (sparkJobStatus.getStart() != null) {
            try {
                // Unlike the job info path there is no epoch-millis fallback; an unparseable value
                // leaves startTime null with a warning.
                startTime = Instant.parse(sparkJobStatus.getStart()).toEpochMilli();
            } catch (DateTimeParseException e) {
                log.warn("Couldn't parse startTime value in spark job status for job " + jobId + ": " +
                         sparkJobStatus.getStart(), e);
            }
        } else if (sparkJobStatus.getJobConfig() != null) {
            //If we don't get a value for start time it may be because the job was enqueued for some reason by spark, in which
            //case we will get a 'submitted' key
            Object submitted = sparkJobStatus.getJobConfig().getAdditionalProperties().get("submitted");
            // The submitted value is used only when it is numeric; any other type leaves startTime
            // null.
            if (submitted instanceof Number) {
                startTime = ((Number) submitted).longValue();
            }
        }

        Map<String, Object> extra = new HashMap<>();
        JobExecutionError error = null;
        SparkJobResult result = sparkJobStatus.getResult();
        if (result != null) {
            error = result.getError();
            // Additional result properties are copied as strings, and entries with a null key or
            // value are skipped.
            result.getAdditionalProperties().forEach((k, v) -> {
                if ((k != null) && (v != null)) {
                    extra.put(k, String.valueOf(v));
                }
            });
            // Written after the copy above, so docsWritten replaces a same-named property and
            // keeps its original type.
            if (result.getDocsWritten() != null) {
                extra.put("docsWritten", result.getDocsWritten());
            }
        }

        // An explicit duration wins. Otherwise it is end minus start, e.g. start 1000 and end 4000
        // give "3 seconds".
        if (sparkJobStatus.getDuration() != null) {
            extra.put("duration", formatDuration(sparkJobStatus.getDuration()));
        } else {
            // An end value that is not an ISO-8601 instant throws DateTimeParseException out of
            // this method.
            Long endTime = Optional.ofNullable(sparkJobStatus.getEnd())
                                   .map(s -> Instant.parse(s).toEpochMilli())
                                   .orElse(null);

            // Both times must be positive, so a missing start or epoch-zero placeholder yields no
            // duration.
            if ((startTime != null) && (startTime > 0L) && (endTime != null) && (endTime > 0L)) {
                extra.put("duration", formatDuration(endTime - startTime));
            }
        }
        if (sparkJobStatus.getHostname() != null) {
            extra.put("apiHostname", sparkJobStatus.getHostname());
        }
        if (sparkJobStatus.getJobConfig() != null) {
            extra.put("jobID", sparkJobStatus.getJobConfig().getId());
        }

        if (sparkJobStatus.getState().equals(SparkJobStatus.State.skipped)) {
            extra.put("skipped", true);
        }

        return new JobStatus(FusionResource.create(FusionResourceType.SPARK_JOB, jobId), sparkJobStatus.getJobId(), startTime,
                             normalizedState, System.currentTimeMillis(), error, extra);
    }

    /**
     * Transitional states (starting, finishing, cancelling) count as RUNNING. Skipped counts as
     * SUCCESS. Any state not listed maps to FAILED, and a null state throws NullPointerException
     * from the switch.
     */
    private JobState mapState(SparkJobStatus.State state) {
        JobState normalizedState;
        switch (state) {
            case idle:
                normalizedState = JobState.READY;
                break;
            case starting:      //fall-through
            case running:       //fall-through
            case finishing:     //fall-through
            case cancelling:
                normalizedState = JobState.RUNNING;
                break;
            case finished:
                normalizedState = JobState.SUCCESS;
                break;
            case cancelled:
                normalizedState = JobState.ABORTED;
                break;
            case error:
                normalizedState = JobState.FAILED;
                break;
            case skipped:
                normalizedState = JobState.SUCCESS;
                break;
            default:
                normalizedState = JobState.FAILED;
        }
        return normalizedState;
    }
}
