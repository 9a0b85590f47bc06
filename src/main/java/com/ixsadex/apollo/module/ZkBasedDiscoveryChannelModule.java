/*
 * Guice module that wires ZooKeeper-based service discovery: a singleton ServiceDiscovery built
 * from the injected CuratorFramework, plus eager singleton bindings for address resolution and
 * gRPC channel creation.
 */
package com.ixsadex.apollo.module;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.channel.impl.DiscoveryChannelFactory;
import com.ixsadex.fusion.service.client.discovery.ServiceDiscoveryProvider;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;
import com.ixsadex.fusion.service.client.resolver.impl.ZkBasedGrpcServiceRegistryAddressResolver;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;

public class ZkBasedDiscoveryChannelModule extends AbstractModule {
    @Provides
    @Singleton
    protected ServiceDiscovery<ServiceMetadata> getServiceDiscovery(CuratorFramework curatorFramework) {
        // A CuratorFramework must be bound elsewhere in the injector, or this provider cannot be
        // satisfied.
        return new ServiceDiscoveryProvider(curatorFramework).get();
    }

    @Override
    protected void configure() {
        // Eager singletons are built when the injector is created, so a failing implementation
        // constructor stops startup instead of failing on first use.
        bind(AddressResolver.class).to(ZkBasedGrpcServiceRegistryAddressResolver.class).asEagerSingleton();
        bind(ChannelFactory.class).to(DiscoveryChannelFactory.class).asEagerSingleton();
    }
}
