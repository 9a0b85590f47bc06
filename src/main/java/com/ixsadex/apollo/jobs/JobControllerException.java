/*
 * Checked exception from the job controller. It carries a job identifier, with subclasses for
 * authorization and job-state rejections.
 */
package com.ixsadex.apollo.jobs;

public class JobControllerException extends Exception {

    /**
     * DefaultJobController passes the resource's simple name here, or for NotAuthorizedException
     * the backend's job id or "unknown".
     */
    private final String jobId;

    public JobControllerException(String message, String jobId) {
        super(message);
        this.jobId = jobId;
    }

    public JobControllerException(String message, String jobId, Throwable cause) {
        super(message, cause);
        this.jobId = jobId;
    }

    /**
     * Package-private, so only this package reads it.
     */
    String getJobId() {
        return jobId;
    }

    public static class NotAuthorizedException extends JobControllerException {
        public NotAuthorizedException(String jobId) {
            super("Not authorized for job '" + jobId + "'", jobId);
        }
    }

    public static class JobStateException extends JobControllerException {
        public JobStateException(String message, String jobId) {
            super(message, jobId);
        }
        public JobStateException(String message, String jobId, Throwable cause) {
            super(message, jobId, cause);
        }
    }
}
