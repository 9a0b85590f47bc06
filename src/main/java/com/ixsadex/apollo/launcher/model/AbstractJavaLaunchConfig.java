/*
 * Jackson-bound settings shared by JVM services: log config, out-of-memory handling, GC choice and
 * logging, JVM options, arguments, system properties, environment variables and pathing-jar use.
 * Each field maps from the JSON key in its annotation. The fields are package-private, so
 * subclasses in this package read them directly. A field the JSON leaves out keeps the default
 * given where it is declared.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * This class represents the base configuration that all JVM based services support.
 */
public class AbstractJavaLaunchConfig extends LaunchConfig {

  @JsonProperty("logConfig")
  String logConfig;

  @JsonProperty("killOnOOM")
  boolean killOnOOM = true;

  @JsonProperty("heapDumpOnOOM")
  boolean heapDumpOnOOM = true;

  @JsonProperty("gc")
  String gc = "cms";

  @JsonProperty("gcLog")
  boolean gcLog = true;

  @JsonProperty("jvmOptions")
  String jvmOptions;

  @JsonProperty("extraJvmOptions")
  String extraJvmOptions;

  /**
   * The JSON key "args" binds to the arguments field; in the same way "usePathingJar" binds to
   * pathingJar and "envVars" binds to environmentVariables.
   */
  @JsonProperty("args")
  String arguments;

  @JsonProperty("systemProps")
  String systemProperties;

  @JsonProperty("extraSystemProps")
  String extraSystemProps;

  @JsonProperty("usePathingJar")
  boolean pathingJar = true;

  @JsonProperty("envVars")
  String environmentVariables;

  /**
   * Map-valued settings under short keys, kept beside the string forms above; each stays null when
   * absent from the JSON.
   */
  @JsonProperty("env")
  Map<String, String> env;

  @JsonProperty("sys")
  Map<String, String> sys;

  @JsonProperty("opt")
  Map<String, String> opt;

  /**
   * The type string goes to LaunchConfig, and each subclass passes its own.
   */
  public AbstractJavaLaunchConfig(String type) {
    super(type);
  }

  @JsonProperty("logConfig")
  public String getLogConfig() {
    return logConfig;
  }

  @JsonProperty("killOnOOM")
  public boolean shouldKillOnOOM() {
    return killOnOOM;
  }

  @JsonProperty("heapDumpOnOOM")
  public boolean shouldCaptureHeapDumpOnOOM() {
    return heapDumpOnOOM;
  }

  public String getGc() {
    return gc;
  }

  public boolean shouldLogGc() {
    return gcLog;
  }

  public void setLogConfig(String logConfig) {
    this.logConfig = logConfig;
  }

  public void setKillOnOOM(Boolean killOnOOM) {
    // A null argument sets false, not the declared default of true; setHeapDumpOnOOM follows the
    // same rule.
    this.killOnOOM = killOnOOM == null ? false : killOnOOM;
  }

  public void setHeapDumpOnOOM(Boolean heapDumpOnOOM) {
    this.heapDumpOnOOM = heapDumpOnOOM == null ? false : heapDumpOnOOM;
  }

  public String getJvmOptions() {
    return jvmOptions;
  }

  public String getExtraJvmOptions() {
    return extraJvmOptions;
  }

  public String getArguments() {
    return arguments;
  }

  public String getSystemProperties() {
    return systemProperties;
  }

  public String getExtraSystemProps() {
    return extraSystemProps;
  }

  public boolean isPathingJar() {
    return pathingJar;
  }

  public String getEnvironmentVariables() {
    return environmentVariables;
  }

  public Map<String, String> getEnv() {
    return env;
  }

  public Map<String, String> getSys() {
    return sys;
  }

  public Map<String, String> getOpt() {
    return opt;
  }
}
