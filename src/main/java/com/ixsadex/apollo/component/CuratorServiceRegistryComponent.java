package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.Constants;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
  private final Set<ServiceInstance<ResourceDescriptor>> registered = ConcurrentHashMap.newKeySet();

  @Inject
  public CuratorServiceRegistryComponent(CuratorComponent curatorComponent) throws Exception {
    this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
        .client(curatorComponent.get())
        .basePath(Constants.DEFAULT_CURATOR_SERVICES_PATH)
        .serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class))
        .build();
    discovery.start();
  }

  /**
   * Clients pass over instances whose port does not answer yet, and wait for the next change. The
   * instances registered before this process's Jetty listens are published again once it does.
   */
  @Inject
  void republishWhenAvailable(JettyAvailableWatcher jetty) {
    jetty.available().thenRun(() -> {
      for (ServiceInstance<ResourceDescriptor> instance : registered) {
        try {
          discovery.updateService(instance);
        } catch (Exception e) {
          LOG.warn("Could not publish service {} again", instance.getName(), e);
        }
      }
    });
  }

  public void registerService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Registering service {} at {}", instance.getName(), instance.buildUriSpec());
    discovery.registerService(instance);
    registered.add(instance);
  }

  public void unregisterService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Unregistering service {} at {}", instance.getName(), instance.buildUriSpec());
    discovery.unregisterService(instance);
    registered.remove(instance);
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
