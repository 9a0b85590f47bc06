/*
 * Base for serialized metrics: a view, a millisecond timestamp, and a property map whose entries
 * Jackson writes as top-level fields through the any-getter.
 */
package com.ixsadex.apollo.metrics.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

public abstract class Metric {
  private final View view;
  private final long timestamp;
  private final Map<String, Object> props;

  public Metric(View view, long timestamp, Map<String, Object> props) {
    this.view = view;
    this.timestamp = timestamp;
    // A read-only view over the caller's map; a null map throws NullPointerException here.
    this.props = Collections.unmodifiableMap(props);
  }

  @JsonProperty("view_s")
  public View getView() {
    return view;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return props;
  }
}
