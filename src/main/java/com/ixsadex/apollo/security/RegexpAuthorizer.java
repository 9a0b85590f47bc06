package com.ixsadex.apollo.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allows a request when one of the subject's permissions matches it; permission globs are
 * compiled to regular expressions once and cached.
 */
public class RegexpAuthorizer implements Authorizer {
  private static final int MAX_CACHED = 10000;

  private final Map<GlobPermission, CompiledGlobPermission> compiled = new ConcurrentHashMap<>();

  @Override
  public boolean isAuthorized(Subject subject, HttpAccessRequest request) {
    if (subject == null) {
      return false;
    }
    for (GlobPermission permission : subject.getPermissions()) {
      if (compile(permission).matches(request)) {
        return true;
      }
    }
    return false;
  }

  private CompiledGlobPermission compile(GlobPermission permission) {
    if (permission instanceof CompiledGlobPermission) {
      return (CompiledGlobPermission) permission;
    }
    if (compiled.size() > MAX_CACHED) {
      compiled.clear();
    }
    return compiled.computeIfAbsent(permission, CompiledGlobPermission::compile);
  }
}
