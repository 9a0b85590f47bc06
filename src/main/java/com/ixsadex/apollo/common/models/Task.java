/*
 * Defines tasks that are stored and run as polymorphic JSON: Jackson reads the "type" property and
 * picks the subclass whose TYPE constant matches it. Each subclass binds its own fields through a
 * @JsonCreator constructor and passes the id up to the shared base. Its getType returns that same
 * TYPE, so a task that is written reads back as the same class. Entries held in the base map of
 * extra properties are emitted at the top level of the JSON.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.HashMap;
import java.util.Map;

/**
 * These are tasks that can be executed within the Fusion API
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    {
        // A new task class needs an entry here with its TYPE constant as the name; a "type" value
        // matching none of these entries fails deserialization.
        @JsonSubTypes.Type(value = Task.SystemLogsCleanupTask.class, name = Task.SystemLogsCleanupTask.TYPE),
        @JsonSubTypes.Type(value = Task.ServiceCallTask.class, name = Task.ServiceCallTask.TYPE),
        @JsonSubTypes.Type(value = Task.BlobDownloadTask.class, name = Task.BlobDownloadTask.TYPE)
    })
public abstract class Task implements Entity, PossiblyHiddenEntity {

  // The same TYPE constant serves as the schema type, the subtype name and the getType result,
  // which keeps the three in step.
  @Annotations.Schema(type=SystemLogsCleanupTask.TYPE, title="Log Cleanup", description="Use this job when you want to delete old logs.")
  public static class SystemLogsCleanupTask extends Task {

    public static final String TYPE = "system-logs-cleanup";

    /**
     * The collection with logs
     */
    @Annotations.SchemaProperty(title = "Logs collection", required = true)
    @Annotations.StringProperty(allowedValues = {"system_logs"})
    private final String collection;

    /**
     * How many days to keep
     */
    @Annotations.SchemaProperty(title = "Delete logs older than N days", defaultValue = "30")
    private final Integer days;

    /**
     * Stores days as given, so a missing "days" stays null here. The 30-day default and the
     * system_logs restriction are declared only for the schema and are not checked in this
     * constructor.
     */
    @JsonCreator
    public SystemLogsCleanupTask(
        @JsonProperty("id") String id,
        @JsonProperty("collection") String collection,
        @JsonProperty("days") Integer days) {
      super(id);
      this.collection = collection;
      this.days = days;
    }

    @JsonProperty("collection")
    public String getCollection() {
      return collection;
    }

    @JsonProperty("days")
    public Integer getDays() {
      return days;
    }

    @Override
    public String getType() {
      return TYPE;
    }
  }

  @Annotations.Schema(type=ServiceCallTask.TYPE, title="REST Call", description="Run arbitrary REST/HTTP/Solr command")
  public static class ServiceCallTask extends Task {

    public static final String TYPE = "rest-call";

    @Annotations.SchemaProperty(title = "Call Parameters", required = true)
    private final ConfigCallParams callParams;

    @JsonCreator
    public ServiceCallTask(@JsonProperty("id") String id, @JsonProperty("callParams") ConfigCallParams callParams) {
      super(id);
      this.callParams = callParams;
    }

    @JsonProperty("callParams")
    public ConfigCallParams getCallParams() {
      return callParams;
    }

    @Override
    public String getType() {
      return TYPE;
    }
  }

  @Annotations.Schema(type=BlobDownloadTask.TYPE, title="Download Blob", description="Download and update Blob")
  public static class BlobDownloadTask extends Task {

      public static final String TYPE = "blob-download";

      @Annotations.SchemaProperty(title = "Url to download a Blob from", required = true)
      private final String url;

      @Annotations.SchemaProperty(title = "Blob id", required = true)
      private final String blobId;

      /**
       * Neither url nor blobId is checked here, although the schema marks both required, so either
       * may be null when the task is built from partial JSON.
       */
      @JsonCreator
      public BlobDownloadTask(@JsonProperty("id") String id,
                              @JsonProperty("url") String url,
                              @JsonProperty("blobId") String blobId) {
          super(id);
          this.url = url;
          this.blobId = blobId;
      }

      @JsonProperty("url")
      public String getUrl() {
          return url;
      }

      @JsonProperty("blobId")
      public String getBlobId() {
          return blobId;
      }

      @Override
      public String getType() {
          return TYPE;
      }
  }

  // The pattern and the 128-character limit are schema rules; the protected constructor stores the
  // id unchecked.
  @Annotations.SchemaProperty(title = "ID", required = true)
  @Annotations.StringProperty(maxLength = 128, pattern = "^[A-Za-z0-9_\\-]+$")
  private final String id;

  // No code shown here fills this map. getAdditionalProperties returns this live map, so any
  // entries a caller puts in it are written as extra top-level JSON properties next to id and
  // type.
  private final Map<String, Object> additionalProperties = new HashMap<>();

  protected Task(String id) {
    this.id = id;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  abstract public String getType();

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }
}
