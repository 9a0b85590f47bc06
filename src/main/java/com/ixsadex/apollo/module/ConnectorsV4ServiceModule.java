/*
 * Guice module that wires the client side of the connector RPC calls. It supplies a Curator-backed
 * ServiceDiscovery and binds the executor, address resolver, SSL context builder factory, channel
 * factory, REST error mapper and stateful job store. Most of these are eager singletons, so they
 * are built when the injector is created and wiring errors show up at startup.
 * ChannelRESTErrorMapper takes the ChannelFactory and StatefulJobStore bound here, so those three
 * bindings depend on one another.
 */
package com.ixsadex.apollo.module;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import com.ixsadex.apollo.resources.ChannelRESTErrorMapper;
import com.ixsadex.apollo.resources.StatefulJobResourceStore;
import com.ixsadex.apollo.service.stateful.StatefulJobStore;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.ConfigurableSslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.DiscoveryChannelFactory;
import com.ixsadex.fusion.service.client.discovery.ServiceDiscoveryProvider;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;
import com.ixsadex.fusion.service.client.resolver.impl.ZkBasedGrpcServiceRegistryAddressResolver;
import com.ixsadex.fusion.service.module.CuratorFrameworkModule;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AutoBindSingleton
@Singleton
public class ConnectorsV4ServiceModule extends CuratorFrameworkModule {

    private static final Logger logger = LogManager.getLogger(ConnectorsV4ServiceModule.class);

    @Provides
    @Singleton
    protected ServiceDiscovery<ServiceMetadata> getServiceDiscovery(Optional<CuratorFramework> curatorFramework) {
        // Makes provisioning of ServiceDiscovery, and of anything that depends on it, fail when no
        // CuratorFramework is available, rather than building discovery without one.
        if (!curatorFramework.isPresent()) {
            throw new RuntimeException("Could not create ServiceDiscovery");
        }

        ServiceDiscoveryProvider serviceDiscoveryProvider = new ServiceDiscoveryProvider(curatorFramework.get());
        return serviceDiscoveryProvider.get();
    }

    @Override
    protected void configure() {
        // A single cached thread pool is shared by every injection of ExecutorService. It adds
        // threads on demand with no upper bound and names them apollo-service-module-0,
        // apollo-service-module-1 and so on.
        bind(ExecutorService.class).toInstance(
                Executors.newCachedThreadPool(
                        new ThreadFactoryBuilder()
                                .setNameFormat("apollo-service-module-%d")
                                .build()
                )
        );

        bind(AddressResolver.class).to(ZkBasedGrpcServiceRegistryAddressResolver.class).asEagerSingleton();
        bind(SslContextBuilderFactory.class).to(ConfigurableSslContextBuilderFactory.class).asEagerSingleton();
        bind(ChannelFactory.class).to(DiscoveryChannelFactory.class).asEagerSingleton();
        bind(ChannelRESTErrorMapper.class).asEagerSingleton();

        bind(StatefulJobStore.class).to(StatefulJobResourceStore.class).asEagerSingleton();
    }

}
