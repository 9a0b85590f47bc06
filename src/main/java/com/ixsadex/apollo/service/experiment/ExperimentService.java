/*
 * Supplies the experiment service: the injected registry, configuration, history store and
 * instance factory go to the base service, and the override below yields its service instances,
 * here one built for the experiment resource.
 */
package com.ixsadex.apollo.service.experiment;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ExperimentResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Default service for Experiments
 */
@AutoBindSingleton
public class ExperimentService extends AbstractService {

    /**
     * Injected dependencies pass unchanged to the base constructor, whose exceptions propagate.
     */
    @Inject
    public ExperimentService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // Wraps the one instance created for ExperimentResource in a new mutable hash set; factory
        // failures propagate to the caller.
        return Sets.newHashSet(serviceFactory.create(ExperimentResource.class));
    }
}
