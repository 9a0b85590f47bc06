/*
 * Immutable uri and version pair, read from JSON with unknown properties ignored and compared by
 * value. The fields are public final and are also returned by the annotated getters.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Payload of a registered service instance: the root path the service's REST resource is served
 * under and the API version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceDescriptor {
  public final String uri;
  public final String version;

  @JsonCreator
  public ResourceDescriptor(@JsonProperty("uri") String uri, @JsonProperty("version") String version) {
    this.uri = uri;
    this.version = version;
  }

  @JsonProperty("uri")
  public String getUri() {
    return uri;
  }

  @JsonProperty("version")
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceDescriptor)) return false;
    ResourceDescriptor that = (ResourceDescriptor) o;
    // Null compares equal to null, so two descriptors with neither field set are equal.
    return Objects.equals(uri, that.uri) && Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so descriptors work as hash keys and set members.
    return Objects.hash(uri, version);
  }

  @Override
  public String toString() {
    return "ResourceDescriptor{uri='" + uri + "', version='" + version + "'}";
  }
}
