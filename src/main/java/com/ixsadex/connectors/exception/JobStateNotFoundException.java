/*
 * Job state error for a single named job that was not found.
 */
package com.ixsadex.connectors.exception;

public class JobStateNotFoundException extends JobStateException {
    public JobStateNotFoundException(String msg, String job) {
        super(msg, job);
    }
}
