/*
 * Declares a singleton service whose constructor hands the service registry, configuration,
 * history store and instance factory straight to AbstractService. Its one override builds a
 * service instance for each of eight resource classes through the factory passed in and returns
 * them together as a set, leaving it to the base class to use them.
 */
package com.ixsadex.apollo.service.collection;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.CollectionResource;
import com.ixsadex.apollo.resources.FeatureResource;
import com.ixsadex.apollo.resources.PartitionResource;
import com.ixsadex.apollo.resources.SchemaResource;
import com.ixsadex.apollo.resources.SearchLogsResource;
import com.ixsadex.apollo.resources.SolrConfigResource;
import com.ixsadex.apollo.resources.SynonymsResource;
import com.ixsadex.apollo.resources.TaxonomyResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class CollectionService extends AbstractService {

  /**
   * Any exception thrown by the base constructor propagates, so a failure there stops injection of
   * this singleton.
   */
  @Inject
  public CollectionService(CuratorServiceRegistryComponent serviceRegistry,
                           ConfigurationComponent config,
                           HistoryStore historyStore,
                           ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected
  Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    // A hash set keeps no order and merges instances that are equal, so callers must not rely on
    // ordering or on getting exactly eight entries.
    Set<ServiceInstance<ResourceDescriptor>> instances =
        Sets.newHashSet(
            serviceFactory.create(CollectionResource.class),
            serviceFactory.create(FeatureResource.class),
            serviceFactory.create(SchemaResource.class),
            serviceFactory.create(SolrConfigResource.class),
            serviceFactory.create(SynonymsResource.class),
            serviceFactory.create(TaxonomyResource.class),
            serviceFactory.create(PartitionResource.class),
            serviceFactory.create(SearchLogsResource.class)
        );
    return instances;
  }
}
