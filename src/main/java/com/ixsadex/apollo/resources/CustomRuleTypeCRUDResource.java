/*
 * Serves create, read, update and delete for custom rule type configurations under the
 * /custom-rule-types path. The class declares no handlers of its own: it types DefaultCrudResource
 * to CustomRuleTypeConfig and passes the injected store, service factory and link manager straight
 * to it.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.query_rewrite.CustomRuleTypeConfigStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import javax.inject.Inject;
import javax.ws.rs.Path;

@ServiceName(value = "custom-rule-type-crud")
@Path("/custom-rule-types")
public class CustomRuleTypeCRUDResource extends DefaultCrudResource<CustomRuleTypeConfig> implements CustomRuleTypeCRUDClientResource {
    @Inject
    public CustomRuleTypeCRUDResource(CustomRuleTypeConfigStore itemStoreProvider, ServiceInstanceFactory serviceFactory, LinkManager linkManager) {
        super(CustomRuleTypeConfig.class, itemStoreProvider, serviceFactory, linkManager);
    }
}
