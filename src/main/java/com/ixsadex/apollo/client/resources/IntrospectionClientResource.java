/*
 * Lets clients list service descriptors, or fetch one by service name, under /introspect, with
 * JSON replies.
 */
package com.ixsadex.apollo.client.resources;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName("introspect")
@Path("/introspect")
public interface IntrospectionClientResource extends AbstractClientResource {

    /**
     * local defaults to false when omitted; the result maps String keys to ResourceDescriptor
     * entries.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local)
            throws RESTError;

    @GET
    @Path("{service}")
    @Produces(MediaType.APPLICATION_JSON)
    ResourceDescriptor getServiceInstance(@PathParam("service") String service)
            throws RESTError;

}
