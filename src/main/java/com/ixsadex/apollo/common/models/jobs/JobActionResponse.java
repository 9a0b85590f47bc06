/*
 * Carries the outcome of one job control call back to the client: which resource was acted on, the
 * JobAction, whether it succeeded, and a message. It is an immutable value that Jackson builds
 * through the annotated constructor and writes through the annotated getters, so each JSON name
 * appears twice and both places must be changed together.
 */
package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Result of a job control call. */
public class JobActionResponse {
  private final String resource;
  private final JobAction action;
  private final boolean success;
  private final String message;

  @JsonCreator
  public JobActionResponse(@JsonProperty("resource") String resource,
                           @JsonProperty("action") JobAction action,
                           @JsonProperty("success") boolean success,
                           @JsonProperty("message") String message) {
    this.resource = resource;
    this.action = action;
    this.success = success;
    this.message = message;
  }

  @JsonProperty("resource")
  public String getResource() {
    return resource;
  }

  @JsonProperty("action")
  public JobAction getAction() {
    return action;
  }

  @JsonProperty("success")
  public boolean isSuccess() {
    return success;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "JobActionResponse{resource='" + resource + "', action=" + action + ", success=" + success
        + ", message='" + message + "'}";
  }
}
