/*
 * Base for the polymorphic supervision settings. Jackson picks the concrete subclass from the
 * "type" property, and only public getters and public creators are auto-detected. The constructor
 * turns missing polling values into defaults, so the getters never see null.
 */
package com.ixsadex.apollo.supervisor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.apollo.agent.jackson.PolymorphicConfig;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.ANY, creatorVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public abstract class SupervisionConfig implements PolymorphicConfig {
    private final String type;
    private final int pollingIntervalMillis;
    private final int pollingFailureCountThreshold;
    private final String livenessDetector;

    public SupervisionConfig(String type,
                             Integer pollingIntervalMillis,
                             Integer pollingFailureCountThreshold,
                             String livenessDetector) {
        this.type = type;
        // A null interval becomes 1000 ms and a null threshold becomes 1; for example, JSON with
        // neither field gives a check every second, with one failure enough.
        this.pollingIntervalMillis = pollingIntervalMillis == null ? 1000 : pollingIntervalMillis;
        this.pollingFailureCountThreshold = pollingFailureCountThreshold == null ? 1 : pollingFailureCountThreshold;
        this.livenessDetector = livenessDetector;
    }

    /**
     * Hidden from normal serialization because the "type" property is already written by the
     * JsonTypeInfo mechanism.
     */
    @JsonIgnore
    public String getType() {
        return type;
    }


    @JsonProperty("pollingIntervalMillis")
    public int getPollingIntervalMillis() {
        return pollingIntervalMillis;
    }

    @JsonProperty("pollingFailureCountThreshold")
    public int getPollingFailureCountThreshold() {
        return pollingFailureCountThreshold;
    }

    @JsonProperty("detector")
    public String getLivenessDetector() {
        return livenessDetector;
    }
}
