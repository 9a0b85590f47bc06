/*
 * Declares the REST interface of the recommendation service under /recommend, with one GET per
 * kind of recommendation for a collection: items for a query, queries for an item, items for an
 * item, and items for a user. Each result comes wrapped in RecommendationResponse, typed by the
 * kind of hit it holds. The items-for-user call has a default body that throws, so implementations
 * need not provide it. A bare POST endpoint and a change callback for the collection's feature
 * finish the interface.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("recommend")
@Path("/recommend")
public interface RecommendationClientResource extends AbstractClientResource {

    /**
     * rows and aggrRows are boxed Integers that default to 10 and 100, and aggrType defaults to
     * "*". The fq parameter may repeat in the query string, and each occurrence becomes one entry
     * of filterQueries; with none given, the list is empty.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForQuery")
    RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                                            @QueryParam("q") String query,
                                                            @QueryParam("rows") @DefaultValue("10") Integer rows,
                                                            @QueryParam("fq") List<String> filterQueries,
                                                            @QueryParam("aggrRows") @DefaultValue("100") Integer aggrRows,
                                                            @QueryParam("aggrType") @DefaultValue("*") String aggrType,
                                                            @QueryParam("debug") @DefaultValue("false") Boolean debug) throws RESTError;

    /**
     * Unlike getItemsForQuery, rows is a primitive int here, though it still binds as 10 when the
     * query string leaves it out.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/queriesForItem")
    RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                                          @QueryParam("docId") String docId,
                                                          @QueryParam("rows") @DefaultValue("10") int rows,
                                                          @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError;

    /**
     * Two limits apply beyond the row counts: shinglesLimit defaults to 20 and termsLimit to 30,
     * alongside aggrRows at 100 and rows at 10.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForItem")
    RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                                           @QueryParam("docId") String docId,
                                                           @QueryParam("shinglesLimit") @DefaultValue("20") int shinglesLimit,
                                                           @QueryParam("termsLimit") @DefaultValue("30") int termsLimit,
                                                           @QueryParam("aggrRows") @DefaultValue("100") int aggrRows,
                                                           @QueryParam("rows") @DefaultValue("10") int rows,
                                                           @QueryParam("aggrType") @DefaultValue("*") String aggrType) throws RESTError;

    /**
     * Items related to a user through the user's aggregated signals, as the aggregated documents.
     * The recommendation service itself does not serve it, so calling it there answers 501.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{collection}/itemsForUser")
    default RecommendationResponse<Map<String, Object>> getRelatedItems(@PathParam("collection") String collection,
                                                                        @QueryParam("userId") String userId,
                                                                        @QueryParam("aggrType") @DefaultValue("*") String aggrType,
                                                                        @QueryParam("rows") @DefaultValue("10") Integer rows) throws RESTError {
        // getClass() is the runtime class of the object the call reached, so the message names
        // whichever implementation kept this default rather than the interface.
        throw new RESTError(Response.Status.NOT_IMPLEMENTED, Errors.General,
            "Items for user are not served by " + getClass().getSimpleName());
    }

    /**
     * Takes no parameters and returns nothing, although it declares JSON for both the request and
     * the response.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    void postRecommendation() throws RESTError;

    /**
     * Called when the recommendations feature of a collection changes.
     */
    @POST
    @Path("_changed")
    @Consumes(MediaType.APPLICATION_JSON)
    void changeCallback(Feature feature) throws RESTError;
}
