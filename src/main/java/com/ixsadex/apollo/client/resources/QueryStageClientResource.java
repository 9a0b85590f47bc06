package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.rest.RequestParams;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Client view of the query stage endpoints. Both test calls return the request together with the
 * response the stage produced.
 */
@ServiceName("query-stages")
@Path("/query-stages")
public interface QueryStageClientResource extends AbstractStageClientResource {
    /**
     * The full stage config is sent as the JSON body, so no saved instance is needed. collection
     * is null when the query parameter is absent.
     */
    @POST
    @Path("/test")
    @ApiOperation("Define a stage and perform a test query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    QueryRequestAndResponse testStage(
            @ApiParam("Collection ID") @QueryParam("collection") final String collection,
            @ApiParam("JSON-formatted stage configuration values") final StageConfig stageConfig,
            @Context final RequestParams requestParams,
            @Context final HttpHeaders headers
    ) throws RESTError;


    /**
     * GET with no body: the stage is found by the ID in the path instead of being sent.
     */
    @GET
    @Path("instances/{id}/test")
    @ApiOperation("Perform a test query")
    @Produces(MediaType.APPLICATION_JSON)
    QueryRequestAndResponse testStageInstance(
            @ApiParam("Stage ID") @PathParam("id") final String stageId,
            @ApiParam("Collection ID") @QueryParam("collection") final String collection,
            @Context final RequestParams requestParams,
            @Context final HttpHeaders headers
    ) throws RESTError;


    /**
     * Adds only a constructor; all behavior comes from StageConfigAdaptor.
     */
    class QueryStageEntityAdaptor extends StageConfigAdaptor {

        public QueryStageEntityAdaptor(final StageConfig delegate) {
            super(delegate);
        }
    }
}
