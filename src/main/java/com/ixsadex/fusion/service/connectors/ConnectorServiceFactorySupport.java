package com.ixsadex.fusion.service.connectors;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ServiceContext;

import java.util.List;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;

/**
 * What the factories of the connector services share: the plugin, its plugin stream registry and
 * the plugin's module set, and an injector per service built from that set, the service context
 * (its Curator client among them) and the service's own module.
 */
public abstract class ConnectorServiceFactorySupport {

  protected final ConnectorServicesPlugin plugin;
  protected final ConnectorServerStreamObserverRegistry pluginStreamRegistry;
  protected final Set<Module> modules;

  protected ConnectorServiceFactorySupport(ConnectorServicesPlugin plugin,
                                           ConnectorServerStreamObserverRegistry pluginStreamRegistry,
                                           Set<Module> modules) {
    this.plugin = plugin;
    this.pluginStreamRegistry = pluginStreamRegistry;
    this.modules = modules;
  }

  protected Injector createInjector(ServiceContext context, Module serviceModule) {
    List<Module> all = Lists.newArrayList(modules);
    all.add(new AbstractModule() {
      @Override
      protected void configure() {
        bind(ServiceContext.class).toInstance(context);
        bind(CuratorFramework.class).toInstance(context.getCuratorFramework());
        bind(ConnectorServicesPlugin.class).toInstance(plugin);
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
      }
    });
    all.add(serviceModule);
    return Guice.createInjector(all);
  }
}
