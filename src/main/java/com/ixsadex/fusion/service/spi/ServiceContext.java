/*
 * Bundles the shared handles a service needs: a Curator client, a channel factory, a blocking
 * service-registry stub and a supplier of its own descriptor.
 */
package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;

public interface ServiceContext {
    CuratorFramework       getCuratorFramework();
    ChannelFactory         getChannelFactory();
    ServiceRegistryGrpc.ServiceRegistryBlockingStub getServiceRegistry();
    Supplier<ServiceDescriptor> getOwnDescriptor();
}
