/*
 * Produces the gRPC service definition of the connector API. Each call builds an injector from the
 * shared modules and the service context, adds bindings for the security filter, suggester and
 * directory endpoints, and binds the GrpcConnectorApiService it gets from that injector.
 * getServiceName links the definition to the generated service name.
 */
package com.ixsadex.fusion.service.connectors.api.controller;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.fusion.proto.connectors.service.api.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.service.connectors.ConnectorServiceFactorySupport;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.DirectoryItemsEndpoint;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.SecurityFilterEndpoint;
import com.ixsadex.fusion.service.connectors.api.controller.endpoints.SuggesterEndpoint;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;

import io.grpc.ServerServiceDefinition;

import java.util.Set;

/**
 * The connector API service (configs, plugin infos, content, security filters, suggestions and
 * directory listings).
 */
public class ConnectorApiServiceFactory extends ConnectorServiceFactorySupport implements ServiceDefinitionFactory {

  public ConnectorApiServiceFactory(ConnectorServicesPlugin plugin,
                                    ConnectorServerStreamObserverRegistry pluginStreamRegistry,
                                    Set<Module> modules) {
    super(plugin, pluginStreamRegistry, modules);
  }

  @Override
  public ServerServiceDefinition createService(ServiceContext serviceContext) {
    // A new injector is built on every call, so each service context gets its own endpoint and
    // service instances.
    return createInjector(serviceContext, new AbstractModule() {
      @Override
      protected void configure() {
        // Eager singletons are created together with the injector, so a failing endpoint
        // constructor makes createService fail. Within one injector the service receives the
        // single instance of each endpoint.
        bind(SecurityFilterEndpoint.class).asEagerSingleton();
        bind(SuggesterEndpoint.class).asEagerSingleton();
        bind(DirectoryItemsEndpoint.class).asEagerSingleton();
      }
    }).getInstance(GrpcConnectorApiService.class).bindService();
  }

  @Override
  public String getServiceName() {
    return ConnectorApiServiceGrpc.SERVICE_NAME;
  }
}
