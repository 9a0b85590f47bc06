package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * A signal: something a user did (click, query, ...) at a point in time, with free-form params.
 * The time is kept both as epoch milliseconds and as a Solr timestamp; either can be given and the
 * other is derived. Without either, the event happens now.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Event {
  @JsonProperty("id")
  public String id;
  @JsonProperty("epoch")
  public Long epoch;
  @JsonProperty("timestamp")
  public String timestamp;
  @JsonProperty("type")
  public String type;
  @JsonProperty("params")
  public Map<String, Object> params;

  public Event(String id, long epoch, String type, Map<String, Object> params) throws RESTError {
    this(id, epoch, null, type, params);
  }

  /**
   * @throws RESTError 400 if timestamp is given but is not a date
   */
  @JsonCreator
  public Event(@JsonProperty("id") String id,
               @JsonProperty("epoch") Long epoch,
               @JsonProperty("timestamp") String timestamp,
               @JsonProperty("type") String type,
               @JsonProperty("params") Map<String, Object> params) throws RESTError {
    this.id = id;
    this.type = type;
    this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    if (epoch == null && timestamp != null && !timestamp.isEmpty()) {
      try {
        epoch = DateUtils.getDefault().parse(timestamp).getMillis();
      } catch (ParseException e) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid event timestamp '" + timestamp + "'", e);
      }
    }
    if (epoch == null) {
      epoch = System.currentTimeMillis();
    }
    this.epoch = epoch;
    this.timestamp = timestamp != null && !timestamp.isEmpty() ? timestamp : DateUtils.solrFormat(new java.util.Date(epoch));
  }

  @Override
  public String toString() {
    return "Event{id='" + id + "', epoch=" + epoch + ", timestamp='" + timestamp + "', type='" + type
        + "', params=" + params + "}";
  }
}
