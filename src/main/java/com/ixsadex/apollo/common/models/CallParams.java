/*
 * Describes one outgoing call as plain mutable fields that callers set directly or through the
 * constructors. The two map fields always start as fresh empty maps, and incoming maps are copied
 * into them rather than kept. The entity is left as any Object, and only toString treats byte[]
 * specially.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A call to make: URI (http://, service://name/path or solr://collection/handler), method, query
 * params, headers and an optional entity (String or byte[]).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallParams {
  public String uri;
  public CallMethod method = CallMethod.GET;
  public Map<String, String> queryParams = new HashMap<>();
  public Map<String, String> headers = new HashMap<>();
  public Object entity;

  public CallParams() {
  }

  /**
   * Null maps leave the empty defaults in place. A null method is stored as null, replacing the
   * GET default.
   */
  public CallParams(String uri, CallMethod method, Map<String, String> queryParams, Map<String, String> headers, Object entity) {
    this.uri = uri;
    this.method = method;
    if (queryParams != null) {
      this.queryParams.putAll(queryParams);
    }
    if (headers != null) {
      this.headers.putAll(headers);
    }
    this.entity = entity;
  }

  /**
   * The two maps are copied into new HashMaps, so either object can change its params or headers
   * without affecting the other. The entity reference is shared, so a byte[] entity is the same
   * array in both.
   */
  public CallParams(CallParams other) {
    this(other.uri, other.method, other.queryParams, other.headers, other.entity);
  }

  @Override
  public String toString() {
    // Prints a byte[] entity as its length, e.g. "512 bytes", rather than the array's identity
    // string.
    return "CallParams{uri='" + uri + "', method=" + method + ", queryParams=" + queryParams
        + ", headers=" + headers + ", entity=" + (entity instanceof byte[] ? ((byte[]) entity).length + " bytes" : entity) + "}";
  }
}
