/*
 * Declares the connectors REST resources as service instances and adds connector statistics to the
 * metric registry. The constructor passes the service registry, configuration, history store and
 * instance factory to AbstractService. getServiceInstances creates one instance per resource class
 * through that factory. init is marked @WhenReady and takes the plugin synchronizer; it registers
 * a metric set built from the synchronizer's connector manager controller.
 */
package com.ixsadex.connectors.service;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.HistoryResource;
import com.ixsadex.apollo.resources.IntrospectionResource;
import com.ixsadex.apollo.resources.NodesResource;
import com.ixsadex.apollo.resources.ObjectGroupResource;
import com.ixsadex.apollo.resources.RegistrationResource;
import com.ixsadex.apollo.resources.SearchClusterResource;
import com.ixsadex.apollo.resources.SolrAdminProxyResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.resources.UsageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.connectors.plugin.install.blobstore.SystemPluginSynchronizer;
import com.ixsadex.connectors.resources.ConnectorsResource;
import com.ixsadex.connectors.resources.ConnectorsResourceV3;
import com.ixsadex.connectors.resources.ConnectorsStatisticsMetricSet;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

public class ConnectorsService extends AbstractService {

  /**
   * Kept for init, because the statistics source is not a constructor argument.
   */
  private final MetricRegistry metricRegistry;

  @Inject public ConnectorsService(
      CuratorServiceRegistryComponent serviceRegistry,
      ConfigurationComponent config,
      HistoryStore historyStore,
      final MetricRegistry metricRegistry,
      ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
    this.metricRegistry = metricRegistry;
  }

  @WhenReady
  public void init(SystemPluginSynchronizer synchronizer) {
    // MetricRegistry rejects a name that is already registered with IllegalArgumentException, so a
    // second run of this line with the same set fails.
    this.metricRegistry.registerAll(new ConnectorsStatisticsMetricSet(synchronizer.getConnectorManager().getController()));
  }

  /**
   * Any create failure propagates and no set is returned. The twelve instances are placed in a
   * HashSet, so their iteration order is unspecified, and instances that are equal to each other
   * collapse into one.
   */
  @Override protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(
        serviceFactory.create(ConnectorsResourceV3.class),
        serviceFactory.create(ConnectorsResource.class),
        serviceFactory.create(HistoryResource.class),
        serviceFactory.create(IntrospectionResource.class),
        serviceFactory.create(NodesResource.class),
        serviceFactory.create(RegistrationResource.class),
        serviceFactory.create(SearchClusterResource.class),
        serviceFactory.create(SolrAdminProxyResource.class),
        serviceFactory.create(SolrProxyResource.class),
        serviceFactory.create(SystemResource.class),
        serviceFactory.create(UsageResource.class),
        serviceFactory.create(ObjectGroupResource.class));
  }
}
