/*
 * Registers the services that a plugin module provides with the ServiceCollator. Each service gets
 * a ServiceContext whose own-descriptor lookup needs the service id, which exists only after
 * registration. Both register methods build the context around an unset MutableStringSupplier,
 * create the service, add it as a primary service, and only then set the supplier to the returned
 * id. Running the getOwnDescriptor supplier before that point throws IllegalStateException. The
 * registry stub in the context is built on the local channel.
 */
package com.ixsadex.fusion.plugin.handler;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.ServiceCollator;
import com.ixsadex.fusion.service.spi.ServiceContext;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;

public class GrpcPluginModuleHelper {


  /**
   * The order matters: createService receives the context before the id is known, so the service
   * must not resolve its own descriptor during creation.
   */
  public static void registerServiceDefinition(
      ChannelFactory channelFactory,
      ServiceDefinitionFactory serviceDefinitionFactory,
      ServiceCollator serviceCollator,
      CuratorFramework curatorFramework) {
    MutableStringSupplier serviceIdSupplier = new MutableStringSupplier();
    ServiceContext serviceContext = getServiceContext(curatorFramework, channelFactory, serviceDefinitionFactory.getServiceName(), serviceIdSupplier);
    // addPrimaryService assigns the service id, which is read from the result on the next step.
    ServiceCollator.ServiceWithAddress serviceWithAddress = serviceCollator
        .addPrimaryService(serviceDefinitionFactory.createService(serviceContext));

    // now we know the service ID when we need to self-register
    serviceIdSupplier.set(serviceWithAddress.getServiceId());
  }

  public static void registerService(
      ChannelFactory channelFactory,
      ServiceFactory serviceFactory,
      ServiceCollator serviceCollator,
      CuratorFramework curatorFramework) {
    MutableStringSupplier serviceIdSupplier = new MutableStringSupplier();
    ServiceContext serviceContext = getServiceContext(curatorFramework, channelFactory, serviceFactory.getServiceName(), serviceIdSupplier);
    ServiceCollator.ServiceWithAddress serviceWithAddress = serviceCollator
        .addPrimaryService(serviceFactory.createService(serviceContext));

    // now we know the service ID when we need to self-register
    serviceIdSupplier.set(serviceWithAddress.getServiceId());
  }


  private static ServiceContext getServiceContext(
      CuratorFramework curatorFramework,
      ChannelFactory channelFactory,
      String serviceName,
      MutableStringSupplier serviceIdSupplier) {
    return new ServiceContext() {

      @Override
      public CuratorFramework getCuratorFramework() {
        return curatorFramework;
      }

      @Override
      public ChannelFactory getChannelFactory() {
        return channelFactory;
      }

      @Override
      public ServiceRegistryGrpc.ServiceRegistryBlockingStub getServiceRegistry() {
        // Builds a new blocking stub over the local channel on each call.
        return ServiceRegistryGrpc.newBlockingStub(channelFactory.getLocalChannel());
      }

      @Override
      public Supplier<ServiceDescriptor> getOwnDescriptor() {
        // Queries the registry on each call, by service name and id, and expects exactly one
        // match. Zero or several matches throw IllegalStateException.
        return () -> {
          ServiceQueryResponse resp = getServiceRegistry().query(ServiceQueryRequest.newBuilder()
              .setName(serviceName)
              .setId(serviceIdSupplier.get())
              .build());
          if (resp.getMatchesCount() == 0) {
            throw new IllegalStateException("No matches found in the registry, perhaps the service hasn't been registered yet?");
          } else if (resp.getMatchesCount() == 1) {
            return resp.getMatchesList().get(0);
          } else {
            throw new IllegalStateException("Multiple matches found for name=" + serviceName + " and id=" + serviceIdSupplier.get());
          }
        };
      }
    };
  }

  /**
   * A holder that is filled in after the context is built. get throws until set has been called.
   */
  private static class MutableStringSupplier implements Supplier<String> {
    private String string = null;

    MutableStringSupplier() {
    }

    void set(String string) {
      this.string = string;
    }

    @Override
    public String get() {
      if (string == null) {
        throw new IllegalStateException("String has not been set yet");
      }
      return string;
    }
  }

}
