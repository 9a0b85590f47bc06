/*
 * Adds authentication to each request that a SolrJ HTTP client builds. The builder carries an auth
 * context into the client. createMethod lets the superclass build the request, then adds either a
 * basic Authorization header or a Kerberos cookie for the request URI, depending on the configured
 * auth type. Otherwise the request goes out as built.
 */
package com.ixsadex.apollo.solrj;

import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.auth.kerberos.KerberosCookieGenerator;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.models.auth.AuthType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * A SolrJ HTTP client that authenticates each request as the search cluster's {@link AuthContext}
 * says: HTTP basic credentials or a Kerberos cookie of the Solr node. Without an auth context it
 * is a plain HttpSolrClient.
 */
public class AuthenticatedHttpSolrClient extends HttpSolrClient {
  private final AuthContext authContext;

  protected AuthenticatedHttpSolrClient(Builder builder) {
    super(builder);
    this.authContext = builder.authContext;
  }

  @Override
  protected HttpRequestBase createMethod(SolrRequest request, String collection) throws IOException, SolrServerException {
    HttpRequestBase method = super.createMethod(request, collection);
    if (authContext == null) {
      return method;
    }
    AuthConfig config = authContext.getAuthConfig();
    // A request that names its own basic-auth user keeps those credentials; the configured ones
    // are used only when it names none.
    if (config.getAuthType() == AuthType.BASIC && request.getBasicAuthUser() == null) {
      // A null password becomes empty, so user "u" with no password encodes "u:" rather than
      // "u:null".
      String password = config.getPassword() == null ? "" : config.getPassword();
      String token = Base64.getEncoder().encodeToString((config.getUsername() + ":" + password).getBytes(StandardCharsets.UTF_8));
      method.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + token);
    } else if (config.getAuthType() == AuthType.KERBEROS && authContext.getKerberosCookieGenerator().isPresent()) {
      KerberosCookieGenerator generator = authContext.getKerberosCookieGenerator().get();
      try {
        // The cookie is asked for with the full request URI, query included, so the generator
        // decides per URI whether to reuse or create one.
        method.addHeader("Cookie", generator.createOrGetKerberosCookie(method.getURI().toString()));
      } catch (org.apache.hadoop.security.authentication.client.AuthenticationException e) {
        // The checked Kerberos exception is wrapped because createMethod may only throw
        // IOException or SolrServerException.
        throw new SolrServerException("Kerberos authentication to " + method.getURI() + " failed", e);
      }
    }
    return method;
  }

  public static class Builder extends HttpSolrClient.Builder {
    private AuthContext authContext;

    public Builder withAuthContext(AuthContext authContext) {
      this.authContext = authContext;
      return this;
    }

    /**
     * These overrides only narrow the return type, so withAuthContext can still be chained after
     * them.
     */
    @Override
    public Builder withBaseSolrUrl(String baseSolrUrl) {
      super.withBaseSolrUrl(baseSolrUrl);
      return this;
    }

    @Override
    public Builder withHttpClient(HttpClient httpClient) {
      super.withHttpClient(httpClient);
      return this;
    }

    @Override
    public Builder withResponseParser(ResponseParser responseParser) {
      super.withResponseParser(responseParser);
      return this;
    }

    @Override
    public HttpSolrClient build() {
      // Builds the authenticated subclass even though the declared return type is the plain
      // client.
      return new AuthenticatedHttpSolrClient(this);
    }
  }
}
