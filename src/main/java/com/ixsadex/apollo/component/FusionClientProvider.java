/*
 * Builds one FusionClient during construction and hands the same instance to every injection.
 * Service instances come from the cached service discovery and are picked in round-robin order.
 * They are wrapped in a resource factory and combined with the system client obtained from
 * ClientComponent.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.DefaultResourceFactory;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.ServiceCache;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;

@Singleton
public class FusionClientProvider implements Provider<FusionClient>
{
    private FusionClient fusionClient;

    @Inject
    FusionClientProvider(ClientComponent clientComponent, ServiceProviderCacheComponent serviceCacheProvider)
    {
        ServiceCache serviceCache = serviceCacheProvider.get();

        // RoundRobinStrategy hands out the cached instances in turn, spreading requests evenly
        // across them.
        LoadBalancedServiceFinder serviceFinder = new LoadBalancedServiceFinder(serviceCache, new RoundRobinStrategy());
        ResourceFactory resourceFactory = new DefaultResourceFactory(serviceFinder);

        this.fusionClient = new DefaultFusionClient(resourceFactory, clientComponent.getOrCreateSystemClient());
    }

    @Override
    public FusionClient get()
    {
        Preconditions.checkNotNull(fusionClient, "FusionClient has not yet been configured. Still waiting on @WhenReady");
        return fusionClient;
    }
}
