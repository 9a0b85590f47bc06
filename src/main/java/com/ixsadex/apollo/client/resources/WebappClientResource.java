/*
 * Binds the generic webapp contract to WebappApp configurations of the admin type, with its own
 * service name and path.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.WebappApp;

import javax.ws.rs.Path;

/**
 * Client methods to manage webapp application configurations.
 */
@ServiceName(WebappClientResource.SERVICE_NAME)
@Path(WebappClientResource.PATH)
public interface WebappClientResource extends AbstractWebappClientResource<WebappApp> {
   String SERVICE_NAME = "webapps-admin";
   String PATH = "/webapps/type/admin/configs";
}
