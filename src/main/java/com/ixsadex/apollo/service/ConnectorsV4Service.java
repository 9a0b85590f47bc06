/*
 * Supplies AbstractService with the service instances for the connectors V4 resource. Governator
 * builds it as a singleton and injects the Curator service registry, configuration, history store
 * and instance factory, all handed to the superclass constructor.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ConnectorsResourceV4;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ConnectorsV4Service extends AbstractService {

    @Inject
    public ConnectorsV4Service(final CuratorServiceRegistryComponent serviceRegistry,
            final ConfigurationComponent config,
            final HistoryStore historyStore,
            final ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * Returns a one-element set holding the instance the factory creates for ConnectorsResourceV4.
     */
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        return Sets.newHashSet(serviceFactory.create(ConnectorsResourceV4.class));
    }
}
