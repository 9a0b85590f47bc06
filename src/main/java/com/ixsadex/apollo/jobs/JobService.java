/*
 * Runs the job service, publishing the job and task REST resources. The constructor only passes
 * its dependencies to AbstractService; getServiceInstances supplies the instances, one made by the
 * factory for each resource class.
 */
package com.ixsadex.apollo.jobs;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.JobResource;
import com.ixsadex.apollo.resources.TaskResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Provides job scheduling and control management.
 */
@AutoBindSingleton
public class JobService extends AbstractService {
  @Inject
  public JobService(CuratorServiceRegistryComponent serviceRegistry,
                    ConfigurationComponent config,
                    HistoryStore historyStore,
                    ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory)
    throws Exception {
    // A set is returned, so order carries no meaning; an exception from either create call
    // propagates to the caller.
    return Sets.newHashSet(
      serviceFactory.create(JobResource.class),
      serviceFactory.create(TaskResource.class)
    );
  }
}
