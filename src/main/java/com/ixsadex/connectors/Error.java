package com.ixsadex.connectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A per-item failure reported by a bulk connector operation (e.g. the job of one datasource that
 * could not be finished): what it concerns and why.
 */
public class Error {

  private final String id;
  private final String message;

  @JsonCreator
  public Error(@JsonProperty("id") String id, @JsonProperty("message") String message) {
    this.id = id;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return id + ": " + message;
  }
}
