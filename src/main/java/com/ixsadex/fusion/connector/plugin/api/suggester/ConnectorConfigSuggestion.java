package com.ixsadex.fusion.connector.plugin.api.suggester;

import java.util.Map;

/**
 * A suggested connector configuration: the connector type and title, and the config itself when
 * the connector's plugin could build one. Valid and installed tell whether the plugin accepted
 * the input and whether it is installed at all.
 */
public class ConnectorConfigSuggestion {

  private final Map<String, Object> config;
  private final String type;
  private final String title;
  private boolean valid;
  private boolean installed;

  public ConnectorConfigSuggestion(String type, String title) {
    this(null, type, title);
  }

  public ConnectorConfigSuggestion(Map<String, Object> config, String type, String title) {
    this.config = config;
    this.type = type;
    this.title = title;
  }

  public Map<String, Object> getConfig() {
    return config;
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public boolean isInstalled() {
    return installed;
  }

  public void setInstalled(boolean installed) {
    this.installed = installed;
  }
}
