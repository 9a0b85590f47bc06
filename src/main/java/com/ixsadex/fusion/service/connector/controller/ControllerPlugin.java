/*
 * pf4j plugin module for the connector controller. It offers exactly one service factory, bound to
 * this plugin, and gathers the ProcessorExtension instances registered under this plugin's name.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ProcessorExtension;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class ControllerPlugin extends GrpcPluginModule {

  @Inject
  public ControllerPlugin(final PluginWrapper wrapper) {
    super(wrapper);
  }

  public Collection<? extends ServiceFactory> loadServiceFactories() {
    return Collections.singletonList(new ConnectorApiServiceFactory(this));
  }

  /**
   * Keyed by each extension's getName(). Collectors.toMap throws IllegalStateException if two
   * extensions share a name.
   */
  public Map<String, ProcessorExtension> getProcessors() {
    return getWrapper().getPluginManager()
        .getExtensions(ProcessorExtension.class, getName())
        .stream()
        .collect(Collectors.toMap(ProcessorExtension::getName, Function.identity()));
  }
}
