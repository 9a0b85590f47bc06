/*
 * Builds one ServiceCache over the Curator client at the default services path when constructed,
 * and hands out that same instance through the Provider interface. On container shutdown the cache
 * is closed, and a failure there is only logged.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.Constants;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide cache of the service instances registered in service discovery, used to route
 * calls to other services.
 */
@Singleton
public class ServiceProviderCacheComponent implements Provider<ServiceCache> {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceProviderCacheComponent.class);

  private final ServiceCache serviceCache;

  @Inject
  public ServiceProviderCacheComponent(CuratorComponent curatorComponent) {
    // The cache is created here, so the Curator client from CuratorComponent is taken at
    // construction.
    this.serviceCache = new ServiceCache(curatorComponent.get(), Constants.DEFAULT_CURATOR_SERVICES_PATH);
  }

  @Override
  public ServiceCache get() {
    return serviceCache;
  }

  @PreDestroy
  public void shutdown() {
    try {
      serviceCache.shutdown();
    } catch (Exception e) {
      LOG.warn("Could not shut down the service cache", e);
    }
  }
}
