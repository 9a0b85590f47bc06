package com.ixsadex.apollo.solrj;

import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.auth.kerberos.KerberosCookieGenerator;
import com.ixsadex.apollo.common.models.auth.AuthConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * An HttpSolrClient that authenticates each request to Solr as the search cluster's auth context
 * says: a Basic authorization header, or the node's Kerberos cookie. Without an auth context, or
 * for clusters without authentication, requests go out as they are.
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
    switch (authContext.getAuthType()) {
      case BASIC:
        String credentials = config.getUsername() + ":" + (config.getPassword() == null ? "" : config.getPassword());
        method.setHeader(HttpHeaders.AUTHORIZATION,
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        break;
      case KERBEROS:
        Optional<KerberosCookieGenerator> generator = authContext.getKerberosCookieGenerator();
        if (generator.isPresent()) {
          try {
            method.addHeader("Cookie", generator.get().createOrGetKerberosCookie(method.getURI().toString()));
          } catch (org.apache.hadoop.security.authentication.client.AuthenticationException e) {
            throw new SolrServerException("Kerberos authentication to " + method.getURI() + " failed", e);
          }
        }
        break;
      default:
        break;
    }
    return method;
  }

  public static class Builder extends HttpSolrClient.Builder {
    private AuthContext authContext;

    public Builder withAuthContext(AuthContext authContext) {
      this.authContext = authContext;
      return this;
    }

    @Override
    public Builder withResponseParser(ResponseParser responseParser) {
      super.withResponseParser(responseParser);
      return this;
    }

    @Override
    public HttpSolrClient build() {
      if (baseSolrUrl == null) {
        throw new IllegalArgumentException("Cannot create HttpSolrClient without a valid baseSolrUrl!");
      }
      return new AuthenticatedHttpSolrClient(this);
    }
  }
}
