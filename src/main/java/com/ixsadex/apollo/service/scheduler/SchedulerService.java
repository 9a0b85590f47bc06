/*
 * Supplies the scheduler's service instances to the shared base service: the injected registry,
 * configuration, history store and instance factory go to the base constructor, and the base class
 * asks for instances through getServiceInstances.
 */
package com.ixsadex.apollo.service.scheduler;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SchedulerAdaptorResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Governator binds one shared instance of this class, built through the injected constructor.
 */
@AutoBindSingleton
public class SchedulerService extends AbstractService {

    @Inject
    public SchedulerService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                            HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * Wraps the single instance the factory creates for SchedulerAdaptorResource in a new mutable
     * set; any exception from create propagates to the caller.
     */
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        return Sets.newHashSet(serviceFactory.create(SchedulerAdaptorResource.class));
    }
}
