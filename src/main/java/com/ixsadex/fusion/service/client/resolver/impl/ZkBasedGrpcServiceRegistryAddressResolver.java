/*
 * Resolves host:port addresses for the service registry from instances registered through Curator
 * service discovery. A Guava LoadingCache creates and starts one ServiceCache per service name on
 * first lookup and closes it on removal, so lookups read Curator's locally kept instance list.
 * Both public methods wrap that cache in a small ServiceProvider for a fixed service name.
 * getAddress picks one instance through a single shared round-robin strategy, and getAllAddresses
 * lists them all.
 */
package com.ixsadex.fusion.service.client.resolver.impl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceCache;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.InstanceProvider;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkBasedGrpcServiceRegistryAddressResolver implements AddressResolver {

  private static final Logger logger = LoggerFactory.getLogger(ZkBasedGrpcServiceRegistryAddressResolver.class);

  /**
   * Memoized so every call shares one RoundRobinStrategy, and its position carries over between
   * calls instead of restarting.
   */
  private final Supplier<RoundRobinStrategy<ServiceMetadata>> roundRobinStrategy;
  /**
   * No size or expiry bound is set, so a ServiceCache lives until its entry is removed, when the
   * listener below closes it.
   */
  private final LoadingCache<String, ServiceCache<ServiceMetadata>> serviceCaches;

  @Inject
  public ZkBasedGrpcServiceRegistryAddressResolver(ServiceDiscovery<ServiceMetadata> serviceDiscovery) {
    this.serviceCaches = CacheBuilder.newBuilder()
        .removalListener((RemovalNotification<String, ServiceCache<ServiceMetadata>> notification) -> {
          try {
            logger.debug("Closing ServiceCache for service {}", notification.getKey());
            final ServiceCache<ServiceMetadata> cache = notification.getValue();
            if (cache != null) {
              cache.close();
            }
          } catch (IOException e) {
            logger.warn("Could not close ServiceCache for service {}. Threads may leak!", notification.getKey());
            logger.debug("underlying exception was ", e);
          }
        })
        .build(new CacheLoader<String, ServiceCache<ServiceMetadata>>() {
          @Override
          public ServiceCache<ServiceMetadata> load(String service) throws Exception {
            logger.debug("Starting ServiceCache for service '{}'", service);
            // Runs once per name; if build or start throws, serviceCaches.get throws, and the
            // error reaches the caller's catch through the provider.
            final ServiceCache<ServiceMetadata> cache = serviceDiscovery.serviceCacheBuilder().name(service).build();
            cache.start();
            return cache;
          }
        });

    this.roundRobinStrategy = Suppliers.memoize(RoundRobinStrategy::new);
  }

  @Override
  public Optional<String> getAddress() {
    try {
      // The strategy rotates over the current instance list; with instances A and B, successive
      // calls return A, B, A.
      ServiceProvider<ServiceMetadata> serviceInstanceProvider = getServiceProvider("ixsadex.serviceregistry.ServiceRegistry", roundRobinStrategy.get());
      ServiceInstance<ServiceMetadata> serviceInstance = serviceInstanceProvider.getInstance();
      // A null instance becomes an empty Optional, while lookup errors are rethrown unchecked
      // below.
      if (serviceInstance == null) {
        return Optional.empty();
      } else {
        return Optional.of(String.format("%s:%d", serviceInstance.getAddress(), serviceInstance.getPort()));
      }
    } catch (Exception e) {
      logger.error(String.format("Error while query for Service instance for name: [%s]", "ixsadex.serviceregistry.ServiceRegistry"), e);
      throw new RuntimeException(e);
    }

  }

  @Override
  public List<String> getAllAddresses() {
    try {
      // getAllInstances reads the cached list directly, so the strategy plays no part here.
      ServiceProvider<ServiceMetadata> serviceInstanceProvider = getServiceProvider("ixsadex.serviceregistry.ServiceRegistry", roundRobinStrategy.get());
      return serviceInstanceProvider.getAllInstances()
          .stream()
          .map(service -> String.format("%s:%d", service.getAddress(), service.getPort()))
          .collect(Collectors.toList());
    } catch (Exception e) {
      // Unlike getAddress, errors here are logged and become an empty list, so callers see the
      // same result as for no instances.
      logger.error(String.format("Instance not found for service: %s", "ixsadex.serviceregistry.ServiceRegistry"), e);
      return Collections.emptyList();
    }
  }

  private ServiceProvider<ServiceMetadata> getServiceProvider(String instanceName, ProviderStrategy<ServiceMetadata> strategy)
      throws Exception {
    // The list is fetched from the cache on each call, so results follow the ServiceCache's latest
    // view, and the first use triggers the loader.
    InstanceProvider<ServiceMetadata> provider = () -> serviceCaches.get(instanceName).getInstances();
    return new ServiceProvider<ServiceMetadata>() {
      // start and close do nothing, because serviceCaches owns the lifecycle of the underlying
      // ServiceCache.
      public void start() throws Exception {
      }

      public void close() throws IOException {

      }

      @Override
      public ServiceInstance<ServiceMetadata> getInstance() throws Exception {
        return strategy.getInstance(provider);
      }

      @Override
      public Collection<ServiceInstance<ServiceMetadata>> getAllInstances() throws Exception {
        return provider.getInstances();
      }

      // The error is only logged; the instance stays in the rotation.
      public void noteError(ServiceInstance<ServiceMetadata> instance) {
        ZkBasedGrpcServiceRegistryAddressResolver.logger.error("ServiceInstance {} had an error", instance);
      }
    };
  }
}
