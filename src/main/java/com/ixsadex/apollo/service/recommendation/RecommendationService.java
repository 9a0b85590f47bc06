/*
 * Hands the registry, configuration, history store and instance factory to AbstractService. It
 * contributes only the set of discovery instances to publish: one, built from
 * RecommendationResource.
 */
package com.ixsadex.apollo.service.recommendation;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.RecommendationResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Publishes the recommendations resource in the service registry, so other services
 * (e.g. the collection features) reach it through the Fusion client.
 */
@AutoBindSingleton
public class RecommendationService extends AbstractService {

    @Inject
    public RecommendationService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // Returns a mutable set of one. The factory throws IllegalArgumentException unless
        // RecommendationResource carries both @Path and @ServiceName, and each call yields an
        // instance with a new id.
        return Sets.newHashSet(serviceFactory.create(RecommendationResource.class));
    }
}
