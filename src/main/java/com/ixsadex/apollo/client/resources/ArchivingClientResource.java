/*
 * Declares the /archive service for stored raw documents. HEAD and GET read a document's metadata
 * or content, and PUT saves a document together with its content type and parser details. Further
 * calls delete, reindex, replay, purge, and list purge candidates. Per-document calls name the
 * collection in the fusion-rda-col-id header, while the bulk calls take it as the colId query
 * parameter.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.archiving.ParsingContextMetadata;
import com.ixsadex.apollo.common.error.RESTError;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("archive")
@Path("/archive")
public interface ArchivingClientResource extends AbstractClientResource {

    String COLLECTION_ID = "colId";
    String DATASOURCE_ID = "dsId";
    String RAW_DOC_ID = "id";

    String LATEST_VERSION = "0";

    @HEAD
    @Path("{id}")
    @Produces({"application/*", "text/*"})
    Response getMetadata(@PathParam("id") String id,
                         @HeaderParam("fusion-rda-col-id") String collectionId,
                         @HeaderParam("fusion-rda-version") @DefaultValue(LATEST_VERSION) int version) throws RESTError;

    @GET
    @Path("{id}")
    @Produces({"application/*", "text/*"})
    Response getRawDocument(@PathParam("id") String id,
                            @HeaderParam("fusion-rda-col-id") String collectionId,
                            @HeaderParam("fusion-rda-version") @DefaultValue(LATEST_VERSION) int version) throws RESTError;

    /**
     * The body can be any media type and is read as an InputStream. A missing Content-Type header
     * falls back to application/octet-stream, and ParsingContextMetadata comes from the request
     * context.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    Response saveRawDocument(@PathParam("id") String id,
                             @HeaderParam("fusion-rda-col-id") String collectionId,
                             @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
                             @HeaderParam("fusion-rda-parser-id") String parserId,
                             @HeaderParam("fusion-rda-ip-id") String ipId,
                             @Context ParsingContextMetadata metadata,
                             InputStream body) throws RESTError;

    /**
     * DELETE on the root path takes no {id}; its scope comes only from the colId and dsId query
     * parameters.
     */
    @DELETE
    void delete(@QueryParam(COLLECTION_ID) String collectionId,
                @QueryParam(DATASOURCE_ID) String datasourceId) throws RESTError;

    @PUT
    @Path("{id}/reindex")
    void reindex(@PathParam("id") String id,
                 @HeaderParam("fusion-rda-col-id") String collectionId) throws RESTError;

    /**
     * Underscore-prefixed literal paths are matched ahead of the {id} template, so these POST
     * calls are never read as document IDs.
     */
    @POST
    @Path("_replay")
    void replay(@QueryParam(COLLECTION_ID) String collectionId) throws RESTError;

    @POST
    @Path("_replaySignals")
    void replaySignals(@QueryParam(COLLECTION_ID) String collectionId) throws RESTError;

    @POST
    @Path("_purge")
    void purge(@QueryParam(RAW_DOC_ID) String id,
               @QueryParam(COLLECTION_ID) String collectionId) throws RESTError;

    @POST
    @Path("_purgeCandidates")
    List<String> findPurgeVersionCandidates() throws RESTError;
}
