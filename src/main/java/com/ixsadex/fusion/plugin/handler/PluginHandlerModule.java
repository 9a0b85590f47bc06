/*
 * Guice module that binds both plugin handlers into one map, keyed by their fully qualified class
 * names.
 */
package com.ixsadex.fusion.plugin.handler;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class PluginHandlerModule extends AbstractModule {
  @Override
  protected void configure() {
    MapBinder<String, PluginModuleHandler> pluginTypeHandlerBinder = MapBinder.newMapBinder(binder(), String.class, PluginModuleHandler.class);
    // Singleton scope means ConnectorPluginModuleHandler is built once, and so only one
    // registry-polling schedule is created.
    pluginTypeHandlerBinder.addBinding(GrpcPluginModuleHandler.class.getName()).to(GrpcPluginModuleHandler.class).in(Singleton.class);
    pluginTypeHandlerBinder.addBinding(ConnectorPluginModuleHandler.class.getName()).to(ConnectorPluginModuleHandler.class).in(Singleton.class);
  }
}
