/*
 * Holds the jobs service name and API path, plus scheduler settings as configuration keys, each
 * formed by appending a suffix to CONFIG_SUBSET and each matched by a default value.
 */
package com.ixsadex.apollo.common;

public class JobConstants {
    public static final String SERVICE_NAME = "jobs";
    public static final String API_PATH = "/jobs";

    public static final String CONFIG_SUBSET = "com.ixsadex.apollo.scheduler";
    /**
     * With the prefix, this key is CONFIG_SUBSET followed by ".threads.number". Its default is
     * DEFAULT_NUM_THREADS further down rather than a _DEFAULT constant beside it, and the same
     * holds for the misfire threshold and name keys.
     */
    public static final String NUM_THREADS = CONFIG_SUBSET + ".threads.number";
    public static final String MISFIRE_THRESHOLD = CONFIG_SUBSET + ".misfire.threshold";
    public static final String NAME = CONFIG_SUBSET + ".name";
    public static final String START_JOB_MAX_RETRY_NUMBER = CONFIG_SUBSET + ".start.job.max.retry.number";
    public static final int START_JOB_MAX_RETRY_NUMBER_DEFAULT = 5;
    public static final String WAIT_FOR_COMPLETION_ERROR_THRESHOLD = CONFIG_SUBSET + ".wait.for.completion.error.threshold";
    public static final int WAIT_FOR_COMPLETION_ERROR_THRESHOLD_DEFAULT = 3;
    public static final String WAIT_FOR_COMPLETION_DELAY_MS = CONFIG_SUBSET + ".wait.for.completion.delay.ms";
    public static final int WAIT_FOR_COMPLETION_DELAY_MS_DEFAULT = 200;

    public static final int DEFAULT_NUM_THREADS = 4;
    public static final long DEFAULT_MISFIRE_THRESHOLD = 600000L;
    public static final String DEFAULT_NAME = "QuartzScheduler";
}
