package com.ixsadex.apollo.component;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.DefaultLocalFusionClient;
import com.ixsadex.apollo.client.DefaultResourceFactory;
import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.LocalFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ProviderStrategy;

// this provider creates and binds a LocalFusionClient
// ResourceFactory used internally by the LocalFusionClient uses a ProviderStrategy that
// picks the service instance running on this host and port.
// If this instance cannot be found in service discovery it falls back to
// roundRobin strategy.
@Singleton
public class LocalFusionClientProvider implements Provider<LocalFusionClient> {

    private LocalFusionClient fusionClient;

    /**
     * Creates a local fusion client
     * @param clientComponent ClientComponent providing the system client
     * @param serviceCacheProvider ServiceCacheProvider providing the service cache used for discovery
     * @param configurationComponent ConfigurationComponent providing this instance's host and port
     */
    @Inject
    LocalFusionClientProvider(ClientComponent clientComponent,
                                     ServiceProviderCacheComponent serviceCacheProvider,
                                     ConfigurationComponent configurationComponent) {
        ProviderStrategy<ResourceDescriptor> providerStrategy = new LocalStrategy(configurationComponent.getAppHostname(), configurationComponent.getAppPort());
        ServiceCache serviceCache = serviceCacheProvider.get();
        LoadBalancedServiceFinder serviceFinder = new LoadBalancedServiceFinder(serviceCache, providerStrategy);
        ResourceFactory resourceFactory = new DefaultResourceFactory(serviceFinder);
        fusionClient = new DefaultLocalFusionClient(resourceFactory, clientComponent.getOrCreateSystemClient());
    }

    @Override
    public LocalFusionClient get() {
        Preconditions.checkNotNull(fusionClient,
            "FusionClient has not yet been configured. Still waiting on @WhenReady");
        return fusionClient;
    }

}
