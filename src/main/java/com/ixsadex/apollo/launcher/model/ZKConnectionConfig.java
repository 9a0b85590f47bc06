/*
 * Holds connection settings bound from the JSON keys connect, namespace, connectionTimeout and
 * sessionTimeout, with plain getters and setters and value-style equals, hashCode and toString.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ZKConnectionConfig {

  @JsonProperty("connect")
  String zkConnect;

  @JsonProperty("namespace")
  String namespace;

  @JsonProperty("connectionTimeout")
  int connectionTimeout = 60000;

  @JsonProperty("sessionTimeout")
  int sessionTimeout = 30000;

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getZkConnect() {
    return zkConnect;
  }

  public void setZkConnect(String zkConnect) {
    this.zkConnect = zkConnect;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getSessionTimeout() {
    return sessionTimeout;
  }

  public void setSessionTimeout(int sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  /**
   * Namespace is not compared, so two configs that differ only in namespace are equal; hashCode
   * leaves it out too, which keeps the two methods consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ZKConnectionConfig))
      return false;

    ZKConnectionConfig that = (ZKConnectionConfig) o;

    if (connectionTimeout != that.connectionTimeout)
      return false;
    if (sessionTimeout != that.sessionTimeout)
      return false;
    return zkConnect != null ? zkConnect.equals(that.zkConnect) : that.zkConnect == null;

  }

  @Override
  public int hashCode() {
    // A null connect string counts as 0, and each later field is folded in as 31 * previous +
    // field.
    int result = zkConnect != null ? zkConnect.hashCode() : 0;
    result = 31 * result + connectionTimeout;
    result = 31 * result + sessionTimeout;
    return result;
  }

  @Override
  public String toString() {
    return "ZKConnectionConfig{" +
            "zkConnect='" + zkConnect + '\'' +
            ", connectionTimeout=" + connectionTimeout +
            ", sessionTimeout=" + sessionTimeout +
            '}';
  }
}
