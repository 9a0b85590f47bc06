/*
 * Catalog entry whose main constructor normalises its input. The asset type defaults to table, a
 * project drops its projectId and takes its name as its id, and every list and the settings map
 * become fresh non-null copies. Options are stored as raw strings and are split into key-value
 * pairs only on demand by getOptionsMap. All fields except updatedOn and version are final and
 * fixed at construction; those two are changed later through their setters.
 */
package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entry of the analytics catalog: a project, or a table or view of a project. Tables name a
 * data source through their format (e.g. "solr") and options ("key -> value" strings, such as
 * "collection -> logs"); views are defined by SQL. The id of a table or view is
 * "projectId.name"; a project's id is its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataAsset {
  /**
   * The constants are lower-case, so their JSON values are "project", "table" and "view" exactly
   * as written.
   */
  public enum DataAssetType {
    project, table, view
  }

  /** How the SQL engine caches the asset: on load, with a time to live or refresh period (minutes). */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class CacheStrategy {
    @JsonProperty("autoRefresh")
    public Boolean autoRefresh;
    @JsonProperty("refreshFrequency")
    public Integer refreshFrequency;
    @JsonProperty("timeToLive")
    public Integer timeToLive;

    /**
     * The no-argument form leaves all three settings null.
     */
    public CacheStrategy() {
    }

    @JsonCreator
    public CacheStrategy(@JsonProperty("autoRefresh") Boolean autoRefresh,
                         @JsonProperty("refreshFrequency") Integer refreshFrequency,
                         @JsonProperty("timeToLive") Integer timeToLive) {
      this.autoRefresh = autoRefresh;
      this.refreshFrequency = refreshFrequency;
      this.timeToLive = timeToLive;
    }
  }

  /**
   * Separator between key and value in each options string; the spaces are part of it, so "a->b"
   * contains no separator.
   */
  public static final String OPTION_SEPARATOR = " -> ";

  @JsonProperty("id")
  public final String id;
  @JsonProperty("projectId")
  public final String projectId;
  @JsonProperty("name")
  public final String name;
  @JsonProperty("assetType")
  public final DataAssetType assetType;
  @JsonProperty("description")
  public final String description;
  @JsonProperty("sourceUri")
  public final String sourceUri;
  @JsonProperty("owner")
  public final String owner;
  @JsonProperty("ownerEmail")
  public final String ownerEmail;
  @JsonProperty("tags")
  public final List<String> tags;
  @JsonProperty("format")
  public final String format;
  @JsonProperty("options")
  public final List<String> options;
  @JsonProperty("filters")
  public final List<String> filters;
  @JsonProperty("sql")
  public final String sql;
  @JsonProperty("cacheOnLoad")
  public final boolean cacheOnLoad;
  @JsonProperty("cacheStrategy")
  public final CacheStrategy cacheStrategy;
  @JsonProperty("dependsOn")
  public final List<String> dependsOn;
  @JsonProperty("createdOn")
  public final Date createdOn;
  @JsonProperty("additionalSettings")
  public final Map<String, Object> additionalSettings;

  private Date updatedOn;
  /**
   * Neither version nor updatedOn is a constructor parameter, so Jackson can only fill them
   * through their public setters after the constructor has run.
   */
  private long version = -1L;

  /** A project. */
  public DataAsset(String name, String description) {
    // Builds a project: no projectId, a creation time of now, cacheOnLoad false and every other
    // field null, which the main constructor turns into empty lists and an empty map.
    this(null, name, DataAssetType.project, description, null, null, null, null, null, null, null, null, false, null,
        null, new Date(), null);
  }

  @JsonCreator
  public DataAsset(@JsonProperty("projectId") String projectId,
                   @JsonProperty("name") String name,
                   @JsonProperty("assetType") DataAssetType assetType,
                   @JsonProperty("description") String description,
                   @JsonProperty("sourceUri") String sourceUri,
                   @JsonProperty("owner") String owner,
                   @JsonProperty("ownerEmail") String ownerEmail,
                   @JsonProperty("tags") List<String> tags,
                   @JsonProperty("format") String format,
                   @JsonProperty("options") List<String> options,
                   @JsonProperty("filters") List<String> filters,
                   @JsonProperty("sql") String sql,
                   @JsonProperty("cacheOnLoad") boolean cacheOnLoad,
                   @JsonProperty("cacheStrategy") CacheStrategy cacheStrategy,
                   @JsonProperty("dependsOn") List<String> dependsOn,
                   @JsonProperty("createdOn") Date createdOn,
                   @JsonProperty("additionalSettings") Map<String, Object> additionalSettings) {
    // assetType is settled first because the projectId and id lines below depend on it; a missing
    // type means table.
    this.assetType = assetType == null ? DataAssetType.table : assetType;
    // A project never keeps a projectId, even if one was sent.
    this.projectId = this.assetType == DataAssetType.project ? null : projectId;
    this.name = name;
    // For example, projectId "sales" and name "orders" give the id "sales.orders", while a project
    // named "sales" gets the id "sales"; a table with no projectId gets just its name as its id.
    this.id = this.assetType == DataAssetType.project ? name : toId(projectId, name);
    this.description = description;
    this.sourceUri = sourceUri;
    this.owner = owner;
    this.ownerEmail = ownerEmail;
    // Each list is copied into a new ArrayList and null becomes empty, so the lists are never null
    // and stay separate from the caller's lists.
    this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    this.format = format;
    this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    this.sql = sql;
    this.cacheOnLoad = cacheOnLoad;
    this.cacheStrategy = cacheStrategy;
    this.dependsOn = dependsOn == null ? new ArrayList<>() : new ArrayList<>(dependsOn);
    // A missing createdOn is filled with the construction time, so an asset read from JSON without
    // one gets the time it was read.
    this.createdOn = createdOn == null ? new Date() : createdOn;
    // LinkedHashMap keeps the settings in the order they were given.
    this.additionalSettings = additionalSettings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(additionalSettings);
  }

  /** The id of a table or view of a project. */
  public static String toId(String projectId, String name) {
    // A null or empty projectId yields the bare name: toId("", "logs") is "logs", and toId("p",
    // "logs") is "p.logs".
    return projectId == null || projectId.isEmpty() ? name : projectId + "." + name;
  }

  /** The options as a map; options without " -> " map to an empty value. */
  @JsonIgnore
  public Map<String, String> getOptionsMap() {
    Map<String, String> map = new LinkedHashMap<>();
    for (String option : options) {
      // Only the first separator splits an option: "q -> a -> b" gives the key "q" and the value
      // "a -> b".
      int at = option.indexOf(OPTION_SEPARATOR);
      if (at < 0) {
        // Keys and values are trimmed; a later option with the same key replaces the earlier value
        // but keeps the earlier position in the map.
        map.put(option.trim(), "");
      } else {
        map.put(option.substring(0, at).trim(), option.substring(at + OPTION_SEPARATOR.length()).trim());
      }
    }
    return map;
  }

  @JsonProperty("updatedOn")
  public Date getUpdatedOn() {
    return updatedOn;
  }

  public void setUpdatedOn(Date updatedOn) {
    this.updatedOn = updatedOn;
  }

  /** The stored version (of the blob holding the asset), -1 when not stored yet; an update sends it back. */
  @JsonProperty("version")
  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return "DataAsset{id='" + id + "', assetType=" + assetType + ", format='" + format + "', options=" + options
        + ", sql='" + sql + "', dependsOn=" + dependsOn + "}";
  }
}
