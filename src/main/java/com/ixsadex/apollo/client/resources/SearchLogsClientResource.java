package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("searchLogs")
@Path("/searchLogs")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface SearchLogsClientResource extends AbstractClientResource {

    // Callback for a changed Feature. The posted JSON body is that Feature, and nothing is
    // returned.
    @POST
    @Path("_changed")
    @Consumes({MediaType.APPLICATION_JSON})
    void changeCallback(Feature feature) throws RESTError;
}
