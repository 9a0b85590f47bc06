/*
 * Holds an immutable, JSON-mapped status for one query-rewrite type in an app: whether it is
 * enabled, how many rules are deployed, its collection and job, and the last deployment and job
 * run. Jackson builds instances through the annotated constructor and writes them back through the
 * getters. Both use the same property names, so JSON read in comes out under the same keys.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.jobs.JobRunView;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

/**
 * NON_EMPTY leaves null or empty values out of the output, and ignoreUnknown lets extra input
 * properties be skipped instead of failing deserialization.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryRewriteTypeStatus {

  private final String appId;
  private final String type;
  private final Boolean enabled;
  private final String collectionId;
  private final String jobResource;
  private final Long numDeployed;
  private final Date lastDeployedOn;
  private final JobRunView lastJobRunStatus;

  /**
   * Several JSON names differ from the field names: "app" maps to appId, "collection" to
   * collectionId, "job" to jobResource and "lastJobStatus" to lastJobRunStatus.
   */
  @JsonCreator
  public QueryRewriteTypeStatus(@JsonProperty("app") String appId,
      @JsonProperty("type") String type,
      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("numDeployed") Long numDeployed,
      @JsonProperty("collection") String collectionId,
      @JsonProperty("job") String jobResource,
      @JsonProperty("lastDeployedOn") Date lastDeployedOn,
      @JsonProperty("lastJobStatus") JobRunView lastJobRunStatus) {
    this.appId = appId;
    this.type = type;
    // A missing or null "enabled" becomes true, so a type counts as enabled unless explicitly
    // switched off; every other field stays null when absent.
    this.enabled = enabled != null ? enabled : Boolean.TRUE;
    this.collectionId = collectionId;
    this.jobResource = jobResource;
    this.lastDeployedOn = lastDeployedOn;
    this.lastJobRunStatus = lastJobRunStatus;
    this.numDeployed = numDeployed;
  }

  @JsonProperty("app")
  public String getAppId() {
    return appId;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  @JsonProperty("numDeployed")
  public Long getNumDeployed() {
    return numDeployed;
  }

  @JsonProperty("collection")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("job")
  public String getJobResource() {
    return jobResource;
  }

  @JsonProperty("lastDeployedOn")
  public Date getLastDeployedOn() {
    return lastDeployedOn;
  }

  @JsonProperty("lastJobStatus")
  public JobRunView getLastJobRunStatus() {
    return lastJobRunStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QueryRewriteTypeStatus)) return false;
    QueryRewriteTypeStatus that = (QueryRewriteTypeStatus) o;
    return Objects.equals(appId, that.appId) &&
        Objects.equals(type, that.type) &&
        Objects.equals(enabled, that.enabled) &&
        Objects.equals(numDeployed, that.numDeployed) &&
        Objects.equals(collectionId, that.collectionId) &&
        Objects.equals(jobResource, that.jobResource) &&
        Objects.equals(lastDeployedOn, that.lastDeployedOn) &&
        Objects.equals(lastJobRunStatus, that.lastJobRunStatus);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal instances always share a hash
    // code.
    return Objects.hash(appId, type, enabled, numDeployed, collectionId, jobResource, lastDeployedOn, lastJobRunStatus);
  }

  @Override
  public String toString() {
    try {
      // Each call builds a new ObjectMapper; if serialization throws, it falls back to Object's
      // default class-and-hash string.
      return new ObjectMapper().writeValueAsString(this);
    } catch (IOException e) {
      return super.toString();
    }
  }
}
