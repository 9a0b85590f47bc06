/*
 * Supervision settings of type "none", carrying only the polling interval, failure threshold and
 * detector name, which the base class fills with its defaults.
 */
package com.ixsadex.apollo.supervisor.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NoopSupervisionConfig extends SupervisionConfig {

    @JsonCreator
    public NoopSupervisionConfig(@JsonProperty("pollingIntervalMillis") Integer pollingIntervalMillis,
                                 @JsonProperty("pollingFailureCountThreshold") Integer pollingFailureCountThreshold,
                                 @JsonProperty("detector") String livenessDetector) {
        super("none", pollingIntervalMillis, pollingFailureCountThreshold, livenessDetector);
    }
}
