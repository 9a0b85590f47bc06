/*
 * Exposes the object import and export REST resource as a service. The constructor hands its
 * dependencies straight to AbstractService, and getServiceInstances supplies the single service
 * instance built from ObjectExportImportResource. AutoBindSingleton has Governator bind one shared
 * instance of the class.
 */
package com.ixsadex.apollo.service.importexport;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ObjectExportImportResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ObjectImportExportService extends AbstractService {
  @Inject
  public ObjectImportExportService(final CuratorServiceRegistryComponent serviceRegistry,
                                   final ConfigurationComponent config,
                                   final HistoryStore historyStore,
                                   final ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(final ServiceInstanceFactory serviceFactory) throws Exception {
    // Returns a mutable HashSet with one instance made by the factory; any exception from create
    // reaches the caller unchanged.
    return Sets.newHashSet(serviceFactory.create(ObjectExportImportResource.class));
  }
}
