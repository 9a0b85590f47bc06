/*
 * Mounts AbstractCrudClientResource, typed to IndexProfile, at /index-profiles under service name
 * index-profiles-crud, and adds no methods of its own.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.IndexProfile;

import javax.ws.rs.Path;

@ServiceName(IndexProfileCRUDClientResource.SERVICE_NAME)
@Path(IndexProfileCRUDClientResource.PATH)
public interface IndexProfileCRUDClientResource extends AbstractCrudClientResource<IndexProfile> {
    public static final String SERVICE_NAME = "index-profiles-crud";
    public static final String PATH = "/index-profiles";

}
