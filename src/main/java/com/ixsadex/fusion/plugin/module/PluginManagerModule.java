/*
 * Guice module that wires the plugin manager: it exposes the given directory as PluginPath and
 * binds the pf4j factory, manager and descriptor finder types to the Fusion implementations. The
 * manager and finder are eager singletons, so they are built when the injector is created.
 */
package com.ixsadex.fusion.plugin.module;

import com.google.inject.AbstractModule;
import com.ixsadex.fusion.plugin.FusionPluginFactory;
import com.ixsadex.fusion.plugin.FusionPluginManager;
import com.ixsadex.fusion.plugin.PluginPath;

import java.nio.file.Path;

import org.pf4j.FusionPluginDescriptorFinder;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginFactory;
import org.pf4j.PluginManager;

public class PluginManagerModule extends AbstractModule {

  private final Path pluginPath;

  public PluginManagerModule(Path pluginPath) {
    this.pluginPath = pluginPath;
  }

  @Override
  protected void configure() {
    // Anonymous PluginPath that always returns the path given to the constructor.
    bind(PluginPath.class).toInstance(new PluginPath() {
      @Override
      public Path get() {
        return pluginPath;
      }
    });

    // No scope is set, so Guice builds a new factory for each injection point.
    bind(PluginFactory.class).to(FusionPluginFactory.class);
    bind(PluginManager.class).to(FusionPluginManager.class).asEagerSingleton();
    bind(PluginDescriptorFinder.class).to(FusionPluginDescriptorFinder.class).asEagerSingleton();
  }
}
