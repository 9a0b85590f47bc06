package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.Bucket;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Client resource for /reports calls.
 */
@ServiceName("reports")
@Path("/reports")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ReportClientResource extends AbstractClientResource {

    /**
     * GET the reports for a given collection.
     */
    @GET
    @Path("{collection}")
    List<String> list(@PathParam("collection") String collection) throws Exception, RESTError;

    /**
     * Run the given report.
     */
    @POST
    @Path("{collection}/{report}")
    List<Bucket> run(@PathParam("collection") String collection, @PathParam("report") String report, String body) throws Exception, RESTError;


    /**
     * Gets the documents behind a report.
     *
     * @param collection The name of the collection
     * @param report The name of the report
     * @param token The token identifying the report result
     * @param rows The number of rows to return
     * @param start The pagination start offset
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/{report}/{token}")
    SearchAPI.SearchResponse.Response getDocuments(@PathParam("collection") String collection,
                                                    @PathParam("report") String report,
                                                    @PathParam("token") String token,
                                                    @QueryParam("rows") @DefaultValue("10") Integer rows,
                                                    @QueryParam("start") @DefaultValue("0") Integer start) throws Exception, RESTError;

}
