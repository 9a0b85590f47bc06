package com.ixsadex.fusion.plugin;

import com.ixsadex.fusion.plugin.handler.PluginModuleHandler;

import java.util.Map;

import javax.inject.Inject;

import org.pf4j.DefaultPluginManager;
import org.pf4j.Plugin;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginFactory;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pf4j plugin manager of the service: plugins come from the plugin path, are created by the
 * injected factory, and when one starts or stops, the handlers that can handle its kind put it to
 * work or take it down.
 */
public class FusionPluginManager extends DefaultPluginManager {

  private static final Logger logger = LoggerFactory.getLogger(FusionPluginManager.class);

  private final Map<String, PluginModuleHandler> handlers;

  @Inject
  public FusionPluginManager(PluginPath pluginPath,
                             PluginFactory pluginFactory,
                             PluginDescriptorFinder pluginDescriptorFinder,
                             Map<String, PluginModuleHandler> handlers) {
    super(pluginPath.get());
    this.pluginFactory = pluginFactory;
    this.pluginDescriptorFinder = pluginDescriptorFinder;
    this.handlers = handlers;
    addPluginStateListener(this::onPluginStateChange);
  }

  private void onPluginStateChange(PluginStateEvent event) {
    if (event.getPluginState() == event.getOldState()) {
      return;
    }
    Plugin plugin = event.getPlugin().getPlugin();
    for (Map.Entry<String, PluginModuleHandler> handler : handlers.entrySet()) {
      if (!handler.getValue().canHandle(plugin)) {
        continue;
      }
      try {
        if (event.getPluginState() == PluginState.STARTED) {
          handler.getValue().handleStart(plugin);
        } else if (event.getPluginState() == PluginState.STOPPED) {
          handler.getValue().handleStop(plugin);
        }
      } catch (RuntimeException e) {
        logger.error("Handler '{}' failed on plugin '{}' becoming {}", handler.getKey(),
            event.getPlugin().getPluginId(), event.getPluginState(), e);
      }
    }
  }
}
