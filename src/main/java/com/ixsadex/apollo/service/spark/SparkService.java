/*
 * Publishes the Spark resources as one auto-bound singleton service. The constructor hands the
 * service registry, configuration, history store and instance factory to AbstractService
 * unchanged. getServiceInstances uses the factory to build the resource instances this service
 * offers.
 */
package com.ixsadex.apollo.service.spark;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.AnalyticsCatalogResource;
import com.ixsadex.apollo.resources.SparkResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class SparkService extends AbstractService {

  @Inject
  public SparkService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore,
    ServiceInstanceFactory serviceFactory) throws Exception
  {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  /**
   * Builds one instance each for SparkResource and AnalyticsCatalogResource. The result is a
   * HashSet, so its iteration order is not fixed. Any exception from the factory propagates to the
   * caller.
   */
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(serviceFactory.create(SparkResource.class),serviceFactory.create(AnalyticsCatalogResource.class));
  }
}
