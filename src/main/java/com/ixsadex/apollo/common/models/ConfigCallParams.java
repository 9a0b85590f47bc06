/*
 * Holds a call as it is stored in configuration: immutable, with defaults filled in when it is
 * built. toCallParams turns it into a mutable CallParams that can be executed, so the stored form
 * is never changed while a call is being made. equals and hashCode cover all five fields, so two
 * configs with the same content are treated as the same.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The stored (configuration) form of a call, with a string entity. toCallParams gives a fresh,
 * mutable CallParams to execute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigCallParams {
  @JsonProperty("uri")
  public final String uri;
  @JsonProperty("method")
  public final CallMethod method;
  @JsonProperty("queryParams")
  public final Map<String, String> queryParams;
  @JsonProperty("headers")
  public final Map<String, String> headers;
  @JsonProperty("entity")
  public final String entity;

  @JsonCreator
  public ConfigCallParams(@JsonProperty("uri") String uri,
                          @JsonProperty("method") CallMethod method,
                          @JsonProperty("queryParams") Map<String, String> queryParams,
                          @JsonProperty("headers") Map<String, String> headers,
                          @JsonProperty("entity") String entity) {
    this.uri = uri;
    // A missing method is stored as GET, so toCallParams never passes a null method to CallParams.
    this.method = method == null ? CallMethod.GET : method;
    // Copies into a LinkedHashMap, which keeps the incoming key order for output, and wraps the
    // copy so it cannot be modified. Later changes to the caller's map do not show here. A null
    // map becomes an empty immutable map.
    this.queryParams = queryParams == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(queryParams));
    this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    this.entity = entity;
  }

  /**
   * CallParams copies both maps into its own HashMaps, so callers can add params or headers
   * without touching this config. The String entity is immutable, so sharing it is harmless.
   */
  public CallParams toCallParams() {
    return new CallParams(uri, method, queryParams, headers, entity);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ConfigCallParams)) return false;
    ConfigCallParams that = (ConfigCallParams) o;
    // Map equality compares entries only, so two configs whose params differ only in key order are
    // equal. The method is compared with == because it is an enum.
    return Objects.equals(uri, that.uri) && method == that.method && Objects.equals(queryParams, that.queryParams)
        && Objects.equals(headers, that.headers) && Objects.equals(entity, that.entity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, method, queryParams, headers, entity);
  }

  @Override
  public String toString() {
    return "ConfigCallParams{uri='" + uri + "', method=" + method + ", queryParams=" + queryParams
        + ", headers=" + headers + ", entity='" + entity + "'}";
  }
}
