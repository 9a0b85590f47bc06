package com.ixsadex.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Where a crawl of a datasource stopped, as connector-specific parameters, so the next crawl can
 * resume from there.
 */
public class Checkpoint {

    @JsonProperty("params")
    private Map<String, Object> params = new HashMap<>();

    public Checkpoint() {
    }

    public Checkpoint(Map<String, Object> params) {
        if (params != null) {
            this.params = params;
        }
    }

    /**
     * Never null.
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
