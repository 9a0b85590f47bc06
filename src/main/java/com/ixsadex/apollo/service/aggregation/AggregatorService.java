/*
 * Singleton service created by dependency injection that passes its registry, configuration,
 * history store and instance factory to AbstractService. Through the getServiceInstances hook it
 * supplies one service instance, made by the factory for SignalAggregatorResource.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SignalAggregatorResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceInstance;

@Singleton
@AutoBindSingleton
public class AggregatorService extends AbstractService {
    @Inject
    public AggregatorService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // The returned set holds exactly one instance, and any exception from the factory
        // propagates to the caller of this hook.
        return Sets.newHashSet(serviceFactory.create(SignalAggregatorResource.class));
    }
}
