/*
 * Resolves the plugin directory once, when the class loads: from apollo.app.pluginDir, otherwise
 * pluginDir, otherwise the canonical path of fusion-connectors/build/plugins, with plugins as the
 * fallback.
 */
package com.ixsadex.fusion.grpc.connectors;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConnectorPluginPath {

  private static String resolvePluginDir() {
    try {
      return System.getProperty("apollo.app.pluginDir",
          System.getProperty("pluginDir",
              Paths.get("fusion-connectors/build/plugins").toFile().getCanonicalPath()));
    } catch (IOException e) {
      return "plugins";
    }
  }

  private static Path PLUGIN_DIR = Paths.get(resolvePluginDir());

  public static Path get() {
    return PLUGIN_DIR;
  }
}
