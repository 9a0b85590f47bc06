/*
 * Plugs the license REST resource into the service framework as an auto-bound singleton. The
 * constructor only hands its dependencies to AbstractService, while getServiceInstances supplies
 * the resource description built by the factory for LicenseResource.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.LicenseResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Simple service to manage resources related to license
 */
@AutoBindSingleton
public class LicenseService extends AbstractService {

    @Inject
    public LicenseService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // The set has exactly one element, so this service publishes only the license resource.
        return Sets.newHashSet(serviceFactory.create(LicenseResource.class));
    }
}
