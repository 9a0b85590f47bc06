package com.ixsadex.fusion.service;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.client.DefaultResourceFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollo.rest.providers.PipelineDocumentMessageBodyProvider;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Builds the FusionClient of a process outside the API (connectors-rpc, plugin hosts): it finds
 * the platform's REST services through the Curator service cache under "/services" and spreads
 * requests round robin over their instances.
 */
public class CuratorBasedFusionClientProvider implements Provider<FusionClient> {

  private final FusionClient fusionClient;

  @Inject
  public CuratorBasedFusionClientProvider(ServiceCache serviceCache) {
    try {
      serviceCache.init();
    } catch (Exception e) {
      throw new IllegalStateException("Could not start service discovery for the Fusion client", e);
    }
    LoadBalancedServiceFinder serviceFinder = new LoadBalancedServiceFinder(serviceCache, new RoundRobinStrategy<>());
    this.fusionClient = new DefaultFusionClient(new DefaultResourceFactory(serviceFinder),
        // Jersey's builder by name: ClientBuilder.newBuilder() finds CXF's client first on this class path
        // entities are read with the platform's mapper, which knows its named types (parser and pipeline stages)
        new JerseyClientBuilder().register(JacksonFeature.class).register(new ObjectMapperJaxRsProvider())
            // the connectors send pipeline documents to the index pipelines in their own media type
            .register(new PipelineDocumentMessageBodyProvider(ObjectMapperFactory.create(), new MetricRegistry()))
            .build());
  }

  @Override
  public FusionClient get() {
    return fusionClient;
  }
}
