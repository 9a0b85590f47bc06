/*
 * Adapts a plain map of parameters to the JAX-RS UriInfo interface, so code written against a
 * request's UriInfo can run without one. The constructor flattens the map once into a multivalued
 * map. Both query-parameter getters return that same map, and the request URI is rebuilt from it
 * on each call, on top of the root "/". Path, path segments, path parameters, matched URIs and
 * matched resources are all empty, and the base and absolute paths are the root.
 */
package com.ixsadex.apollo.rest;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * A {@link UriInfo} made of query parameters only, for calling resource methods from inside the
 * process, where there is no HTTP request. The request URI is the root "/".
 */
public class QueryParamsUriInfo implements UriInfo {

  /**
   * One instance with no parameters, shared by every caller; its getters all hand out its single
   * parameter map.
   */
  public static final QueryParamsUriInfo EMPTY_URI_INFO = new QueryParamsUriInfo(Collections.emptyMap());

  private static final URI ROOT = URI.create("/");

  /**
   * Filled only by the constructor; both getQueryParameters variants return this very map, so the
   * decode flag has no effect, and edits made through the returned map change what getRequestUri
   * builds.
   */
  private final MultivaluedMap<String, String> queryParameters = new MultivaluedHashMap<>();

  /**
   * Each value becomes one parameter value; a collection value becomes several.
   */
  public QueryParamsUriInfo(Map<String, ?> params) {
    // For example {"q": "a", "fq": ["x", "y"], "rows": 10, "sort": null} gives q=[a], fq=[x, y],
    // rows=["10"] and no sort entry; a null element inside a collection still becomes the string
    // "null".
    params.forEach((key, value) -> {
      if (value instanceof Iterable) {
        for (Object v : (Iterable<?>) value) {
          queryParameters.add(key, String.valueOf(v));
        }
      } else if (value != null) {
        queryParameters.add(key, String.valueOf(value));
      }
    });
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters() {
    return queryParameters;
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
    return queryParameters;
  }

  @Override
  public String getPath() {
    return "";
  }

  @Override
  public String getPath(boolean decode) {
    return "";
  }

  @Override
  public List<PathSegment> getPathSegments() {
    return Collections.emptyList();
  }

  @Override
  public List<PathSegment> getPathSegments(boolean decode) {
    return Collections.emptyList();
  }

  @Override
  public URI getRequestUri() {
    return getRequestUriBuilder().build();
  }

  @Override
  public UriBuilder getRequestUriBuilder() {
    // Query parameters are added in the map's iteration order; q=[a{b}] builds "/?q=a%7Bb%7D",
    // because UriBuilder would otherwise read "{b}" as a template variable that build() cannot
    // resolve.
    UriBuilder builder = UriBuilder.fromUri(ROOT);
    queryParameters.forEach((key, values) ->
        builder.queryParam(key, values.stream().map(QueryParamsUriInfo::escapeBraces).toArray()));
    return builder;
  }

  private static String escapeBraces(String value) {
    return value.replace("{", "%7B").replace("}", "%7D");
  }

  @Override
  public URI getAbsolutePath() {
    return ROOT;
  }

  @Override
  public UriBuilder getAbsolutePathBuilder() {
    return UriBuilder.fromUri(ROOT);
  }

  @Override
  public URI getBaseUri() {
    return ROOT;
  }

  @Override
  public UriBuilder getBaseUriBuilder() {
    return UriBuilder.fromUri(ROOT);
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters() {
    return new MultivaluedHashMap<>();
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters(boolean decode) {
    return new MultivaluedHashMap<>();
  }

  @Override
  public List<String> getMatchedURIs() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getMatchedURIs(boolean decode) {
    return Collections.emptyList();
  }

  @Override
  public List<Object> getMatchedResources() {
    return Collections.emptyList();
  }

  @Override
  public URI resolve(URI uri) {
    // Resolves against the root, so "a/b" becomes "/a/b".
    return ROOT.resolve(uri);
  }

  @Override
  public URI relativize(URI uri) {
    // The inverse of resolve against the root: "/a/b" becomes "a/b".
    return ROOT.relativize(uri);
  }
}
