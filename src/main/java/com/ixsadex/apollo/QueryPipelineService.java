/*
 * Publishes the query pipeline's REST resources as one service. The constructor only hands its
 * injected registry, configuration, history store and instance factory to AbstractService. The
 * override then supplies the resource instances, one built per resource class through the shared
 * factory.
 */
package com.ixsadex.apollo;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.QueryPipelineResource;
import com.ixsadex.apollo.resources.QueryPipelineTemplateResource;
import com.ixsadex.apollo.resources.QueryProfileBackcompatResource;
import com.ixsadex.apollo.resources.QueryProfileCRUDResource;
import com.ixsadex.apollo.resources.QueryProfileResource;
import com.ixsadex.apollo.resources.QueryStageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class QueryPipelineService extends AbstractService {

  /**
   * Every parameter is passed straight to the superclass, and anything it throws escapes
   * construction and stops the injector.
   */
  @Inject
  protected QueryPipelineService(CuratorServiceRegistryComponent serviceRegistry,
                              ConfigurationComponent config,
                              HistoryStore historyStore,
                              ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    // Six resource classes each produce one instance. The HashSet keeps no order, and instances
    // that compare equal collapse into one. If any create call fails, the exception ends the
    // method and no partial set is returned.
    return Sets.newHashSet(
      serviceFactory.create(QueryStageResource.class),
      serviceFactory.create(QueryPipelineResource.class),
      serviceFactory.create(QueryPipelineTemplateResource.class),
      serviceFactory.create(QueryProfileCRUDResource.class),
      serviceFactory.create(QueryProfileResource.class),
      serviceFactory.create(QueryProfileBackcompatResource.class));
  }
}
