/*
 * Immutable-style description of access: a set of HTTP methods, a path glob, and named params with
 * lists of values. Instances come from Jackson through the @JsonCreator constructors, with unknown
 * properties ignored, or from Builder. Equality and hash use all three fields and the exact class.
 */
package com.ixsadex.apollo.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobPermission {

  /**
   * GlobPermission container class for glob permission parameters
   */
  public static class PermissionParams {
    /**
     * Backed by a HashMap when made with the no-arg constructor and by a Guava ImmutableMap when
     * made from a map. put works only on the former, since ImmutableMap.compute throws
     * UnsupportedOperationException.
     */
    private final Map<String, List<String>> params;

    public PermissionParams() {
      params = new HashMap<>();
    }

    /**
     * ImmutableMap.copyOf rejects null keys or values. Later changes to the caller's map don't
     * show here, though the value lists themselves are shared.
     */
    @JsonCreator
    public PermissionParams(Map<String, List<String>> params) {
      this.params = ImmutableMap.copyOf(params);
    }

    /**
     * Keeps values unique in insertion order: put("x","a"), put("x","b"), then put("x","a") leaves
     * [a, b].
     */
    public void put(String key, String value) {
      this.params.compute(key, (k, v) -> {
        if (v == null) {
          return new LinkedList<>(Arrays.asList(value));
        } else if (!v.contains(value)) {
          v.add(value);
        }
        return v;
      });
    }

    public int size() {
      return params.size();
    }

    public Set<String> getParamNames() {
      return params.keySet();
    }

    public boolean containsKey(String key) {
      return params.containsKey(key);
    }

    public List<String> get(String key) {
      return params.get(key);
    }

    @Override
    public String toString() {
      return params.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PermissionParams that = (PermissionParams) o;

      return params.equals(that.params);
    }

    @Override
    public int hashCode() {
      return params.hashCode();
    }
  }

  public static class Builder {
    private final Set<HttpMethod> methods;
    private String path;
    private final PermissionParams params;

    public Builder() {
      methods = new HashSet<>();
      params = new PermissionParams();
    }

    public Builder addMethod(HttpMethod method) {
      methods.add(method);
      return this;
    }

    public Builder setPath(String path) {
      this.path = path;
      return this;
    }

    public Builder addParam(String key, String value) {
      params.put(key, value);
      return this;
    }

    /**
     * Only path is required; an empty method set is accepted. The built permission shares this
     * builder's params object, so later addParam calls also show in it, while methods is copied.
     */
    public GlobPermission build() {
      if (this.path == null) {
        throw new IllegalStateException("Must set a path for GlobPermission");
      }
      return new GlobPermission(methods, path, params);
    }
  }

  /**
   * Shared by every permission created with null or no params; a put on it would change all of
   * them.
   */
  public static final PermissionParams EMPTY_PARAMS = new PermissionParams();

  protected final Set<HttpMethod> methods;
  protected final String path;
  protected final PermissionParams params;

  public GlobPermission(Set<HttpMethod> methods, String path) {
    this(methods, path, EMPTY_PARAMS);
  }

  @JsonCreator
  public GlobPermission(@JsonProperty("methods") Set<HttpMethod> methods,
                        @JsonProperty("path") String path,
                        @JsonProperty("params") PermissionParams params) {
    // ImmutableSet.copyOf throws on a null set or null elements.
    this.methods = ImmutableSet.copyOf(methods);
    this.path = path;
    // A JSON document without "params" arrives here as null and gets the shared empty params.
    if (params == null) {
      this.params = EMPTY_PARAMS;
    } else {
      this.params = params;
    }
  }

  public Set<HttpMethod> getMethods() {
    return methods;
  }

  public String getPath() {
    return path;
  }

  public PermissionParams getParams() {
    return params;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Because getClass is compared, a CompiledGlobPermission never equals a GlobPermission with the
   * same fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GlobPermission that = (GlobPermission) o;

    if (!methods.equals(that.methods)) return false;
    if (!params.equals(that.params)) return false;
    if (!path.equals(that.path)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = methods.hashCode();
    result = 31 * result + path.hashCode();
    result = 31 * result + params.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("GlobPermission{");
    sb.append("methods=").append(methods);
    sb.append(", path='").append(path).append('\'');
    sb.append(", params=").append(params);
    sb.append('}');
    return sb.toString();
  }
}
