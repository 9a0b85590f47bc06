package com.ixsadex.apollo.component;

import java.io.File;

/**
 * The application's configuration. Minimal form: only the members the spark part's new classes
 * use (the full component reads the ZooKeeper-backed configuration).
 */
public class ConfigurationComponent {

  public String getString(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  public String getAppHostname() {
    String hostname = getString("com.ixsadex.apollo.app.hostname", null);
    if (hostname != null && !hostname.isEmpty()) {
      return hostname;
    }
    try {
      return java.net.InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      return "localhost";
    }
  }

  public String getAppHome() {
    String home = System.getProperty("apollo.home");
    if (home == null || home.isEmpty()) {
      home = System.getProperty("user.dir");
    }
    return home;
  }

  public File getAppHomeDirectory() {
    return new File(getAppHome());
  }
}
