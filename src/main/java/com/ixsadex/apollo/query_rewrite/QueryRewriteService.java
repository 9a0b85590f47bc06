/*
 * Builds a service from two resources. The constructor passes its injected registry,
 * configuration, history store and instance factory to AbstractService. getServiceInstances asks
 * the factory for one instance each of QueryRewriteResource and CustomRuleTypeCRUDResource and
 * returns them as a HashSet, whose iteration order is not defined.
 */
package com.ixsadex.apollo.query_rewrite;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.CustomRuleTypeCRUDResource;
import com.ixsadex.apollo.resources.QueryRewriteResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class QueryRewriteService extends AbstractService {

    @Inject
    public QueryRewriteService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config, HistoryStore historyStore,
                               ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // Another resource needs only another factory.create call here. Any exception from create
        // propagates out of this method unchanged.
        return Sets.newHashSet(serviceFactory.create(QueryRewriteResource.class), serviceFactory.create(CustomRuleTypeCRUDResource.class) );
    }
}
