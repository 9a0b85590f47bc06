/*
 * Binds the generic CRUD contract, typed to QueryProfile, to /query-profiles under the service
 * name query-profiles-crud, and adds no methods of its own.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.QueryProfile;

import javax.ws.rs.Path;

@ServiceName(QueryProfileCRUDClientResource.SERVICE_NAME)
@Path(QueryProfileCRUDClientResource.PATH)
public interface QueryProfileCRUDClientResource extends AbstractCrudClientResource<QueryProfile> {

  String SERVICE_NAME = "query-profiles-crud";

  String PATH = "/query-profiles";
}
