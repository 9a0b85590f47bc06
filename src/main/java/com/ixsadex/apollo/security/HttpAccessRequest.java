package com.ixsadex.apollo.security;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A request to check against permissions: the method and the decoded path of the URI.
 */
public class HttpAccessRequest {
  private final HttpMethod method;
  private final String path;

  public HttpAccessRequest(HttpMethod method, URI uri) {
    this.method = method;
    this.path = uri.getPath() == null ? "" : uri.getPath();
  }

  public HttpAccessRequest(HttpMethod method, String uri) throws URISyntaxException {
    this(method, new URI(uri));
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return method + " " + path;
  }
}
