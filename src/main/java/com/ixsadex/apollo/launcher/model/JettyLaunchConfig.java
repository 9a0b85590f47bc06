/*
 * Launch settings for a Jetty-hosted service: stop key and port, Jetty home and base, a status
 * URL, an SSL flag and a stop timeout, added to the shared JVM settings. Subclasses read these
 * package-private fields in their own toString. equals and hashCode cover the same seven fields
 * plus the superclass comparison, so objects that are equal also hash alike.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JettyLaunchConfig extends AbstractJavaLaunchConfig {

  @JsonProperty("stopKey")
  String stopKey;

  @JsonProperty("stopPort")
  Integer stopPort;

  @JsonProperty("jettyHome")
  String jettyHome;

  @JsonProperty("jettyBase")
  String jettyBase;

  @JsonProperty("statusUrl")
  String statusUrl;

  @JsonProperty("ssl")
  boolean ssl = false;

  @JsonProperty("stopTimeoutSecs")
  Integer stopTimeoutSecs;

  public JettyLaunchConfig() {
    super("jetty");
  }

  /**
   * Lets subclasses such as SolrLaunchConfig set their own type instead of "jetty".
   */
  protected JettyLaunchConfig(String type) {
    super(type);
  }

  public String getJettyHome() {
    return jettyHome;
  }

  public String getJettyBase() {
    return jettyBase;
  }

  /**
   * Unboxes the Integer field, so it throws NullPointerException when stopPort was never set.
   */
  public int getStopPort() {
    return stopPort;
  }

  public String getStopKey() {
    return stopKey;
  }

  public String getStatusUrl() {
    return statusUrl;
  }

  public boolean hasSsl() {
    return ssl;
  }

  /**
   * Follows the same unboxing rule as getStopPort, so an unset timeout throws
   * NullPointerException.
   */
  public int getStopTimeoutSecs() {
    return stopTimeoutSecs;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than a class check, so a subclass instance can equal a plain
    // JettyLaunchConfig when super.equals also returns true.
    if (!(o instanceof JettyLaunchConfig)) return false;
    if (!super.equals(o)) return false;

    JettyLaunchConfig that = (JettyLaunchConfig) o;

    if (ssl != that.ssl) return false;
    if (stopKey != null ? !stopKey.equals(that.stopKey) : that.stopKey != null) return false;
    if (stopPort != null ? !stopPort.equals(that.stopPort) : that.stopPort != null) return false;
    if (jettyHome != null ? !jettyHome.equals(that.jettyHome) : that.jettyHome != null) return false;
    if (jettyBase != null ? !jettyBase.equals(that.jettyBase) : that.jettyBase != null) return false;
    if (statusUrl != null ? !statusUrl.equals(that.statusUrl) : that.statusUrl != null) return false;
    return stopTimeoutSecs != null ? stopTimeoutSecs.equals(that.stopTimeoutSecs) : that.stopTimeoutSecs == null;

  }

  @Override public int hashCode() {
    int result = super.hashCode();
    // Each null field adds 0 and ssl adds 1 or 0, and every step multiplies the running result by
    // 31 first.
    result = 31 * result + (stopKey != null ? stopKey.hashCode() : 0);
    result = 31 * result + (stopPort != null ? stopPort.hashCode() : 0);
    result = 31 * result + (jettyHome != null ? jettyHome.hashCode() : 0);
    result = 31 * result + (jettyBase != null ? jettyBase.hashCode() : 0);
    result = 31 * result + (statusUrl != null ? statusUrl.hashCode() : 0);
    result = 31 * result + (ssl ? 1 : 0);
    result = 31 * result + (stopTimeoutSecs != null ? stopTimeoutSecs.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    return "JettyLaunchConfig{" +
        "stopKey='" + stopKey + '\'' +
        ", stopPort=" + stopPort +
        ", jettyHome='" + jettyHome + '\'' +
        ", jettyBase='" + jettyBase + '\'' +
        ", statusUrl='" + statusUrl + '\'' +
        ", ssl=" + ssl +
        ", stopTimeoutSecs=" + stopTimeoutSecs +
        '}';
  }
}
