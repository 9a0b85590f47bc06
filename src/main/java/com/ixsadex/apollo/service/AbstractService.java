/*
 * Publishes a service's REST resource instances in the Curator service registry while the service
 * is constructed, and removes them on @PreDestroy shutdown. The constructor asks the subclass for
 * its instances and registers them one by one. It records each one in a set that both rollback and
 * shutdown read, and getRegisteredInstances exposes that set read-only.
 */
package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service publishes a group of REST resources: on construction it registers the instances that
 * {@link #getServiceInstances(ServiceInstanceFactory)} builds in service discovery, and on shutdown
 * it removes them again.
 */
public abstract class AbstractService {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;
  protected final HistoryStore historyStore;
  protected final ServiceInstanceFactory serviceFactory;

  private final Set<ServiceInstance<ResourceDescriptor>> registered = new HashSet<>();

  /**
   * getServiceInstances runs here, before the subclass constructor body, so it may only use the
   * factory it is given.
   */
  protected AbstractService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                            HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.config = config;
    this.historyStore = historyStore;
    this.serviceFactory = serviceFactory;

    // If building the instances or any registration throws, the constructor tries to unregister
    // the instances registered so far and then rethrows the original exception.
    try {
      Set<ServiceInstance<ResourceDescriptor>> instances = getServiceInstances(serviceFactory);
      for (ServiceInstance<ResourceDescriptor> instance : instances) {
        serviceRegistry.registerService(instance);
        // An instance is recorded only after registerService returns, so rollback never tries to
        // unregister an instance whose registration failed.
        registered.add(instance);
      }
    } catch (Exception e) {
      unregisterAll();
      throw e;
    }
  }

  private void unregisterAll() {
    for (ServiceInstance<ResourceDescriptor> instance : registered) {
      try {
        serviceRegistry.unregisterService(instance);
      } catch (Exception e) {
        log.warn("Could not unregister service " + instance.getName(), e);
      }
    }
    // The set is cleared even when some unregistrations failed and were only logged, so calling
    // shutdown again does nothing more.
    registered.clear();
  }

  protected abstract Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception;

  protected Set<ServiceInstance<ResourceDescriptor>> getRegisteredInstances() {
    return Collections.unmodifiableSet(registered);
  }

  @PreDestroy
  public void shutdown() throws Exception {
    unregisterAll();
  }
}
