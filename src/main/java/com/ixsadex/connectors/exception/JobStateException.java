/*
 * Carries the names of the jobs whose state caused the error, and toString adds that list after
 * the usual exception text.
 */
package com.ixsadex.connectors.exception;

import java.util.Collections;
import java.util.List;

public class JobStateException extends ConnectorException {
    private static final long serialVersionUID = -104820054945119358L;

    private List<String> jobs;

    public JobStateException(String msg, String job) {
        super(msg);
        // A single job is wrapped in an immutable one-element list.
        this.jobs = Collections.singletonList(job);
    }

    public JobStateException(List<String> jobs) {
        // Supplies a default message saying that some jobs are running.
        this("some job(s) are running", jobs);
    }

    public JobStateException(String msg, List<String> jobs) {
        super(msg);
        this.jobs = jobs;
    }

    public List<String> getJobs() {
        return jobs;
    }

    @Override
    public String toString() {
        return super.toString() + " " + jobs;
    }
}
