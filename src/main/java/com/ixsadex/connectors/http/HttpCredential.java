package com.ixsadex.connectors.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

/**
 * Credentials a web crawl uses for one site. Type "smartForm" logs in by filling the login form
 * found at the URL (username, password and any extra named fields); "form" posts the params to the
 * URL; "basic", "digest" and "ntlm" answer HTTP authentication for host/port/realm.
 */
public class HttpCredential {

  public static final String SMART_FORM = "smartForm";

  private final String type;
  private final String url;
  private final String host;
  private final int port;
  private final String realm;
  private final String username;
  private final String password;
  private final Map<String, String> params;

  @JsonCreator
  public HttpCredential(@JsonProperty("type") String type, @JsonProperty("loginUrl") String url,
                        @JsonProperty("host") String host, @JsonProperty("port") Integer port,
                        @JsonProperty("realm") String realm, @JsonProperty("username") String username,
                        @JsonProperty("password") String password, @JsonProperty("params") Map<String, String> params) {
    this.type = type;
    this.url = url;
    this.host = host;
    this.port = port == null ? -1 : port;
    this.realm = realm;
    this.username = username;
    this.password = password;
    this.params = params == null ? Collections.emptyMap() : params;
  }

  public String getType() {
    return type;
  }

  @JsonProperty("loginUrl")
  public String getUrl() {
    return url;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getRealm() {
    return realm;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Map<String, String> getParams() {
    return params;
  }

  @Override
  public String toString() {
    // the password is left out on purpose
    return "HttpCredential{type=" + type + ", url=" + url + ", host=" + host + ", username=" + username + "}";
  }
}
