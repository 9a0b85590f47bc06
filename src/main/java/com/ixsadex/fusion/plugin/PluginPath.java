package com.ixsadex.fusion.plugin;

import java.nio.file.Path;

/**
 * The directory the plugin manager loads plugins from.
 */
public interface PluginPath {
  Path get();
}
