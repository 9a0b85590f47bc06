/*
 * Creates the gRPC content API service. createInjector combines the context with a module of
 * bindings that belong to this service only, and the injector returns the
 * DefaultContentApiService. The service is registered under the name from the generated gRPC
 * class.
 */
package com.ixsadex.fusion.service.connectors.content.factory;

import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiServiceGrpc;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.connectors.ConnectorServiceFactorySupport;
import com.ixsadex.fusion.service.connectors.ConnectorServicesPlugin;
import com.ixsadex.fusion.service.connectors.content.DefaultContentApiService;
import com.ixsadex.fusion.service.connectors.content.cache.ContentCache;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import io.grpc.BindableService;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * The content API service: the pipeline results of a sample of a config's documents.
 */
public class ContentApiServiceFactory extends ConnectorServiceFactorySupport implements ServiceFactory {

  public ContentApiServiceFactory(ConnectorServicesPlugin plugin,
                                  ConnectorServerStreamObserverRegistry pluginStreamRegistry,
                                  Set<Module> modules) {
    super(plugin, pluginStreamRegistry, modules);
  }

  @Override
  public BindableService createService(ServiceContext context) {
    return createInjector(context, new AbstractModule() {
      @Override
      protected void configure() {
        // Jobs created through this injector come from GrpcConnectorContentJobFactory rather than
        // from any general job factory.
        bind(ConnectorJobFactory.class).to(GrpcConnectorContentJobFactory.class);
        // One concurrent map is created for each created service and injected under the name
        // "jobs". Every class that injects it shares that same map.
        bind(new TypeLiteral<ConcurrentMap<String, ConnectorJob>>() {
        }).annotatedWith(Names.named("jobs")).toInstance(Maps.newConcurrentMap());
        // The binding uses the raw ContentCache type, so one instance typed for pipeline debug
        // responses serves every injection point.
        bind(ContentCache.class).toInstance(new ContentCache<IndexPipelineClientResource.IndexPipelineDebugResponse>());
        // One ThreadLocal instance is shared by everything this injector builds. That is how
        // GrpcConnectorContentJobFactory.build sees parser parameters set earlier on the same
        // thread.
        bind(new TypeLiteral<ThreadLocal<FusionParsersClient.ParserParams>>() {
        }).toInstance(new ThreadLocal<>());
      }
    }).getInstance(DefaultContentApiService.class);
  }

  @Override
  public String getServiceName() {
    return ContentApiServiceGrpc.SERVICE_NAME;
  }
}
