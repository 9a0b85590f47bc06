/*
 * Binds the generic CRUD client interface to ObjectGroup models under the /groups path.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ObjectGroup;

import javax.ws.rs.Path;

@ServiceName("groups")
@Path("/groups")
public interface ObjectGroupClientResource extends AbstractCrudClientResource<ObjectGroup> {
}
