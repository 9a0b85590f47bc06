/*
 * Picks a search cluster's authentication from its AuthConfig, treating a missing config as no
 * authentication, and turns that choice into a JAX-RS Feature for clients that call the cluster.
 * For Kerberos, each context builds one cookie generator, which every request filtered through its
 * feature shares.
 */
package com.ixsadex.apollo.common.auth;

import com.ixsadex.apollo.common.auth.kerberos.KerberosCookieGenerator;
import com.ixsadex.apollo.common.auth.kerberos.KrbAuthenticator;
import com.ixsadex.apollo.common.auth.kerberos.KrbCookieGenerator;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.models.auth.AuthType;

import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * How requests to one search cluster authenticate: nothing, HTTP basic credentials, or Kerberos
 * cookies negotiated per Solr node.
 */
public class AuthContext {
  private final AuthConfig authConfig;
  private final KerberosCookieGenerator cookieGenerator;

  private AuthContext(AuthConfig authConfig, KerberosCookieGenerator cookieGenerator) {
    this.authConfig = authConfig;
    this.cookieGenerator = cookieGenerator;
  }

  public static AuthContext createAuthContext(SearchCluster searchCluster) {
    AuthConfig config = searchCluster.getAuthConfig() == null ? AuthConfig.noAuth() : searchCluster.getAuthConfig();
    KerberosCookieGenerator generator = null;
    // The generator is built only for KERBEROS, so getKerberosCookieGenerator is empty for other
    // types and only the KERBEROS branch below reads it.
    if (config.getAuthType() == AuthType.KERBEROS) {
      generator = new KrbCookieGenerator(new KrbAuthenticator(), searchCluster);
    }
    return new AuthContext(config, generator);
  }

  public AuthConfig getAuthConfig() {
    return authConfig;
  }

  public AuthType getAuthType() {
    return authConfig.getAuthType();
  }

  /** The Kerberos cookie source; present only for KERBEROS clusters. */
  public Optional<KerberosCookieGenerator> getKerberosCookieGenerator() {
    return Optional.ofNullable(cookieGenerator);
  }

  /** A JAX-RS client feature that authenticates every request as this context says. */
  public Feature getAuthFeature() {
    switch (authConfig.getAuthType()) {
      case BASIC:
        return HttpAuthenticationFeature.basic(authConfig.getUsername(),
            authConfig.getPassword() == null ? "" : authConfig.getPassword());
      case KERBEROS:
        return new KerberosCookieFeature(cookieGenerator);
      default:
        // Any other type gets a feature that registers nothing but reports itself as enabled, so
        // requests go out unchanged.
        return context -> true;
    }
  }

  /** Adds the node's Kerberos cookie to each request. */
  private static class KerberosCookieFeature implements Feature {
    private final KerberosCookieGenerator generator;

    KerberosCookieFeature(KerberosCookieGenerator generator) {
      this.generator = generator;
    }

    @Override
    public boolean configure(FeatureContext context) {
      // The filter runs before each request; it takes the cookie cached for that request's URL, or
      // negotiates a new one, and adds it as a Cookie header.
      context.register((ClientRequestFilter) (ClientRequestContext request) -> {
        try {
          request.getHeaders().add(HttpHeaders.COOKIE, generator.createOrGetKerberosCookie(request.getUri().toString()));
        } catch (org.apache.hadoop.security.authentication.client.AuthenticationException e) {
          // A ClientRequestFilter may only throw IOException, so an authentication failure is
          // wrapped, with the URL in the message and the original as cause.
          throw new IOException("Kerberos authentication to " + request.getUri() + " failed", e);
        }
      });
      return true;
    }
  }

  @Override
  public String toString() {
    return "AuthContext{" + authConfig + "}";
  }
}
