package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Request body of a job control call: the action and a free-text comment saying who or why. */
public class JobActionRequest {
  private final JobAction action;
  private final String comment;

  @JsonCreator
  public JobActionRequest(@JsonProperty("action") JobAction action, @JsonProperty("comment") String comment) {
    this.action = action;
    this.comment = comment;
  }

  @JsonProperty("action")
  public JobAction getAction() {
    return action;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @Override
  public String toString() {
    return "JobActionRequest{action=" + action + ", comment='" + comment + "'}";
  }
}
