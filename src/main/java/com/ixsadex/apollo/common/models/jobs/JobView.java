/*
 * Describes one job for a listing: its resource, whether it is enabled, the user and status,
 * free-form extra data and the last start, last end and next start times. It is an immutable
 * Jackson value built through the annotated constructor; because of NON_NULL, any of user, status,
 * extra or the three times that is null is left out of the JSON, while enabled is always written.
 */
package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Date;
import java.util.Map;

/** The state of one job as listed by the jobs API: its status plus times of the last run. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobView {
  private final FusionResource resource;
  private final boolean enabled;
  private final String user;
  private final String status;
  private final Map<String, Object> extra;
  /**
   * Dates are held by reference; Date is mutable, so a caller that changes a passed Date changes
   * this view too.
   */
  private final Date lastStartTime;
  private final Date lastEndTime;
  private final Date nextStartTime;

  @JsonCreator
  public JobView(@JsonProperty("resource") FusionResource resource,
                 @JsonProperty("enabled") boolean enabled,
                 @JsonProperty("user") String user,
                 @JsonProperty("status") String status,
                 @JsonProperty("extra") Map<String, Object> extra,
                 @JsonProperty("lastStartTime") Date lastStartTime,
                 @JsonProperty("lastEndTime") Date lastEndTime,
                 @JsonProperty("nextStartTime") Date nextStartTime) {
    this.resource = resource;
    this.enabled = enabled;
    this.user = user;
    this.status = status;
    // The map is kept as given, not copied, so later changes the caller makes to it show through
    // getExtra.
    this.extra = extra;
    this.lastStartTime = lastStartTime;
    this.lastEndTime = lastEndTime;
    this.nextStartTime = nextStartTime;
  }

  @JsonProperty("resource")
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty("enabled")
  public boolean isEnabled() {
    return enabled;
  }

  @JsonProperty("user")
  public String getUser() {
    return user;
  }

  @JsonProperty("status")
  public String getStatus() {
    return status;
  }

  @JsonProperty("extra")
  public Map<String, Object> getExtra() {
    return extra;
  }

  @JsonProperty("lastStartTime")
  public Date getLastStartTime() {
    return lastStartTime;
  }

  @JsonProperty("lastEndTime")
  public Date getLastEndTime() {
    return lastEndTime;
  }

  @JsonProperty("nextStartTime")
  public Date getNextStartTime() {
    return nextStartTime;
  }

  @Override
  public String toString() {
    // Only resource, enabled and status are printed.
    return "JobView{resource=" + resource + ", enabled=" + enabled + ", status='" + status + "'}";
  }
}
