/*
 * Serializable, JSON-mapped snapshot of an experiment: its status, an optional message, start,
 * stop and snapshot times, and per-variant states. The Jackson creator builds it from JSON and
 * clones every non-null Date it receives. clone() makes a deep copy by re-running that constructor
 * and cloning each variant in turn. Variants are found by id with a linear scan.
 */
package com.ixsadex.apollo.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ExperimentState implements Serializable {

    private static final long serialVersionUID = 5733606989635966275L;

    public enum Status {
        IDLE,
        RUNNING,
        STOPPED,
        ERROR
    }

    private List<ExperimentVariantState> variantStates = new ArrayList<ExperimentVariantState>();
    private Date timestamp;
    private Date experimentStarted;
    private Date experimentStopped;
    private Status status;
    private String message;

    @JsonCreator
    public ExperimentState(@JsonProperty("experimentStarted") Date experimentStarted,
                           @JsonProperty("experimentStopped") Date experimentStopped,
                           @JsonProperty("timestamp") Date timestamp,
                           @JsonProperty("variantStates") List<ExperimentVariantState> variantStates,
                           @JsonProperty("status") Status status,
                           @JsonProperty("message") String message) {

        // Start and stop may be absent and stay null, but timestamp is cloned without a null
        // check, so it must be supplied.
        this.experimentStarted = experimentStarted != null ? (Date) experimentStarted.clone() : null;
        this.experimentStopped = experimentStopped != null ? (Date) experimentStopped.clone() : null;
        this.timestamp = (Date) timestamp.clone();
        // The caller's list is copied into this object's own ArrayList; a null list leaves it
        // empty.
        if (variantStates != null) {
            this.variantStates.addAll(variantStates);
        }

        // A missing status defaults to IDLE, so JSON with no status key yields IDLE.
        if (status == null) {
            this.status = Status.IDLE;
        } else {
            this.status = status;
        }

        this.message = message;

    }

    @JsonIgnore
    public void add(ExperimentVariantState v) {
        variantStates.add(v);
    }

    @JsonProperty("status")
    public Status getStatus() {
        return status;
    }

    @JsonProperty("message")
    public String getMessage() { return message; }

    @JsonProperty("experimentStarted")
    public Date getExperimentStarted() { return experimentStarted; }

    @JsonProperty("experimentStopped")
    public Date getExperimentStopped() { return experimentStopped; }

    @JsonProperty("timestamp")
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Clones the argument like the constructor does, so a null timestamp throws here too.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = (Date) timestamp.clone();
    }

    @JsonProperty("variantStates")
    public List<ExperimentVariantState> getVariantStates() {
        return variantStates;
    }

    /**
     * Returns the first variant whose id equals the argument, or null when none does; every stored
     * variant needs a non-null id for the equals call.
     */
    @JsonIgnore
    public ExperimentVariantState getVariantState(String id) {
        for (ExperimentVariantState state : variantStates) {
            if (state.getId().equals(id)) return state;
        }

        return null;
    }

    @Override
    public Object clone()  {
        // Passing null for the list leaves res empty, so each variant is added as its own clone
        // rather than sharing instances; the constructor re-clones the dates.
        ExperimentState res = new ExperimentState(experimentStarted, experimentStopped, timestamp, null, status, message);
        for (ExperimentVariantState ev : variantStates) {
            res.add((ExperimentVariantState) ev.clone());
        }
        return res;
    }

}
