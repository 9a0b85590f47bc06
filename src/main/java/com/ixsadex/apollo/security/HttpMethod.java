package com.ixsadex.apollo.security;

/**
 * HTTP methods that permissions grant.
 */
public enum HttpMethod {
  GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH
}
