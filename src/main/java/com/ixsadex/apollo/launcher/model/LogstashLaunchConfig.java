/*
 * Shell launch settings for type "logstash": distribution, work and templates directories, JVM
 * options, maps for logs and custom values, a Solr HTTP address, a status URL and a pings flag.
 * Because it extends ShellLaunchConfig, the command, arguments and environment come from there.
 * Its jvmOptions is a field of its own, not the one in the Java launch settings.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class LogstashLaunchConfig extends ShellLaunchConfig {

  @JsonProperty("distDir")
  String distDir;

  @JsonProperty("workDir")
  String workDir;

  @JsonProperty("jvmOptions")
  String jvmOptions;

  /**
   * Both maps stay null when the JSON omits them.
   */
  @JsonProperty("logs")
  Map<String,String> logs;

  @JsonProperty("templatesDir")
  String templatesDir;

  @JsonProperty("solrHttp")
  String solrHttp;

  @JsonProperty("custom")
  Map<String,String> custom;

  /**
   * Defaults to true when the JSON omits it.
   */
  @JsonProperty("noPings")
  boolean noPings = true;

  @JsonProperty("statusUrl")
  String statusUrl;

  public LogstashLaunchConfig() {
    super("logstash");
  }

  public String getDistDir() {
    return distDir;
  }

  public String getWorkDir() {
    return workDir;
  }

  public String getJvmOptions() {
    return jvmOptions;
  }

  public Map<String, String> getLogs() {
    return logs;
  }

  public String getTemplatesDir() {
    return templatesDir;
  }

  public String getSolrHttp() {
    return solrHttp;
  }

  public Map<String,String> getCustom() {
    return custom;
  }

  public boolean noPings() {
    return noPings;
  }

  public String getStatusUrl() {
    return statusUrl;
  }

}
