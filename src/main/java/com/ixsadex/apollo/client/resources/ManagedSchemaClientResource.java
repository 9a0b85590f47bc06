package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Client resource for /dynamicSchema calls.
 */
@ServiceName("dynamicSchema")
@Path("/dynamicSchema")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ManagedSchemaClientResource extends AbstractClientResource {
    
    /**
     * Callback for when the schema has changed.
     *
     * @param change The change notification.
     */
    @POST
    @Path("_changed")
    @Consumes(MediaType.APPLICATION_JSON)
    void changeCallback(Feature change) throws RESTError;
}
