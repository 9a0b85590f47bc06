/*
 * Forwards GET requests under /solrAdmin/{searchCluster}/ to the Solr of that search cluster and
 * returns Solr's response, using proxyGetRequest from AbstractProxyResource. The cluster id is
 * first checked against the search cluster cache, so an unknown id gets a 404 without contacting
 * Solr. Only GET is mapped here.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.InputStream;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Read-only pass-through to the Solr of a search cluster (admin pages, any collection), e.g.
 * GET /solrAdmin/default/admin/collections?action=LIST.
 */
@ServiceName(SolrAdminProxyResource.SERVICE_NAME)
@Path("/" + SolrAdminProxyResource.SERVICE_NAME)
public class SolrAdminProxyResource extends AbstractProxyResource {
  /**
   * A single constant feeds both the service name and the path annotation, so the two cannot drift
   * apart.
   */
  public static final String SERVICE_NAME = "solrAdmin";

  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrAdminProxyResource(SearchClusterComponent searchClusterComponent, ServiceInstanceFactory serviceInstanceFactory) {
    super(serviceInstanceFactory);
    this.searchClusterComponent = searchClusterComponent;
  }

  @GET
  @Path("{searchCluster}/{path:.*}")
  public Response proxyGetRequestToSolr(@PathParam("searchCluster") String searchClusterId,
                                        @PathParam("path") String path,
                                        @Context HttpHeaders headers,
                                        @Context UriInfo uriInfo,
                                        InputStream entity) throws Exception {
    // An id missing from the cache gets a bare 404 with no body, and no Solr client is built for
    // it.
    if (!searchClusterComponent.getSearchClusterCache().hasItem(searchClusterId)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(searchClusterId);
    // Hands the cluster's Jersey client, its Solr base URI, the full incoming request URI, the
    // captured path, the headers and the body to proxyGetRequest, and returns that Response
    // unchanged.
    return proxyGetRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrClient.getBaseUri(true), path, headers, entity);
  }
}
