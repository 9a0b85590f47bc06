/*
 * Publishes the archiving resource as a service by extending AbstractService and handing it the
 * registry, configuration, history store and instance factory. The getServiceInstances override
 * supplies the set containing the one instance created for ArchivingResource.
 */
package com.ixsadex.apollo.archiving.internal;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ArchivingResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ArchivingService extends AbstractService {
    @Inject
    public ArchivingService(CuratorServiceRegistryComponent serviceRegistry,
                            ConfigurationComponent config,
                            HistoryStore historyStore,
                            ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * Builds a new mutable HashSet with exactly one element, using the factory passed in rather
     * than any stored field.
     */
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory)
            throws Exception {
        return Sets.newHashSet(serviceFactory.create(ArchivingResource.class));
    }
}
