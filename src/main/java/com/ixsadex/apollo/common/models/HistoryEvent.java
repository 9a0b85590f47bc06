/*
 * Mutable record of one history entry with public fields, bound to JSON by both the field
 * annotations and the creator constructor. Null fields are left out of the JSON, and unknown
 * incoming properties are ignored. addDetail fills the details map lazily and returns the event,
 * so calls can be chained while building it.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a service's or item's history: when it started and ended, which component
 * (source) did what (type), the resulting status, free-form details and the error if it failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HistoryEvent {
  /**
   * The fields are public and non-final, so callers may set them directly after construction.
   */
  @JsonProperty("start")
  public Date start;
  @JsonProperty("end")
  public Date end;
  @JsonProperty("source")
  public String source;
  @JsonProperty("type")
  public String type;
  @JsonProperty("status")
  public String status;
  @JsonProperty("details")
  public Map<String, Object> details;
  @JsonProperty("error")
  public RESTError error;

  @JsonCreator
  public HistoryEvent(@JsonProperty("start") Date start,
                      @JsonProperty("end") Date end,
                      @JsonProperty("source") String source,
                      @JsonProperty("type") String type,
                      @JsonProperty("status") String status,
                      @JsonProperty("details") Map<String, Object> details,
                      @JsonProperty("error") RESTError error) {
    this.start = start;
    this.end = end;
    this.source = source;
    this.type = type;
    this.status = status;
    this.details = details;
    // The details map is stored as given, not copied, so addDetail writes into the caller's map
    // when one was passed.
    this.error = error;
  }

  public HistoryEvent addDetail(String key, Object value) {
    // The map is created on first use because details may be null from the constructor or from
    // JSON. A HashMap keeps no key order.
    if (details == null) {
      details = new HashMap<>();
    }
    // A repeated key replaces the earlier value.
    details.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return "HistoryEvent{start=" + start + ", end=" + end + ", source='" + source + "', type='" + type
        + "', status='" + status + "', details=" + details + ", error=" + error + "}";
  }
}
