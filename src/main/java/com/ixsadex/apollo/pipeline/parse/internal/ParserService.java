/*
 * Service for parser management that hands AbstractService one service instance for each of the
 * parser and parser template resources; its constructor only forwards the registry, configuration,
 * history store and instance factory to the base class.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ParserResource;
import com.ixsadex.apollo.resources.ParserTemplateResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ParserService extends AbstractService {

    @Inject
    public ParserService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // One instance per resource class, built by the injected factory and returned as a set.
        return Sets.newHashSet(
                serviceFactory.create(ParserResource.class),
                serviceFactory.create(ParserTemplateResource.class)
        );
    }

}
