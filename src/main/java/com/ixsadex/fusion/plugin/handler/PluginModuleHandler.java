package com.ixsadex.fusion.plugin.handler;

import org.pf4j.Plugin;

/**
 * Puts one kind of plugin to work when the plugin manager starts it, and takes it down when the
 * plugin stops.
 */
public interface PluginModuleHandler {

  /**
   * True if this handler deals with plugins of the given plugin's kind.
   */
  boolean canHandle(Plugin plugin);

  void handleStart(Plugin plugin);

  void handleStop(Plugin plugin);
}
