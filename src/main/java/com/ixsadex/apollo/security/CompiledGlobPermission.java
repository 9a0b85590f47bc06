/*
 * A GlobPermission whose path and params are compiled once into a regex at construction. matches
 * grants only when the request's method is in the permission's set and the regex matches the whole
 * request path, minus trailing slashes. Each decision is logged at trace level.
 */
package com.ixsadex.apollo.security;

import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompiledGlobPermission extends GlobPermission {

  private static final Logger LOG = LoggerFactory.getLogger(CompiledGlobPermission.class);
  private static final GlobPattern patternCompiler = new GlobPattern();

  private final Pattern pattern;

  private CompiledGlobPermission(Set<HttpMethod> methods, String path, PermissionParams params) {
    super(methods, path, params);

    this.pattern = Pattern.compile(patternCompiler.buildPatternString(path, params));
  }

  /**
   * Copies methods, path and params from any GlobPermission and compiles them.
   */
  public static CompiledGlobPermission compile(GlobPermission permission) {
    return new CompiledGlobPermission(permission.getMethods(), permission.getPath(), permission.getParams());
  }

  /**
   * Trailing slashes are stripped first, so "/a/b//" is tested as "/a/b" and "/" as "".
   */
  public boolean matches(HttpAccessRequest accessRequest) {
    // remove any trailing slashes to make request same as path
    String stippedPath = accessRequest.getPath().replaceAll("/+$", "");

    if (getMethods().contains(accessRequest.getMethod())) {
      // matches() requires the entire path to fit, not just a substring.
      if (pattern.matcher(stippedPath).matches()) {
        LOG.trace("{} granted access for request {}", this, accessRequest);
        return true;
      } else {
        LOG.trace("{} denied access for request {}, request path not allowed", this, accessRequest);
        return false;
      }
    } else {
      LOG.trace("{} denied access for request {}, request method not allowed", this, accessRequest);
      return false;
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("CompiledGlobPermission{");
    sb.append("methods=").append(methods);
    sb.append(", path='").append(path).append('\'');
    sb.append(", params=").append(params);
    sb.append(", pattern='").append(pattern.pattern()).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
