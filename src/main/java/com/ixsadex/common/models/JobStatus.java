package com.ixsadex.common.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The progress of one crawl job of a datasource.
 */
public class JobStatus {

    public enum State {
        IDLE, RUNNING, STOPPING, STOPPED, ABORTING, ABORTED, FINISHED, EXCEPTION;

        /**
         * True for the states a job ends in.
         */
        public boolean isTerminal() {
            return this == STOPPED || this == ABORTED || this == FINISHED || this == EXCEPTION;
        }
    }

    @JsonProperty("dataSourceId")
    private String dataSourceId;
    @JsonProperty("state")
    private State state = State.IDLE;
    @JsonProperty("startTime")
    private Date startTime;
    @JsonProperty("endTime")
    private Date endTime;
    @JsonProperty("message")
    private String message;

    public JobStatus() {
    }

    public JobStatus(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public State getState() {
        return state;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getMessage() {
        return message;
    }

    public synchronized void start() {
        state = State.RUNNING;
        startTime = new Date();
        endTime = null;
        message = null;
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    /**
     * Ends the job in the given state.
     */
    public synchronized void end(State finalState) {
        end(finalState, null);
    }

    public synchronized void end(State finalState, String message) {
        this.state = finalState;
        this.endTime = new Date();
        this.message = message;
    }
}
