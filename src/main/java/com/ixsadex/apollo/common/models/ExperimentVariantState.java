/*
 * Per-variant result holding an id, a count, a value, optional extended statistics and any extra
 * JSON properties. Unknown JSON keys go into additionalProperties through the any-setter and are
 * written back as top-level keys by the any-getter, so they survive a round trip. clone() copies
 * that map but keeps the same statistics reference. clear() resets everything except the final id.
 */
package com.ixsadex.apollo.common.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ExperimentVariantState implements Serializable {
    private static final long serialVersionUID = -5130896061783480809L;

    public final String id;
    public long count;
    public double value;
    public ExtendedStatValue statistics;

    private final Map<String, Object> additionalProperties = new HashMap<>();


    /**
     * Convenience form with no statistics.
     */
    public ExperimentVariantState(String id, Long count, Double value) {
        this(id, count, value, null);
    }

    @JsonCreator
    public ExperimentVariantState(@JsonProperty("id") String id,
                           @JsonProperty("count") Long count,
                           @JsonProperty("value") Double value,
                           @JsonProperty("statistics") ExtendedStatValue statistics) {

        this.id = id;
        // A null count or value becomes zero, so JSON like {"id":"a"} yields count 0 and value
        // 0.0.
        if (count != null) {
            this.count = count;
        } else {
            this.count = 0L;
        }
        if (value != null) {
            this.value = value;
        } else {
            this.value = 0.0;
        }
        this.statistics = statistics;
    }


    @Override
    public Object clone()  {
        ExperimentVariantState res = new ExperimentVariantState(id, count, value, statistics);
        // The constructor takes no extra properties, so they are copied here into the new map; the
        // values themselves are shared.
        res.getAdditionalProperties().putAll(this.getAdditionalProperties());

        return res;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("count")
    public long getCount() {
        return count;
    }

    @JsonProperty("value")
    public double getValue() {
        return value;
    }

    @JsonProperty("statistics")
    public ExtendedStatValue getStatistics() {
        return statistics;
    }

    public void setStatistics(ExtendedStatValue statistics) {
        this.statistics = statistics;
    }

    @JsonAnySetter
    public void addAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    @JsonAnyGetter
    public Map<String,Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Resets count, value, statistics and extras in place; id is final and is kept.
     */
    @JsonIgnore
    public void clear() {
        count = 0;
        value = 0.0;
        additionalProperties.clear();
        statistics = null;
    }

    @Override
    public String toString() {
        return "ExperimentVariantState{" +
                "id='" + id + '\'' +
                ", count=" + count +
                ", value=" + value +
                ", statistics=" + statistics +
                ", additionalProperties=" + additionalProperties +
                '}';
    }
}
