/*
 * Serves admin webapp configurations at /webapps/type/admin/configs under the service name
 * webapps-admin. Every endpoint and store operation comes from AbstractWebappResource, and unlike
 * the appkit resource it has no editing sessions.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.WebappClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.WebappApp;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.ws.rs.Path;

@ServiceName("webapps-admin")
@Path("/webapps/type/admin/configs")
public class WebappResource extends AbstractWebappResource<WebappApp> implements WebappClientResource {
    @Inject
    public WebappResource(ItemReadWriteStore<WebappApp> itemStore,
                          ServiceInstanceFactory serviceFactory,
                          LinkManager linkManager,
                          ClientFactory clientFactory,
                          ConfigurationComponent configurationComponent) {
        // Binds the base class to WebappApp items, with the type name "admin" and WEBAPP_ADMIN_WAR
        // as the blob type of each app's war.
        super(WebappApp.class, itemStore, serviceFactory, clientFactory, linkManager, "admin", BlobResourceType.WEBAPP_ADMIN_WAR, configurationComponent);
    }
}
