/*
 * Service that announces the connectors REST resources and, once ready, publishes connector
 * statistics as metrics. The base service receives the registry, configuration, history store and
 * instance factory; getServiceInstances supplies the resource instances, and init runs through
 * @WhenReady with the plugin synchronizer.
 */
package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.connectors.plugin.install.blobstore.SystemPluginSynchronizer;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ConnectorsService extends AbstractService {
  private final MetricRegistry metricRegistry;

  @Inject
  public ConnectorsService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, MetricRegistry metricRegistry, ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
    this.metricRegistry = metricRegistry;
  }

  /**
   * Metrics are registered here, not in the constructor, because the connector manager controller
   * comes from the synchronizer, which is only passed in at this point. registerAll reads
   * getMetrics once, so the gauges hold counts from that moment, and a name already in the
   * registry makes it throw.
   */
  @WhenReady
  public void init(SystemPluginSynchronizer sync) {
    metricRegistry.registerAll(new ConnectorsStatisticsMetricSet(sync.getConnectorManager().getController()));
  }

  /**
   * Both the V3 and the older connectors resource are announced, one instance each.
   */
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(final ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(
        serviceFactory.create(ConnectorsResourceV3.class),
        serviceFactory.create(ConnectorsResource.class)
    );
  }
}
