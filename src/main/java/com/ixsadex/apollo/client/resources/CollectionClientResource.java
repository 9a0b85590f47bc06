/*
 * Declares the JSON REST interface of the collections service under /collections: listing,
 * creating, overwriting, reading and deleting collections, then listing, reading and overwriting
 * the features of one collection and reading its stats. JAX-RS annotations map each method to an
 * HTTP verb and a path below the class path, and the collection id comes from the {collection}
 * path segment. The writing calls that take an If-Match header fall back to the quoted value "-1"
 * when the caller sends none, so that parameter is never left unbound.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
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

@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface CollectionClientResource extends AbstractClientResource {

    /**
     * Only the collections the context may read.
     */
    @GET
    List<Collection> getCollections(@Context AuthorizationContext context) throws RESTError;

    /**
     * When the pipelines query parameter is missing it binds as true; the parameter itself carries
     * the deprecation mark, not the method.
     */
    @POST
    Collection createCollection(Collection collection,
                                @Deprecated @QueryParam("pipelines") @DefaultValue("true") Boolean createPipelines) throws RESTError;

    @PUT
    @Path("{collection}")
    Collection overwriteCollection(@PathParam("collection") String collectionId,
                                   @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                   Collection collection) throws RESTError;

    @GET
    @Path("{collection}")
    Collection getCollection(@PathParam("collection") String collectionId) throws RESTError;

    /**
     * Each of the three flags is false unless the query string sets it, e.g. DELETE
     * /collections/shop?solr=true sets only deleteFromSolr and leaves purge and deletePipelines
     * false.
     */
    @DELETE
    @Path("{collection}")
    void deleteCollection(@PathParam("collection") String collectionId,
                          @QueryParam("solr") @DefaultValue("false") Boolean deleteFromSolr,
                          @QueryParam("purge") @DefaultValue("false") Boolean purge,
                          @QueryParam("pipelines") @DefaultValue("false") Boolean deletePipelines,
                          @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

    @GET
    @Path("{collection}/features")
    List<Feature> listFeatures(@PathParam("collection") String collectionId) throws RESTError;

    @GET
    @Path("{collection}/features/{feature}")
    Feature getFeature(@PathParam("collection") String collectionId, @PathParam("feature") String featureId) throws RESTError;

    /**
     * The params body is a free-form JSON object of feature settings, and doCallback is true
     * unless the query string sets callback=false.
     */
    @PUT
    @Path("{collection}/features/{feature}")
    void overwriteFeature(@PathParam("collection") String collectionId,
                          @PathParam("feature") String featureId,
                          @QueryParam("callback") @DefaultValue("true") Boolean doCallback,
                          @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                          Map<String, Object> params) throws RESTError;

    @GET
    @Path("{collection}/stats")
    CollectionMetrics getCollectionMetrics(@PathParam("collection") String collectionId) throws RESTError;
}
