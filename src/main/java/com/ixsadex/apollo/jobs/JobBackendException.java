/*
 * Checked exception for job backend failures, with an optional job id and run id. Its subclasses
 * mark not found, timeout, unavailable service, permission and license failures. Callers such as
 * DefaultJobController catch the subclasses before the base type and handle each one differently.
 */
package com.ixsadex.apollo.jobs;

import java.util.Optional;

import javax.annotation.Nullable;

public class JobBackendException extends Exception {

    /**
     * Null whenever the constructor used takes no such argument; exposed only as an Optional.
     */
    @Nullable private final String jobId;
    @Nullable private final String jobRunId;

    public JobBackendException(String message) {
        super(message);
        jobId = null;
        jobRunId = null;
    }

    public JobBackendException(String message, Throwable cause) {
        super(message, cause);
        jobId = null;
        jobRunId = null;
    }

    public JobBackendException(String message, String jobId) {
        super(message);
        this.jobId = jobId;
        this.jobRunId = null;
    }

    public JobBackendException(String message, String jobId, String jobRunId) {
        super(message);
        this.jobId = jobId;
        this.jobRunId = jobRunId;
    }

    public JobBackendException(String message, Throwable cause, String jobId) {
        super(message, cause);
        this.jobId = jobId;
        this.jobRunId = null;
    }

    public JobBackendException(String message, Throwable cause, String jobId, String jobRunId) {
        super(message, cause);
        this.jobId = jobId;
        this.jobRunId = jobRunId;
    }

    /**
     * Empty when no id was given; DefaultJobController falls back to "unknown" in that case.
     */
    public Optional<String> getJobId() {
        return Optional.ofNullable(jobId);
    }

    /**
     * startJob and abortJob use this as the run id when they record a failure in history.
     */
    public Optional<String> getJobRunId() {
        return Optional.ofNullable(jobRunId);
    }

    /**
     * The message is built from the id, and the id is also kept for getJobId.
     */
    public static class JobNotFoundException extends JobBackendException {
        public JobNotFoundException(String jobId) {
            super("Job " + jobId + " not found", jobId);
        }

        public JobNotFoundException(Throwable cause, String jobId) {
            super("Job " + jobId + " not found", cause, jobId);
        }
    }

    public static class JobTimeoutException extends JobBackendException {
        public JobTimeoutException(String message, String jobId) {
            super(message, jobId);
        }
    }

    /**
     * Records no job id.
     */
    public static class JobServiceNotAvailableException extends JobBackendException {
        public JobServiceNotAvailableException(String message) {
            super(message);
        }
    }

    public static class JobPermissionException extends JobBackendException {
        /**
         * Leaves the job id empty, so getJob reports "unknown" for it.
         */
        public JobPermissionException() {
            super("Not authorized to perform action on job");
        }

        public JobPermissionException(String jobId) {
            super("Not authorized to perform action on job " + jobId, jobId);
        }
    }
    
    public static class JobLicenseException extends JobBackendException {
        /**
         * Puts the job id in quotes and the detail in brackets in the message.
         */
        public JobLicenseException(String jobId, String message) {
            super(String.format("Unable to run  Job '%s', [%s]", jobId, message), jobId);
        }
    }
}
