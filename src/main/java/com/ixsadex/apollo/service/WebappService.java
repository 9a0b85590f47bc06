/*
 * Defines a singleton service whose instances are the appkit, appkit back-compat and webapp
 * resources, each built by the injected service factory. The constructor hands its four
 * dependencies to the base class, and the overridden factory method gives the base class the set
 * of resource instances.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.AppkitBackcompatResource;
import com.ixsadex.apollo.resources.AppkitResource;
import com.ixsadex.apollo.resources.WebappResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class WebappService extends AbstractService {

    @Inject
    protected WebappService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * The unchecked suppression covers the generic varargs array created when three parameterized
     * instances are passed to Sets.newHashSet.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // A hash set keeps one entry per distinct instance, so any instances the factory returns
        // as equal would collapse into a single entry.
        return Sets.newHashSet(serviceFactory.create(AppkitResource.class),
                serviceFactory.create(AppkitBackcompatResource.class),
                serviceFactory.create(WebappResource.class));
    }
}
