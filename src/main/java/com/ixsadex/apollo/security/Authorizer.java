package com.ixsadex.apollo.security;

/**
 * Decides whether a subject may make a request.
 */
public interface Authorizer {

  /** Allows everything. */
  Authorizer ALLOW_ALL = (subject, request) -> true;

  boolean isAuthorized(Subject subject, HttpAccessRequest request);
}
