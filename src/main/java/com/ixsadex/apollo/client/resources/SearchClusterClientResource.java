/*
 * Declares the JSON REST interface of the search cluster service under /searchCluster. It lists
 * clusters, reads one by id, creates one with POST or creates or replaces one by id with PUT, and
 * reads system information of a cluster's Solr nodes. Both writing calls validate by default,
 * because their validate flag is true unless the query string sets it false.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.solr.client.InfoAPI;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SearchClusterClientResource extends AbstractClientResource {

    /**
     * The return type is java.util.Collection, as imported here, not the collection model used by
     * the collections service.
     */
    @GET
    Collection<SearchCluster> listSearchClusters() throws RESTError;

    @GET
    @Path("{id}")
    SearchCluster getSearchCluster(@PathParam("id") String id) throws RESTError;

    /**
     * @param validate check that the cluster can be reached before saving it
     */
    @POST
    SearchCluster createSearchCluster(SearchCluster searchCluster,
                                      @QueryParam("validate") @DefaultValue("true") boolean validate) throws RESTError;

    /**
     * The If-Match header falls back to the quoted value "-1" when absent. validate is a primitive
     * boolean that defaults to true, as in createSearchCluster.
     */
    @PUT
    @Path("{id}")
    SearchCluster createOrUpdateSearchCluster(@PathParam("id") String id,
                                              @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                              SearchCluster searchCluster,
                                              @QueryParam("validate") @DefaultValue("true") boolean validate) throws RESTError;

    /**
     * System information of the cluster's Solr nodes, keyed by node name.
     *
     * @param node          only this node, or all nodes when null
     * @param liveNodesOnly skip nodes that are down
     */
    @GET
    @Path("{id}/info/system")
    Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id,
                                                  @QueryParam("node") String node,
                                                  @QueryParam("live") @DefaultValue("true") boolean liveNodesOnly) throws RESTError;
}
