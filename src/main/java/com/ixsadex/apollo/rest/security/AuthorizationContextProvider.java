/*
 * Builds the authorization context for each request from its headers. provide() passes the
 * injected headers and key ring to buildAuthorizationContext, which first tries a signed token in
 * fusion-auth-token and falls back to plain fusion-user-* headers only when that yields nothing. A
 * token that fails verification or parsing is treated as absent, so the header route is then
 * tried. When neither route gives a subject, the shared default context is returned. Otherwise the
 * subject, the token if there was one, and a single static RegexpAuthorizer form a new context.
 */
package com.ixsadex.apollo.rest.security;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionDeserializer;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.security.SubjectRealm;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expose an {@code AuthorizationContext} based on the incoming {@code HttpHeaders}.
 */
public class AuthorizationContextProvider implements Factory<AuthorizationContext> {
  private static final Logger logger = LoggerFactory.getLogger(AuthorizationContextProvider.class);

  /**
   * One authorizer instance is shared by every context this class builds, across all requests.
   */
  private static final RegexpAuthorizer securityManager = new RegexpAuthorizer();

  private final HttpHeaders httpHeaders;
  private final KeyRingProvider keyRingProvider;

  @Inject
  public AuthorizationContextProvider(HttpHeaders httpHeaders, KeyRingProvider keyRingProvider) {
    this.httpHeaders = httpHeaders;
    this.keyRingProvider = keyRingProvider;
  }

  @Override
  public AuthorizationContext provide() {
    // Headers are read at each call, so the context always reflects the current request's headers.
    return buildAuthorizationContext(keyRingProvider, httpHeaders.getRequestHeaders());
  }

  /**
   * Contexts hold nothing that needs releasing, so disposal is a no-op.
   */
  @Override
  public void dispose(AuthorizationContext instance) {
    // do nothing
  }

  /**
   * Pairs the subject from a verified token with the trimmed token string, so the built context
   * can keep the raw token.
   */
  static class JwtResult {
    Subject subject;
    String token;
    public JwtResult(Subject subject, String token) {
      this.subject = subject;
      this.token = token;
    }
  }

  /**
   * Static so any header map and key ring can be used outside injection. A valid token wins even
   * when fusion-user headers are also present, and token stays null on the header route.
   */
  public static AuthorizationContext buildAuthorizationContext(KeyRingProvider keyRingProvider, MultivaluedMap<String, String> headers) {
    // look for a JWT first
    JwtResult jwtResult = buildSubjectFromJwt(keyRingProvider, headers);
    String token = null;
    Subject subject;
    if (jwtResult != null) {
      subject = jwtResult.subject;
      token = jwtResult.token;
    } else {
      subject = buildSubjectFromHttpHeaders(headers);
    }

    // Reached only when there is no usable token and none of the three trigger headers is present.
    if (subject == null) {
      // no auth turned on
      return AuthorizationContext.DEFAULT;
    }

    return new AuthorizationContext(securityManager, subject, token);
  }

  /**
   * Any one of fusion-user-permissions, fusion-auth-version or fusion-user-id enables header-based
   * auth. Headers that are missing then fall back to defaults or nulls instead of failing.
   */
  private static Subject buildSubjectFromHttpHeaders(MultivaluedMap<String, String> headers) {
    // see if authz turned on

    if (!headers.containsKey("fusion-user-permissions") &&
        !headers.containsKey("fusion-auth-version") &&
        !headers.containsKey("fusion-user-id")) {
      return null;
    }

    String authzVersion = headers.getFirst("fusion-auth-version");
    // Only an absent version or exactly "0" is accepted. For example, "1" throws, so building the
    // context fails for that request.
    if (authzVersion != null && !authzVersion.equals("0")) {
      throw new RuntimeException(new StringBuilder()
          .append("Unknown auth version ").append(authzVersion).append(", expected ")
          .append("0").toString());
    }

    String authzHeader = headers.getFirst("fusion-user-permissions");
    List<GlobPermission> permissionList;
    // A missing permissions header gives an empty list, while a malformed one throws.
    if (authzHeader == null) {
      permissionList = Collections.emptyList();
    }  else {
      try {
        permissionList = GlobPermissionDeserializer.readFromString(authzHeader);
      } catch (IOException e) {
        throw new RuntimeException(
            "Could not parse fusion-user-permissions header value", e);
      }
    }

    String subjectId;
    // "anonymous" is used only when the header key is absent altogether.
    if (headers.containsKey("fusion-user-id")) {
      subjectId = headers.getFirst("fusion-user-id");
    } else {
      subjectId = "anonymous";
    }

    // Every value of the roles header is kept as a separate role, unlike the other headers, where
    // only the first value is read.
    List<String> roles = headers.containsKey("fusion-user-role-names")
      ? headers.get("fusion-user-role-names")
      : Collections.emptyList();

    // Either value is null when its header is missing.
    String realmName = headers.getFirst("fusion-user-realm-name");
    String realmType = headers.getFirst("fusion-user-realm-type");

    String principal = headers.containsKey("fusion-user-name")
      ? headers.getFirst("fusion-user-name")
      : "anonymous";

    // Subjects from headers always get an empty, mutable realm data map.
    return new Subject(subjectId, permissionList, roles, new SubjectRealm(realmType, realmName, principal, new HashMap<String, Object>()));
  }

  /**
   * Returns null when the header is missing or the token cannot be verified and read. The signing
   * key is fetched from the key ring on every call.
   */
  private static JwtResult buildSubjectFromJwt(KeyRingProvider keyRingProvider, MultivaluedMap<String, String> headers) {
    final String authorizationHeader = headers.getFirst("fusion-auth-token");
    if (authorizationHeader == null)
      return null;

    // Surrounding whitespace is removed before verification, and this trimmed form is what the
    // context stores.
    String token = authorizationHeader.trim();

    try {
      // parseClaimsJws accepts only a token signed with this key. Any failure throws and ends in
      // the catch below, which gives null.
      Jwt jwt = Jwts.parser()
          .setSigningKey(keyRingProvider.get().getEncodedSigningKey())
          .parseClaimsJws(token);

      Jwts.builder().setClaims(Jwts.claims());

      Claims claims = (Claims) jwt.getBody();
      // roles is null when the token has no roles claim.
      List<String> roles = claims.get("roles", List.class);

      List<GlobPermission> permissions = new ArrayList<>();
      // Each permission string is parsed on its own, and a malformed one is logged and skipped
      // rather than rejecting the token. For example, three entries with one bad one give two
      // permissions.
      if (claims.containsKey("permissions")) {
        List<String> permStrings = claims.get("permissions", List.class);
        permStrings.forEach(p -> {
          try {
            permissions.add(GlobPermissionDeserializer.readFromStringLine(p));
          } catch (IOException e) {
            logger.warn("Problem parsing permissions: {}", e.getMessage());
          }
        });
      }

      // Without a realm claim, type, name and principal become null and the realm data is an empty
      // map.
      Map<String, Object> realmInfo = claims.containsKey("realm") ? claims.get("realm",Map.class) : Maps.<String,Object>newHashMap();

      SubjectRealm realm = new SubjectRealm((String)realmInfo.get("type"),
          (String)realmInfo.get("name"),
          (String)realmInfo.get("principal"),
          realmInfo.containsKey("data") ? (Map<String,Object>)realmInfo.get("data") : Maps.<String,Object>newHashMap());

      // The subject id comes from the standard sub claim.
      return new JwtResult(new Subject(claims.getSubject(), permissions, roles, realm), token);
    } catch (Exception exc) {
      // an unparsable token is treated as absent
    }
    return null;
  }
}
