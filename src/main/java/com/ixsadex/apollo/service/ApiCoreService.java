package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.AppResource;
import com.ixsadex.apollo.resources.BlobResource;
import com.ixsadex.apollo.resources.ConfigurationResource;
import com.ixsadex.apollo.resources.ManagedSchemaResource;
import com.ixsadex.apollo.resources.ObjectGroupResource;
import com.ixsadex.apollo.resources.SearchClusterResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.resources.SwaggerResource;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.resources.UsageResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Registers the API's own resources that no other service hosts (blobs, apps, configurations,
 * system, the Solr proxy, swagger, the dynamic schema callback, object groups, search clusters and
 * usage), so that the client resources
 * other components call them through (e.g. BlobClientResource, AppClientResource) find them in
 * the registry.
 */
@AutoBindSingleton
public class ApiCoreService extends AbstractService {

    @Inject
    public ApiCoreService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        return Sets.newHashSet(
            serviceFactory.create(BlobResource.class),
            serviceFactory.create(AppResource.class),
            serviceFactory.create(ConfigurationResource.class),
            serviceFactory.create(SystemResource.class),
            serviceFactory.create(SolrProxyResource.class),
            serviceFactory.create(SwaggerResource.class),
            serviceFactory.create(ManagedSchemaResource.class),
            serviceFactory.create(ObjectGroupResource.class),
            serviceFactory.create(SearchClusterResource.class),
            serviceFactory.create(UsageResource.class));
    }
}
