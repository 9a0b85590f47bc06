package com.ixsadex.apollo.security;

/**
 * The caller is not allowed to do what it asked for.
 */
public class AccessDeniedException extends Exception {
  public AccessDeniedException(String message) {
    super(message);
  }
}
