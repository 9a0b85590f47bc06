/*
 * Jetty launch settings under type "solr". They add the install directory, which
 * copySolrConfigIfNotExists uses as the source of the server/solr tree.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SolrLaunchConfig extends JettyLaunchConfig {

  @JsonProperty("installDir")
  String installDir;

  public SolrLaunchConfig() {
    super("solr");
  }

  public String getInstallDir() {
    return installDir;
  }

  /**
   * Lists the inherited Jetty fields except ssl, and leaves out installDir.
   */
  @Override public String toString() {
    return "SolrLaunchConfig{" +
        "stopKey='" + stopKey + '\'' +
        ", stopPort=" + stopPort +
        ", jettyHome='" + jettyHome + '\'' +
        ", jettyBase='" + jettyBase + '\'' +
        ", statusUrl='" + statusUrl + '\'' +
        ", stopTimeoutSecs='" + stopTimeoutSecs + '\'' +
        '}';
  }
}
