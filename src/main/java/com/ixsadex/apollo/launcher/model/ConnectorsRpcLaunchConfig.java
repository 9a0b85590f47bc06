/*
 * Java launch settings for type "connectors-rpc" that add an optional plugin port range. Each
 * bound of the range is tagged with the system property key it belongs to.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectorsRpcLaunchConfig extends JavaLaunchConfig {

  @SystemPropertyType("com.ixsadex.fusion.plugin.portStart")
  @JsonProperty(value = "pluginPortRangeStart")
  Integer pluginPortRangeStart;

  @SystemPropertyType("com.ixsadex.fusion.plugin.portEnd")
  @JsonProperty(value = "pluginPortRangeEnd")
  Integer pluginPortRangeEnd;

  public ConnectorsRpcLaunchConfig() {
    super("connectors-rpc");
  }

  public Integer getPluginPortRangeStart() {
    return pluginPortRangeStart;
  }

  public void setPluginPortRangeStart(Integer pluginPortRangeStart) {
    this.pluginPortRangeStart = pluginPortRangeStart;
  }

  public Integer getPluginPortRangeEnd() {
    return pluginPortRangeEnd;
  }

  public void setPluginPortRangeEnd(Integer pluginPortRangeEnd) {
    this.pluginPortRangeEnd = pluginPortRangeEnd;
  }
}
