/*
 * Holds the settings of an HTTP request stage. Jackson reads them from JSON through the annotated
 * constructor and writes them back through getters that carry the same property names. The schema
 * annotations describe fields for a generated form, with titles, formats, allowed values and
 * defaults, but nothing here enforces them, so an omitted timeout, connection limit or response
 * flag stays null. The constructor turns missing parameter lists into empty immutable lists and a
 * missing async config into a synchronous default. KeyValue holds one query parameter or header,
 * and EntityInfo holds the request body settings; both are compared by value.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonTypeName(HttpCallStageConfig.TYPE)
@Schema(
    type = HttpCallStageConfig.TYPE,
    title = "HTTP Request",
    description = "Perform an HTTP request and capture the response into the pipeline context",
    category = "Fetch Data",
    categoryPriority = 5,
    unsafe = true
)
public class HttpCallStageConfig extends StageConfig {
  public static final String TYPE = "http";

  /**
   * Required and marked as a URI in the schema, but the constructor stores whatever string
   * arrives, null included.
   */
  @SchemaProperty(title = "Endpoint URI", required = true)
  @Annotations.StringProperty(format = "uri")
  private final String uri;

  /**
   * The allowed verbs are listed for the schema only; the constructor accepts any string, in any
   * letter case.
   */
  @SchemaProperty(title = "HTTP method", required = true)
  @Annotations.StringProperty(allowedValues = {"GET", "PUT", "POST", "DELETE", "PATCH", "HEAD"})
  private final String method;

  @SchemaProperty(title = "Query parameters")
  private final List<KeyValue> queryParams;

  @SchemaProperty(title = "Request headers")
  private final List<KeyValue> headerParams;

  /**
   * The default of true exists only in the schema, so this is null when the JSON omits it and
   * readers must decide what null means.
   */
  @SchemaProperty(title = "Keep Response Entity", defaultValue = "true")
  private final Boolean responseEntity;

  @SchemaProperty(title = "Send Request Entity")
  private final EntityInfo entity;

  /**
   * Never null after construction, because the constructor substitutes a default.
   */
  @SchemaProperty(title = "Asynchronous Execution Config")
  private final AsyncStageConfig asyncConfig;

  /**
   * This field and the three below do not get their schema defaults (100, 20, 500, 2000) or their
   * minimum of 1 from the constructor, which stores the raw values, null included.
   */
  @SchemaProperty(title = "Maximum total connections", defaultValue = "100", hints = "advanced")
  @Annotations.IntegerProperty(minimum = 1)
  private final Integer maxConnectionsTotal;

  @SchemaProperty(title = "Maximum connections per route", defaultValue = "20", hints = "advanced")
  @Annotations.IntegerProperty(minimum = 1)
  private final Integer maxConnectionsPerRoute;

  @SchemaProperty(title = "Connection timeout", defaultValue = "500", hints = "advanced")
  @Annotations.IntegerProperty(minimum = 1)
  private final Integer connectionTimeout;

  @SchemaProperty(title = "Read timeout", defaultValue = "2000", hints = "advanced")
  @Annotations.IntegerProperty(minimum = 1)
  private final Integer readTimeout;

  @JsonCreator
  public HttpCallStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("uri") String uri,
      @JsonProperty("method") String method,
      @JsonProperty("queryParams") List<KeyValue> queryParams,
      @JsonProperty("headerParams") List<KeyValue> headerParams,
      @JsonProperty("responseEntity") Boolean responseEntity,
      @JsonProperty("entity") EntityInfo entity,
      @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig,
      @JsonProperty("maxConnectionsTotal") Integer maxConnectionsTotal,
      @JsonProperty("maxConnectionsPerRoute") Integer maxConnectionsPerRoute,
      @JsonProperty("connectionTimeout") Integer connectionTimeout,
      @JsonProperty("readTimeout") Integer readTimeout
  ) {
    super(id);
    this.uri = uri;
    this.method = method;
    // make this null-safe rather than throwing an exception
    if (queryParams == null) {
      this.queryParams = Collections.emptyList();
    } else {
      // ImmutableList.copyOf takes a snapshot, so later changes to the passed list do not show
      // here, and a null element in the JSON array makes it throw NullPointerException.
      this.queryParams = ImmutableList.copyOf(queryParams);
    }
    if (headerParams == null) {
      this.headerParams = Collections.emptyList();
    } else {
      this.headerParams = ImmutableList.copyOf(headerParams);
    }
    this.responseEntity = responseEntity;
    this.entity = entity;
    // create a default (synchronous) async config when none is given
    if (asyncConfig != null) {
      this.asyncConfig = asyncConfig;
    } else {
      // The stage id is passed on so the default belongs to this stage; with this branch
      // getAsyncConfig never returns null.
      this.asyncConfig = new AsyncStageConfig(false, id);
    }
    this.maxConnectionsTotal = maxConnectionsTotal;
    this.maxConnectionsPerRoute = maxConnectionsPerRoute;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
  }

  @JsonProperty("uri")
  public String getUri() {
    return uri;
  }

  @JsonProperty("method")
  public String getMethod() {
    return method;
  }

  @JsonProperty("queryParams")
  public List<KeyValue> getQueryParams() {
    // Returns the immutable list, so callers cannot add or remove parameters; it is empty rather
    // than null when none were configured.
    return queryParams;
  }

  @JsonProperty("headerParams")
  public List<KeyValue> getHeaderParams() {
    return headerParams;
  }

  @JsonProperty("responseEntity")
  public Boolean isResponseEntity() {
    // Boxed and possibly null, since no default is applied.
    return responseEntity;
  }

  @JsonProperty("entity")
  public EntityInfo getEntity() {
    return entity;
  }

  @JsonProperty("asyncConfig")
  public AsyncStageConfig getAsyncConfig() {
    return asyncConfig;
  }

  @JsonProperty("maxConnectionsTotal")
  public Integer getMaxConnectionsTotal() {
    return maxConnectionsTotal;
  }

  @JsonProperty("maxConnectionsPerRoute")
  public Integer getMaxConnectionsPerRoute() {
    return maxConnectionsPerRoute;
  }

  @JsonProperty("connectionTimeout")
  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  @JsonProperty("readTimeout")
  public Integer getReadTimeout() {
    return readTimeout;
  }

  @Override
  public String toString() {
    // Lists every field except the id, which is held by StageConfig.
    return "HttpCallStageConfig{" +
        "uri='" + uri + '\'' +
        ", method='" + method + '\'' +
        ", queryParams=" + queryParams +
        ", headerParams=" + headerParams +
        ", responseEntity=" + responseEntity +
        ", entity='" + entity + '\'' +
        ", asyncConfig=" + asyncConfig +
        ", maxConnectionsTotal=" + maxConnectionsTotal +
        ", maxConnectionsPerRoute=" + maxConnectionsPerRoute +
        ", connectionTimeout=" + connectionTimeout +
        ", readTimeout=" + readTimeout +
        '}';
  }

  /**
   * One name/value pair, used for both query parameters and request headers; a list of them may
   * repeat a key, since nothing removes duplicates.
   */
  public static class KeyValue {
    @SchemaProperty(title = "Parameter Key")
    private final String key;

    @SchemaProperty(title = "Parameter Value")
    private final String value;

    @JsonCreator
    public KeyValue(
        @JsonProperty("key") String key,
        @JsonProperty("value") String value
    ) {
      this.key = key;
      this.value = value;
    }

    @JsonProperty("key")
    public String getKey() {
      return key;
    }

    @JsonProperty("value")
    public String getValue() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Comparing getClass rather than using instanceof means a subclass instance never equals a
      // plain KeyValue.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      KeyValue keyValue = (KeyValue) o;
      // Both key and value must match, with nulls compared through Objects.equals, so new
      // KeyValue("a", null) equals another new KeyValue("a", null).
      return Objects.equals(key, keyValue.key) &&
          Objects.equals(value, keyValue.value);
    }

    @Override
    public int hashCode() {
      // Hashes the same two fields that equals compares, so equal pairs always produce equal hash
      // codes.
      return Objects.hash(key, value);
    }

    @Override
    public String toString() {
      return "KeyValue{" +
          "key='" + key + '\'' +
          ", value='" + value + '\'' +
          '}';
    }
  }

  /**
   * Body settings for the request: which document field supplies the content, how it is encoded
   * and which media type to send; the whole object is null when no body was configured.
   */
  public static class EntityInfo {
    @SchemaProperty(
        title = "Request entity data",
        description = "The document field where the content should be read from.",
        hints = {"code", "lengthy"}
    )
    private final String entityData;

    /**
     * Limited to "base64" or "none" in the schema only; the default "none" is not applied here, so
     * this may be null.
     */
    @SchemaProperty(
        title = "Request entity encoding",
        description = "The encoding of the entity data as configured in this stage.",
        defaultValue = "none"
    )
    @StringProperty(allowedValues = {"base64", "none"})
    private final String entityEncoding;

    @SchemaProperty(
        title = "Request entity media type",
        description = "The media type of the data stored in the source field. " +
            "This will override Content-Type header (if set)"
    )
    private final String entityContentType;

    @JsonCreator
    public EntityInfo(@JsonProperty("entityData") String entityData,
                      @JsonProperty("entityEncoding") String entityEncoding,
                      @JsonProperty("entityContentType") String entityContentType) {
      this.entityData = entityData;
      this.entityEncoding = entityEncoding;
      this.entityContentType = entityContentType;
    }

    @JsonProperty("entityData")
    public String getEntityData() {
      return entityData;
    }

    @JsonProperty("entityEncoding")
    public String getEntityEncoding() {
      return entityEncoding;
    }

    @JsonProperty("entityContentType")
    public String getEntityContentType() {
      return entityContentType;
    }

    /**
     * Value equality over all three fields, built the same way as in KeyValue.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      EntityInfo that = (EntityInfo) o;
      return Objects.equals(entityData, that.entityData) &&
          Objects.equals(entityEncoding, that.entityEncoding) &&
          Objects.equals(entityContentType, that.entityContentType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(entityData, entityEncoding, entityContentType);
    }

    @Override
    public String toString() {
      return "EntityInfo{" +
          "entityData='" + entityData + '\'' +
          ", entityEncoding='" + entityEncoding + '\'' +
          ", entityContentType='" + entityContentType + '\'' +
          '}';
    }
  }
}
