package com.ixsadex.apollo.component;

/**
 * Borrowed minimal form (owner: apollo.services); reads settings from the system properties.
 */
public class ConfigurationComponent {

  public String getString(String key, String def) {
    return System.getProperty(key, def);
  }

  public int getInt(String key, int def) {
    String value = System.getProperty(key);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  public boolean getBoolean(String key, boolean def) {
    String value = System.getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  public boolean managedModeEnabled() {
    return getBoolean("com.ixsadex.managedMode", false);
  }
}
