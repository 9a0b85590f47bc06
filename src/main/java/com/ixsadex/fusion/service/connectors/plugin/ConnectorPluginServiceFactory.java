/*
 * Builds the plugin stream service for the host. createService makes an injector from the service
 * context and the shared modules through the support base class, adds the ConnectEndpoint binding,
 * and returns the bound definition of the GrpcConnectorPluginService obtained from that injector.
 */
package com.ixsadex.fusion.service.connectors.plugin;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.fusion.proto.connectors.service.plugin.ConnectorPluginServiceGrpc;
import com.ixsadex.fusion.service.connectors.ConnectorServiceFactorySupport;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;

import io.grpc.ServerServiceDefinition;

import java.util.Set;

/**
 * The stream service that connector plugins connect to; each stream joins the plugin's registry.
 */
public class ConnectorPluginServiceFactory extends ConnectorServiceFactorySupport implements ServiceDefinitionFactory {

  public ConnectorPluginServiceFactory(ConnectorServicesPlugin plugin,
                                       ConnectorServerStreamObserverRegistry pluginStreamRegistry,
                                       Set<Module> modules) {
    super(plugin, pluginStreamRegistry, modules);
  }

  @Override
  public ServerServiceDefinition createService(ServiceContext serviceContext) {
    return createInjector(serviceContext, new AbstractModule() {
      @Override
      protected void configure() {
        // Eager and singleton, so every injection of ConnectEndpoint in this injector gets one
        // instance, which lets its synchronized register serialize registrations across all of
        // them.
        bind(ConnectEndpoint.class).asEagerSingleton();
      }
    }).getInstance(GrpcConnectorPluginService.class).bindService();
  }

  @Override
  public String getServiceName() {
    return ConnectorPluginServiceGrpc.SERVICE_NAME;
  }
}
