/*
 * Defines the index pipeline service. The constructor forwards the service registry,
 * configuration, history store and instance factory to AbstractService. getServiceInstances
 * answers with one service instance per index REST resource class, five in all: stages, pipelines,
 * pipeline templates, profiles and profile CRUD.
 */
package com.ixsadex.apollo;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.resources.IndexPipelineTemplateResource;
import com.ixsadex.apollo.resources.IndexProfileCRUDResource;
import com.ixsadex.apollo.resources.IndexProfileResource;
import com.ixsadex.apollo.resources.IndexStageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class IndexPipelineService extends AbstractService {

  @Inject
  protected IndexPipelineService(CuratorServiceRegistryComponent serviceRegistry,
      ConfigurationComponent config,
      HistoryStore historyStore,
      ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  /**
   * Each instance comes from serviceFactory.create for one resource class. The result is a
   * HashSet, so it keeps no order, and any exception from the factory propagates to the caller.
   */
  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory)
      throws Exception
  {
    return Sets.newHashSet(
        serviceFactory.create(IndexStageResource.class),
        serviceFactory.create(IndexPipelineResource.class),
        serviceFactory.create(IndexPipelineTemplateResource.class),
        serviceFactory.create(IndexProfileResource.class),
        serviceFactory.create(IndexProfileCRUDResource.class)
    );
  }
}
