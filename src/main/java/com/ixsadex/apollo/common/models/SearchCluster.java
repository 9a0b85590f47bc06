/*
 * Describes how to reach a Solr search backend: an id, whether it is SolrCloud, a connect string,
 * authentication, and optional timeout, buffering, concurrency and validation settings. The JSON
 * creator is the full path; it defaults cloud to false and authentication to AuthConfig.noAuth().
 * The four-argument constructor stores its arguments as given and leaves the optional settings
 * null. newId copies every setting into a new instance under another id by calling the JSON
 * creator.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.BooleanUtils;

/**
 * Unknown JSON properties are skipped, so stored configs with extra keys still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchCluster implements Serializable {

  public static final String DEFAULT_CLUSTER = "default";

  @Annotations.SchemaProperty(title = "ID", required = true)
  @Annotations.StringProperty(minLength = 1)
  private final String id;

  @Annotations.SchemaProperty(title = "SolrCloud", required = true)
  @Annotations.BooleanProperty
  private final Boolean cloud;

  @Annotations.SchemaProperty(title = "Connect String", description =
      "Either Zk address in the format '<hostname>:<port>' (e.g. localhost:9983) or http address " +
      "for single node Solr server (e.g. http://localhost:8983/solr)",
      required = true)
  @Annotations.StringProperty(minLength = 1)
  private final String connectString;

  @Annotations.SchemaProperty(title = "Solr Cluster Authentication",
      description = "Cluster Authentication settings",
      hints = "advanced")
  private final AuthConfig authConfig;

  @Annotations.SchemaProperty(title = "Zk Client Timeout", hints = "advanced")
  private Integer zkClientTimeout;

  @Annotations.SchemaProperty(title = "Zk Connect Timeout", hints = "advanced")
  private Integer zkConnectTimeout;

  /**
   * Bound from the JSON property validate, not validateCluster. It stays null when absent, because
   * nothing here applies the schema default of true.
   */
  @Annotations.SchemaProperty(title = "Validate the Solr cluster", hints = "advanced", defaultValue = "true")
  private Boolean validateCluster;

  private Integer bufferFlushInterval;

  private Integer bufferSize;

  private Integer concurrency;

  /**
   * Stores cloud and authConfig exactly as passed, possibly null, and leaves every optional
   * setting null. Unlike the JSON creator, it applies no defaults.
   */
  public SearchCluster(String id, String connectString, Boolean cloud, AuthConfig authConfig) {
    this.id = id;
    this.connectString = connectString;
    this.cloud = cloud;
    this.authConfig = authConfig;
  }

  /**
   * A missing cloud flag becomes false and a missing authConfig becomes noAuth, so instances built
   * here never hold null for either. The numeric settings and validateCluster stay null when
   * absent.
   */
  @JsonCreator
  public SearchCluster(
      @JsonProperty("id") String id, @JsonProperty("connectString") String connectString,
      @JsonProperty("zkClientTimeout") Integer zkClientTimeout,
      @JsonProperty("zkConnectTimeout") Integer zkConnectTimeout,
      @JsonProperty("cloud") Boolean cloud,
      @JsonProperty("bufferFlushInterval") Integer bufferFlushInterval,
      @JsonProperty("bufferSize") Integer bufferSize,
      @JsonProperty("concurrency") Integer concurrency,
      @JsonProperty("validate") Boolean validateCluster,
      @JsonProperty("authConfig") AuthConfig authConfig) {
    this.id = id;
    this.connectString = connectString;
    this.cloud = BooleanUtils.toBooleanDefaultIfNull(cloud, false);
    this.zkClientTimeout = zkClientTimeout;
    this.zkConnectTimeout = zkConnectTimeout;
    this.bufferFlushInterval = bufferFlushInterval;
    this.bufferSize = bufferSize;
    this.concurrency = concurrency;
    this.validateCluster = validateCluster;
    if (authConfig == null) {
      this.authConfig = AuthConfig.noAuth();
    } else {
      this.authConfig = authConfig;
    }
  }

  public Boolean isCloud() {
    return cloud;
  }

  public String getConnectString() {
    return connectString;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns a copy with the new id and leaves this instance unchanged. Because the copy goes
   * through the JSON creator, a null authConfig or a null cloud from the four-argument constructor
   * becomes noAuth or false in the copy.
   */
  public SearchCluster newId(String id) {
    return new SearchCluster(
        id,
        connectString,
        zkClientTimeout,
        zkConnectTimeout,
        cloud,
        bufferFlushInterval,
        bufferSize,
        concurrency,
        validateCluster,
        authConfig);
  }

  public Integer getZkClientTimeout() {
    return zkClientTimeout;
  }

  public Integer getZkConnectTimeout() {
    return zkConnectTimeout;
  }

  public Integer getBufferFlushInterval() {
    return bufferFlushInterval;
  }

  public Integer getBufferSize() {
    return bufferSize;
  }

  public Integer getConcurrency() {
    return concurrency;
  }

  public Boolean getValidateCluster() {
    return validateCluster;
  }

  public AuthConfig getAuthConfig() {
    return authConfig;
  }

  /**
   * Compares exact classes, so a subclass instance never equals a plain SearchCluster. Every field
   * takes part, including the authentication settings.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchCluster that = (SearchCluster) o;
    return Objects.equals(id, that.id) &&
        Objects.equals(cloud, that.cloud) &&
        Objects.equals(connectString, that.connectString) &&
        Objects.equals(authConfig, that.authConfig) &&
        Objects.equals(zkClientTimeout, that.zkClientTimeout) &&
        Objects.equals(zkConnectTimeout, that.zkConnectTimeout) &&
        Objects.equals(validateCluster, that.validateCluster) &&
        Objects.equals(bufferFlushInterval, that.bufferFlushInterval) &&
        Objects.equals(bufferSize, that.bufferSize) &&
        Objects.equals(concurrency, that.concurrency);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, cloud, connectString, authConfig, zkClientTimeout, zkConnectTimeout,
        validateCluster, bufferFlushInterval, bufferSize, concurrency);
  }

  /**
   * Optional settings appear only when they are non-null, and concurrency is never printed. For
   * authentication only the type is shown, not the whole AuthConfig.
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("SearchCluster{id='" + id + "', cloud=" + cloud + ", connectString='" + connectString + "'");
    if (zkClientTimeout != null)
      buff.append(", zkClientTimeout=" + zkClientTimeout);
    if (zkConnectTimeout != null)
      buff.append(", zkConnectTimeout=" + zkConnectTimeout);
    if (bufferFlushInterval != null)
      buff.append(", bufferFlushInterval=" + bufferFlushInterval);
    if (bufferSize != null)
      buff.append(", bufferSize=" + bufferSize);
    if (validateCluster != null)
      buff.append(", validateCluster=" + validateCluster);
    if (authConfig != null)
      buff.append(", authType="+authConfig.getAuthType());

    buff.append("}");
    return buff.toString();
  }
}
