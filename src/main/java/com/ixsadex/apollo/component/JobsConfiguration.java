package com.ixsadex.apollo.component;

import com.netflix.governator.annotations.Configuration;

import java.time.Duration;

/**
 * Contains Quartz configuration options
 */
public class JobsConfiguration {

    /**
     * Property that indicates how many background threads Quartz should use
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.threads.number",
        documentation = "Number of thread used by scheduler")
    public int threadsNumber = 4;

    /**
     * Property that indicates how much time a trigger has to fire before it's considered to have missed its fire time.
     * Default: 600 000 ms (10 minutes)
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.misfire.threshold",
        documentation = "Time in millisecond to consider late trigger valid to fire")
    public long misfireThreshold = Duration.ofMinutes(10).toMillis();

    /**
     * Indicates the id of the scheduler. Default: QuartzScheduler
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.name",
        documentation = "Scheduler name")
    public String name = "QuartzScheduler";

    /**
     * The number of times we try when starting a job
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.start.job.max.retry.number",
        documentation = "Number of thread used by scheduler")
    public int startJobMaxRetryNumber = 5;

    /**
     * The number of errors from the job status endpoint that are tolerated while waiting for a job to complete.
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.wait.for.completion.error.threshold",
    documentation = "While waiting for a job status to complete, the number of errors that are allowed to be returned from the job status endpoint before officially returning that the service failed.")
    public int waitForCompletionErrorThreshold = 3;

    /**
     * Delay in milliseconds between job status requests while waiting for a job to complete.
     */
    @Configuration(value = "com.ixsadex.apollo.scheduler.wait.for.completion.delay.ms",
        documentation = "Number of thread used by scheduler")
    public int waitForCompletionDelayMs = 200;
}
