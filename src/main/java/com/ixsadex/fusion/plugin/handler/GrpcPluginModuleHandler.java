package com.ixsadex.fusion.plugin.handler;

import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ServiceCollator;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.pf4j.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers every service a GrpcPluginModule provides as a primary service in the collator.
 */
public class GrpcPluginModuleHandler implements PluginModuleHandler {
  private static final Logger logger = LoggerFactory.getLogger(GrpcPluginModuleHandler.class);

  private final ServiceCollator serviceCollator;
  private final CuratorFramework curatorFramework;
  private final ChannelFactory channelFactory;

  /**
   * @param channelFactory a factory for grpc channels
   * @param serviceCollator the collator the loaded services are added to
   * @param curatorFramework the curator framework handed to the services
   */
  @Inject
  public GrpcPluginModuleHandler(ChannelFactory channelFactory, ServiceCollator serviceCollator, CuratorFramework curatorFramework) {
    this.channelFactory = channelFactory;
    this.serviceCollator = serviceCollator;
    this.curatorFramework = curatorFramework;
  }

  @Override
  public boolean canHandle(Plugin plugin) {
    return plugin instanceof GrpcPluginModule;
  }

  @Override
  public void handleStart(Plugin plugin) {
    // The cast is unchecked. Callers must check canHandle first, or this throws
    // ClassCastException.
    GrpcPluginModule pluginModule = (GrpcPluginModule) plugin;
    // service implementations that implement "ServiceFactory" are registered as primary services
    for (ServiceFactory serviceFactory : pluginModule.loadServiceFactories()) {
      logger.info("Loading service '" + serviceFactory.getServiceName() +
          "' from module '" + pluginModule.getName() + "'");
      GrpcPluginModuleHelper.registerService(channelFactory, serviceFactory, serviceCollator, curatorFramework);
    }

    // service implementations that use a "ServiceDefinitionFactory" are registered as primary services as well
    for (ServiceDefinitionFactory serviceDefinitionFactory : pluginModule.loadServiceDefinitionFactories()) {
      logger.info("Loading service '" + serviceDefinitionFactory.getServiceName() +
          "' from module '" + pluginModule.getName() + "'");
      GrpcPluginModuleHelper.registerServiceDefinition(channelFactory, serviceDefinitionFactory, serviceCollator, curatorFramework);
    }
  }

  @Override
  public void handleStop(Plugin plugin) {
    logger.info("Stopping plugin: {}", plugin);
  }
}
