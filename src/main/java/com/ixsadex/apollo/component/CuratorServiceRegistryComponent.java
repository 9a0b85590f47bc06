package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Constants;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes this process's REST resources in Curator service discovery (under "/services"), where
 * the proxy and the clients of other nodes find them. Instances are ephemeral: they disappear with
 * the ZooKeeper session, and are unregistered on shutdown.
 */
@Singleton
public class CuratorServiceRegistryComponent implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorServiceRegistryComponent.class);

  private final ServiceDiscovery<ResourceDescriptor> discovery;

  @Inject
  public CuratorServiceRegistryComponent(CuratorComponent curatorComponent) throws Exception {
    this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
        .client(curatorComponent.get())
        .basePath(Constants.DEFAULT_CURATOR_SERVICES_PATH)
        .serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class))
        .build();
    discovery.start();
  }

  public void registerService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Registering service {} at {}", instance.getName(), instance.buildUriSpec());
    discovery.registerService(instance);
  }

  public void unregisterService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Unregistering service {} at {}", instance.getName(), instance.buildUriSpec());
    discovery.unregisterService(instance);
  }

  public ServiceDiscovery<ResourceDescriptor> getServiceDiscovery() {
    return discovery;
  }

  @PreDestroy
  @Override
  public void close() throws IOException {
    discovery.close();
  }
}
