package com.ixsadex.common.models;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The progress of one crawl job of a datasource.
 */
public class JobStatus {

    public enum State {
        IDLE, STARTING, RUNNING, STOPPING, STOPPED, ABORTING, ABORTED, FINISHED, EXCEPTION;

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
    @JsonProperty("exception")
    private String exception;
    @JsonProperty("counters")
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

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

    public String getException() {
        return exception;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public Map<String, AtomicLong> getCounters() {
        return counters;
    }

    public long getCounter(String name) {
        AtomicLong value = counters.get(name);
        return value == null ? 0L : value.get();
    }

    public void setCounter(String name, long value) {
        counters.computeIfAbsent(name, k -> new AtomicLong()).set(value);
    }

    public long incrementCounter(String name) {
        return incrementCounter(name, 1L);
    }

    /**
     * Adds to the named counter (a negative value subtracts) and returns the new value.
     */
    public long incrementCounter(String name, long value) {
        return counters.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(value);
    }

    public synchronized void start() {
        state = State.RUNNING;
        startTime = new Date();
        endTime = null;
        message = null;
        exception = null;
        counters.clear();
    }

    /**
     * A fresh run: counters, message and exception of the previous run are dropped.
     */
    public synchronized void starting() {
        start();
        state = State.STARTING;
    }

    /**
     * A status not yet starting goes through {@link #starting()} first.
     */
    public synchronized void running() {
        if (state != State.STARTING) {
            starting();
        }
        state = State.RUNNING;
    }

    public synchronized void stopping() {
        state = State.STOPPING;
    }

    /**
     * True while the job is starting, running or on its way to a stop or abort.
     */
    public boolean isRunning() {
        return state == State.STARTING || state == State.RUNNING || state == State.STOPPING || state == State.ABORTING;
    }

    /**
     * Ends the job in {@link State#EXCEPTION}; the throwable becomes the message unless one is set.
     */
    public synchronized void failed(Throwable throwable) {
        exception = throwable == null ? null : throwable.toString();
        end(State.EXCEPTION, message != null ? message : exception);
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    /**
     * Ends the job in the given state.
     */
    public synchronized void end(State finalState) {
        end(finalState, message);
    }

    /**
     * A FINISHED that comes after the job already ended STOPPED, ABORTED or in EXCEPTION keeps
     * that state, so a fetcher's closing end(FINISHED) does not hide a failure.
     */
    public synchronized void end(State finalState, String message) {
        if (finalState != State.FINISHED || (state != State.STOPPED && state != State.ABORTED && state != State.EXCEPTION)) {
            this.state = finalState;
        }
        this.endTime = new Date();
        this.message = message;
    }
}
