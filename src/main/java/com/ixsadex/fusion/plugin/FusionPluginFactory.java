/*
 * Loads the class named by the plugin descriptor, checks that it is a concrete Plugin subclass,
 * and lets Guice build it. Each of the three failure kinds is turned into its own plugin-manager
 * exception.
 */
package com.ixsadex.fusion.plugin;

import com.google.inject.Injector;
import com.google.inject.ProvisionException;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;

import javax.inject.Inject;

import org.pf4j.Plugin;
import org.pf4j.PluginFactory;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates plugin instances with Guice, so plugins can inject what the host binds; the plugin's
 * own {@link PluginWrapper} is bound for its constructor.
 */
public class FusionPluginFactory implements PluginFactory {

  private static final Logger logger = LoggerFactory.getLogger(FusionPluginFactory.class);

  private final Injector injector;

  @Inject
  public FusionPluginFactory(Injector injector) {
    this.injector = injector;
  }

  @Override
  public Plugin create(PluginWrapper pluginWrapper) {
    String pluginClassName = pluginWrapper.getDescriptor().getPluginClass();
    logger.debug("Create instance for plugin '{}'", pluginClassName);
    final Class<?> pluginClass;
    try {
      // The plugin's own class loader is used so that classes packaged with the plugin resolve.
      pluginClass = pluginWrapper.getPluginClassLoader().loadClass(pluginClassName);
    } catch (ClassNotFoundException e) {
      throw PluginManagerExceptions.classNotFound(String.format("Plugin class '%s' not found", pluginClassName), e);
    }
    // Rejects classes that Guice could not use as a plugin, before any injection is attempted.
    if (!Plugin.class.isAssignableFrom(pluginClass) || pluginClass.isInterface()) {
      throw PluginManagerExceptions.invalidClass(String.format("'%s' is not a plugin class", pluginClassName));
    }
    try {
      // A child injector per plugin keeps the PluginWrapper binding out of the host injector.
      // Every plugin therefore gets its own wrapper, while host bindings are still inherited.
      return (Plugin) injector
          .createChildInjector(binder -> binder.bind(PluginWrapper.class).toInstance(pluginWrapper))
          .getInstance(pluginClass);
    } catch (ProvisionException e) {
      // Guice failures raised while building the plugin, such as an exception thrown by its
      // constructor, are rethrown with the plugin class named.
      throw PluginManagerExceptions.provisionException(String.format("Could not create plugin '%s'", pluginClassName), e);
    }
  }
}
