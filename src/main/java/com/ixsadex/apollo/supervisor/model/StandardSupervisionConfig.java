/*
 * Supervision settings of type "standard", created by Jackson through the annotated constructor.
 * They add start timing, start retries, daemon mode, log file and restart behaviour to the base
 * polling settings. The constructor replaces each absent JSON value with a default, and the
 * getters write the same property names back out.
 */
package com.ixsadex.apollo.supervisor.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StandardSupervisionConfig extends SupervisionConfig {

    private int startSecs = 3;
    private int startRetries;
    private boolean daemon;
    private String logFile;
    private boolean autoRestart;
    private int pauseBeforeRestartSecs = 3;

    @JsonCreator
    public StandardSupervisionConfig(@JsonProperty("startSecs") Integer startSecs,
                                     @JsonProperty("startRetries") Integer startRetries,
                                     @JsonProperty("pollingIntervalMillis") Integer pollingIntervalMillis,
                                     @JsonProperty("pollingFailureCountThreshold") Integer pollingFailureCountThreshold,
                                     @JsonProperty("daemon") Boolean daemon,
                                     @JsonProperty("logFile") String logFile,
                                     @JsonProperty("autoRestart") Boolean autoRestart,
                                     @JsonProperty("pauseBeforeRestartSecs") Integer pauseBeforeRestartSecs,
                                     @JsonProperty("detector") String livenessDetector)
    {
        super("standard", pollingIntervalMillis, pollingFailureCountThreshold, livenessDetector);

        // Absent values become defaults: startSecs 30, startRetries 3, daemon and autoRestart
        // true. For example, {"startRetries":5} yields startSecs 30, startRetries 5, daemon true.
        this.startSecs = startSecs == null ? 30 : startSecs;
        this.startRetries = startRetries == null ? 3 : startRetries;
        this.daemon = daemon == null ? true : daemon;
        // No default here, so an absent logFile stays null.
        this.logFile = logFile;
        this.autoRestart = autoRestart == null ? true : autoRestart;
        // When absent, the field keeps its initializer value of 3 seconds.
        if (pauseBeforeRestartSecs != null) {
            this.pauseBeforeRestartSecs = pauseBeforeRestartSecs;
        }
    }

    @JsonProperty("startSecs")
    public int getStartSecs() {
        return startSecs;
    }

    @JsonProperty("startRetries")
    public int getStartRetries() {
        return startRetries;
    }

    @JsonProperty("daemon")
    public boolean isDaemon() {
        return daemon;
    }

    @JsonProperty("logFile")
    public String getLogFile() {
        return logFile;
    }

    @JsonProperty("autoRestart")
    public boolean isAutoRestart() {
        return autoRestart;
    }

    @JsonProperty("pauseBeforeRestartSecs")
    public int getPauseBeforeRestartSecs () {
        return pauseBeforeRestartSecs;
    }

    @Override
    public String toString() {
        return "SupervisionConfig{" + "autoRestart=" + autoRestart + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StandardSupervisionConfig)) return false;

        StandardSupervisionConfig that = (StandardSupervisionConfig) o;

        if (startSecs != that.startSecs) return false;
        if (startRetries != that.startRetries) return false;
        if (daemon != that.daemon) return false;
        if (autoRestart != that.autoRestart) return false;
        // Null-safe comparison, so two configs with no log file compare equal on this field.
        return logFile != null ? logFile.equals(that.logFile) : that.logFile == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, with multiplier 31, so configs that
        // are equal also hash alike.
        int result = startSecs;
        result = 31 * result + startRetries;
        result = 31 * result + (daemon ? 1 : 0);
        result = 31 * result + (logFile != null ? logFile.hashCode() : 0);
        result = 31 * result + (autoRestart ? 1 : 0);
        return result;
    }
}
