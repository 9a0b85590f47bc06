package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * The files of a collection's Solr configuration set. A path may span several segments.
 */
@ServiceName("solr-config")
@Path("/collections/{collection}/solr-config")
public interface SolrConfigClientResource extends AbstractClientResource {

    @GET
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    byte[] getConfigNodeAsBytes(@PathParam("collection") String collection, @PathParam("path") String path) throws RESTError;

    @GET
    @Path("{path:.*}")
    @Produces(MediaType.TEXT_PLAIN)
    String getConfigNodeAsString(@PathParam("collection") String collection, @PathParam("path") String path) throws RESTError;

    /**
     * @param createIfMissing create the file when it does not exist yet
     * @param reload          reload the collection once the file is written
     */
    @PUT
    @Path("{path:.*}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    void putFile(@PathParam("collection") String collection, @PathParam("path") String path,
                 @QueryParam("createIfMissing") @DefaultValue("true") boolean createIfMissing,
                 @QueryParam("reload") @DefaultValue("false") boolean reload,
                 @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                 byte[] data) throws RESTError;
}
