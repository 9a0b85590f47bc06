/*
 * Publishes the links REST resource as a discoverable service. Governator binds a single shared
 * instance, and the constructor passes every collaborator straight to AbstractService.
 * getServiceInstances is the override through which it supplies its instances.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.LinkResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class LinkService extends AbstractService {

  @Inject
  public LinkService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }
  
  /**
   * Returns a one-element set holding the instance that serviceFactory builds for LinkResource; a
   * checked exception from create propagates to the caller.
   */
  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(serviceFactory.create(LinkResource.class));
  }
}
