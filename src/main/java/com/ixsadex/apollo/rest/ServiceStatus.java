/*
 * Describes one instance's health: a status, its URI, a list of dated messages and a map of extra
 * string properties. Jackson builds it through the annotated constructor, and code can build it
 * directly. The status can change later, while the URI stays fixed. Messages and properties only
 * grow, through the add methods and the property setter, which merges into the existing map.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The health of one service instance as reported by its resources: a status, the instance URI,
 * dated messages and free-form additional properties.
 */
public class ServiceStatus {

  /**
   * The lower-case constant names are what Jackson writes by default, e.g. "ok".
   */
  public enum Status {
    ok, starting, error
  }

  private Status status;
  private final String uri;
  private final List<StatusMessage> messages;
  /**
   * Final and created here, so the setter merges into it instead of replacing it; the insertion
   * order is kept for output.
   */
  private final Map<String, String> additionalProperties = new LinkedHashMap<>();

  /**
   * A null message list starts empty.
   */
  @JsonCreator
  public ServiceStatus(@JsonProperty("status") Status status, @JsonProperty("uri") String uri,
                       @JsonProperty("messages") List<StatusMessage> messages) {
    this.status = status;
    this.uri = uri;
    // The copy keeps later changes to the caller's list from reaching this status, and lets
    // addMessage work when the list given was null or unmodifiable.
    this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public String getUri() {
    return uri;
  }

  /**
   * The live list, not a copy: adding to it is the same as calling addMessage.
   */
  public List<StatusMessage> getMessages() {
    return messages;
  }

  public void addMessage(String message) {
    messages.add(new StatusMessage(message));
  }

  public void addMessage(Date date, String message) {
    messages.add(new StatusMessage(date, message));
  }

  @JsonProperty("additionalProperties")
  public Map<String, String> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonProperty("additionalProperties")
  public void setAdditionalProperties(Map<String, String> properties) {
    // Merges rather than replaces: {a=1} followed by {a=2, b=3} gives {a=2, b=3}; null changes
    // nothing, and no key is ever removed.
    if (properties != null) {
      additionalProperties.putAll(properties);
    }
  }

  public void addAdditionalProperty(String key, String value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "ServiceStatus{status=" + status + ", uri='" + uri + "', messages=" + messages +
        ", additionalProperties=" + additionalProperties + '}';
  }

  public static class StatusMessage {
    private final Date date;
    private final String message;

    public StatusMessage(String message) {
      // Dated with the time the message object is created.
      this(new Date(), message);
    }

    @JsonCreator
    public StatusMessage(@JsonProperty("date") Date date, @JsonProperty("message") String message) {
      this.date = date;
      this.message = message;
    }

    public Date getDate() {
      return date;
    }

    public String getMessage() {
      return message;
    }

    @Override
    public String toString() {
      return date + ": " + message;
    }
  }
}
