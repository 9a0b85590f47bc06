/*
 * Registers the system autocomplete REST resource through AbstractService. The constructor passes
 * the service registry, configuration, history store and instance factory straight to the base
 * class, and getServiceInstances hands back a set holding one instance that the factory builds for
 * SystemAutocompleteResource.
 */
package com.ixsadex.apollo.autocomplete;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SystemAutocompleteResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Service registration class.
 */
@AutoBindSingleton
public class AutocompleteService extends AbstractService {

  @Inject
  public AutocompleteService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  /**
   * Any exception from the factory reaches the caller unchanged.
   */
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(serviceFactory.create(SystemAutocompleteResource.class));
  }
}
