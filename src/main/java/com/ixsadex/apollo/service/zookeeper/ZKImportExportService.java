/*
 * Declares a singleton service that hands its registry, configuration, history store and instance
 * factory to AbstractService. It supplies ZKImportExportResource as the one resource instance it
 * describes.
 */
package com.ixsadex.apollo.service.zookeeper;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ZKImportExportResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ZKImportExportService extends AbstractService {
  /**
   * Any exception from the base constructor propagates, so injection of this singleton fails.
   */
  @Inject
  public ZKImportExportService(CuratorServiceRegistryComponent serviceRegistry,
                               ConfigurationComponent config,
                               HistoryStore historyStore,
                               ServiceInstanceFactory serviceFactory)
      throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    // Each call builds a fresh one-element mutable set holding a new instance from the factory.
    return Sets.newHashSet(serviceFactory.create(ZKImportExportResource.class));
  }

}
