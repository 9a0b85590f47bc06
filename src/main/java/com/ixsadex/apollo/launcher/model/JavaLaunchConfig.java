/*
 * Settings for a generic JVM launch, type "java" by default, that name a main class and a jar.
 * Both stay null unless set, and nothing here requires either.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JavaLaunchConfig extends AbstractJavaLaunchConfig  {

  @JsonProperty("mainClass")
  String mainClass;

  @JsonProperty("jar")
  String jar;

  public JavaLaunchConfig() {
    super("java");
  }

  /**
   * Lets subclasses such as ConnectorsRpcLaunchConfig supply their own type.
   */
  public JavaLaunchConfig(String type) {
    super(type);
  }

  public String getMainClass() {
    return mainClass;
  }

  public String getJar() {
    return jar;
  }

  public void setMainClass(String mainClass) {
    this.mainClass = mainClass;
  }

  public void setJar(String jar) {
    this.jar = jar;
  }

}
