/*
 * Jackson-bound set of directory and file locations (var, tmp, app, data, lib, conf, crash, log, a
 * pid file and several home directories), with a getter and setter for each. The values are plain
 * strings, not validated, normalized or given defaults, so each stays null until JSON binding or a
 * setter fills it. Launch code joins these strings with Paths.get, so any location that code needs
 * must be set before use.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FusionDirectories {

  @JsonProperty(value = "varDir")
  String varDir;

  @JsonProperty(value = "baseVarDir")
  String baseVarDir;

  @JsonProperty(value = "tmpDir")
  String tmpDir;

  @JsonProperty(value = "appDir")
  String appDir;

  @JsonProperty(value = "dataDir")
  String dataDir;

  @JsonProperty(value = "pidFile")
  String pidFile;

  @JsonProperty(value = "logDir")
  String logDir;

  @JsonProperty(value = "hadoopHome")
  String hadoopHome;

  @JsonProperty(value = "sparkHome")
  String sparkHome;

  @JsonProperty(value = "fusionHome")
  String fusionHome;

  @JsonProperty(value = "javaHome")
  String javaHome;

  @JsonProperty(value = "libDir")
  String libDir;

  @JsonProperty(value = "confDir")
  String confDir;

  @JsonProperty(value = "crashDir")
  String crashDir;

  public String getVarDir() {
    return varDir;
  }

  public void setVarDir(String varDir) {
    this.varDir = varDir;
  }

  public String getTmpDir() {
    return tmpDir;
  }

  public void setTmpDir(String tmpDir) {
    this.tmpDir = tmpDir;
  }

  public String getPidFile() {
    return pidFile;
  }

  public void setPidFile(String pidFile) {
    this.pidFile = pidFile;
  }

  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public String getHadoopHome() {
    return hadoopHome;
  }

  public void setHadoopHome(String hadoopHome) {
    this.hadoopHome = hadoopHome;
  }

  public String getSparkHome() {
    return sparkHome;
  }

  public void setSparkHome(String sparkHome) {
    this.sparkHome = sparkHome;
  }

  public String getFusionHome() {
    return fusionHome;
  }

  public void setFusionHome(String fusionHome) {
    this.fusionHome = fusionHome;
  }

  public String getAppDir() {
    return appDir;
  }

  public void setAppDir(String appDir) {
    this.appDir = appDir;
  }

  public String getJavaHome() {
    return javaHome;
  }

  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  public String getBaseVarDir() {
    return baseVarDir;
  }

  public void setBaseVarDir(String baseVarDir) {
    this.baseVarDir = baseVarDir;
  }

  public void setDataDir(String dataDir) {
    this.dataDir = dataDir;
  }

  public void setLibDir(String libDir) {
    this.libDir = libDir;
  }

  public void setConfDir(String confDir) {
    this.confDir = confDir;
  }

  /**
   * When this is null, ZookeeperLauncher skips class path setup.
   */
  public String getLibDir() {
    return libDir;
  }

  /**
   * ZookeeperLauncher resolves zoo.cfg under this directory, so it must not be null there.
   */
  public String getConfDir() {
    return confDir;
  }

  /**
   * SolrLauncherUtils looks for solr.xml here and copies the Solr install tree into it; a null
   * value makes Paths.get throw NullPointerException.
   */
  public String getDataDir() {
    return dataDir;
  }

  public String getCrashDir() {
    return crashDir;
  }

  public void setCrashDir(String crashDir) {
    this.crashDir = crashDir;
  }

}
