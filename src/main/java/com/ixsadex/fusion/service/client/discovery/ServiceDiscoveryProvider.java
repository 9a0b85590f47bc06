/*
 * Builds one Curator ServiceDiscovery for ServiceMetadata over the given Curator client, rooted at
 * a fixed path, and returns that same instance from every get call. The container's post-construct
 * hook starts it and its pre-destroy hook closes it, so callers should use it only between the
 * two.
 */
package com.ixsadex.fusion.service.client.discovery;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;

@Singleton
public class ServiceDiscoveryProvider implements Provider<ServiceDiscovery<ServiceMetadata>> {

  /**
   * Every registration and lookup made through this discovery lives under this ZooKeeper node
   * path.
   */
  private static String BASE_PATH = "/grpc-service-registry";
  private final ServiceDiscovery<ServiceMetadata> serviceDiscovery;

  public ServiceDiscoveryProvider(CuratorFramework curatorFramework) {
    this.serviceDiscovery = ServiceDiscoveryBuilder
        .builder(ServiceMetadata.class)
        .basePath(BASE_PATH)
        .client(curatorFramework)
        .build();
  }

  @PostConstruct
  public void init() throws Exception {
    serviceDiscovery.start();
  }

  @PreDestroy
  public void close() throws Exception {
    serviceDiscovery.close();
  }

  @Override
  public ServiceDiscovery<ServiceMetadata> get() {
    return serviceDiscovery;
  }
}
