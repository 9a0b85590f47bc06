/*
 * Deprecated client for /stopwords that keeps the inherited multipart import and byte export. It
 * adds reading and writing of a collection's stopwords as a JSON list of strings.
 */
package com.ixsadex.apollo.client.resources.deprecated;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("stopwords")
@Path("/stopwords")
@Deprecated
public interface StopwordsClientResource extends AbstractSolrResourceClientResource {

    /**
     * Shares PUT {collection} with importResource; only the consumed media type, JSON here versus
     * multipart there, separates the two.
     */
    @PUT
    @Path("{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    void put(@PathParam("collection") String collection, List<String> body) throws RESTError;

    /**
     * Likewise shares GET {collection} with exportResource, distinguished only by producing JSON
     * instead of an octet stream.
     */
    @GET
    @Path("{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> get(@PathParam("collection") String collection) throws RESTError;

}
