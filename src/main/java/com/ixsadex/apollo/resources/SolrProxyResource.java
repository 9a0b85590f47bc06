/*
 * Forwards GET, POST, PUT and DELETE requests under /solr/{collection}/... to the Solr cluster
 * that holds the named collection. Each handler first looks up the collection, then passes its
 * search cluster id and the request's collection and shards query parameters to the authorization
 * component. It then prefixes the remaining path with a Solr collection or partition name and
 * hands the call to the matching inherited proxy method, using the Jersey client and base URI of
 * the collection's SolrClient. GET requests to luke paths and POST requests to update paths
 * consult the collection's document assignment strategy, so they reach partitions rather than the
 * configured Solr name.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(SolrProxyResource.SERVICE_NAME)
@Path(SolrProxyResource.PATH)
public class SolrProxyResource extends AbstractProxyResource {
  /**
   * Obtained through getClass() on an instance field, so a subclass logs under its own class name
   * rather than this one.
   */
  protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
  
  public static final String SERVICE_NAME = "solr";
  public static final String PATH = "/" + SERVICE_NAME;
  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final SolrAuthorizationComponent solrAuthzComponent;

  @Inject
  public SolrProxyResource(final SearchClusterComponent searchClusterComponent,
                           final ServiceInstanceFactory serviceInstanceFactory,
                           final SolrAuthorizationComponent solrAuthzComponent,
                           final CollectionComponent collectionComponent) {
    super(serviceInstanceFactory);
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.solrAuthzComponent = solrAuthzComponent;
  }

  /**
   * A bare GET on /solr answers 200 with no body, without any collection lookup, authorization
   * check or call to Solr.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response ok() {
    return Response.status(Response.Status.OK).build();
  }

  /**
   * The {path:.*} template lets the captured remainder span slashes, so /solr/logs/admin/luke
   * yields collectionId "logs" and path "admin/luke".
   */
  @Path("{collection}/{path:.*}")
  @GET
  public Response proxyRequestToSolr(@PathParam("collection") String collectionId,
                                     @PathParam("path") String path,
                                     @Context HttpHeaders headers,
                                     @Context UriInfo uriInfo,
                                     @Context AuthorizationContext context,
                                     InputStream entity) throws Exception {

    // An unknown collection id returns 404 before authorization runs or any Solr client is
    // resolved.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(404).build();
    }
    
    // MultivaluedMap.getFirst returns null when a query parameter is absent, so the authorization
    // component can receive null for collection, shards or both.
    this.solrAuthzComponent.checkSolrCollectionAndShardsParams(
        collection.get().searchClusterId, 
        uriInfo.getQueryParameters().getFirst("collection"), 
        uriInfo.getQueryParameters().getFirst("shards"),
        context);
    
    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);
    String solrCollectionName = collection.get().solrParams.name;
    
    // The match is a substring test anywhere in the path. The partition chosen is the
    // second-to-last when there are several, the only one when there is one, and the configured
    // name when the list is empty. For example, partitions [p1, p2, p3] route the request to p2.
    if (path.contains("/luke")) {
      DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
      List<String> partitions = das.getPartitions(true);
      if (!partitions.isEmpty()) {
        solrCollectionName = (partitions.size() > 1) ? partitions.get(partitions.size()-2) : partitions.get(0);
      }
    }

    // With a Solr name of "logs_v1" and path "admin/luke", the forwarded path becomes
    // "logs_v1/admin/luke".
    path = solrCollectionName + "/" + path;

    // The original request URI goes along with the rebuilt path, so the inherited proxy method has
    // both the incoming URI and the target location.
    Response resp = proxyGetRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    return resp;
  }

  @Path("{collection}/{path:.*}")
  @POST
  public Response proxyPostRequestToSolr(@PathParam("collection") String collectionId, @PathParam("path") String path,
                                         @Context HttpHeaders headers, @Context UriInfo uriInfo,
                                         @Context AuthorizationContext context, InputStream entity) throws Exception {

    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(404).build();
    }


    this.solrAuthzComponent.checkSolrCollectionAndShardsParams(
        collection.get().searchClusterId,
        uriInfo.getQueryParameters().getFirst("collection"),
        uriInfo.getQueryParameters().getFirst("shards"),
        context);

    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);
    
    // Only paths beginning with "update", such as "update/json", take the partition branch; a path
    // like "admin/update" falls through to the plain branch below.
    if (path.startsWith("update")) {      
      DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
      List<String> partitions = das.getPartitions(true);
      
      if (partitions.size() > 1) {
        // The body is buffered fully in memory because the incoming stream can be read only once,
        // while every partition must receive the same bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        byte[] aby = new byte[2048];
        while ((read = entity.read(aby)) != -1) {
          baos.write(aby, 0, read);
        }
        byte[] inputBytes = baos.toByteArray();
        Response resp = null;
        Response errorResponse = null;
        // Partitions are sent to one after another, in list order, and a failing partition does
        // not stop the remaining ones from being sent.
        for (String part : partitions) {
          String partitionPath = part + "/" + path;
          // A fresh stream over the shared byte array is created for each partition, so each
          // request reads the body from its start.
          ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
          resp = proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, headers, bais);
          LOG.info("Request to partition {}/update returned response: {}", part, resp);
          // A later error overwrites an earlier one, so the last failing response is kept. For
          // example, statuses 200, 500, 404 return the 404 response.
          if (resp.getStatus() >= 400) {
            errorResponse = resp;
          }
        }
        // With no status of 400 or above, the response from the last partition in the list is
        // returned.
        return errorResponse != null ? errorResponse : resp;
      } else {
        // use the one partition name if there is only one, or the original collection name if no partitions exist yet
        String partitionPath = ((partitions.isEmpty() ? collection.get().solrParams.name : partitions.get(0)) + "/" + path);
        Response resp = proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, headers, entity);
        return resp;
      }
    } else {
      // normal (non-update) path and so no partition logic
      path = collection.get().solrParams.name + "/" + path; 
      Response resp = proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
      return resp;
    }
  }

  @Path("{collection}/{path:.*}")
  @PUT
  public Response proxyPutRequestToSolr(@PathParam("collection") String collectionId,
                                        @PathParam("path") String path,
                                        @Context HttpHeaders headers,
                                        @Context UriInfo uriInfo,
                                        @Context AuthorizationContext context,
                                        InputStream entity) throws Exception {

    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(404).build();
    }

    this.solrAuthzComponent.checkSolrCollectionAndShardsParams(
        collection.get().searchClusterId,
        uriInfo.getQueryParameters().getFirst("collection"),
        uriInfo.getQueryParameters().getFirst("shards"),
        context);

    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);
    // PUT skips partition logic and always targets the collection's configured Solr name.
    path = collection.get().solrParams.name + "/" + path;

    Response resp = proxyPutRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    return resp;
  }

  @Path("{collection}/{path:.*}")
  @DELETE
  public Response proxyDeleteRequestToSolr(@PathParam("collection") String collectionId,
                                           @PathParam("path") String path,
                                           @Context HttpHeaders headers,
                                           @Context UriInfo uriInfo,
                                           @Context AuthorizationContext context,
                                           InputStream entity) throws Exception {

    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      return Response.status(404).build();
    }

    this.solrAuthzComponent.checkSolrCollectionAndShardsParams(
        collection.get().searchClusterId,
        uriInfo.getQueryParameters().getFirst("collection"),
        uriInfo.getQueryParameters().getFirst("shards"),
        context);

    SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
    String solrUrl = solrClient.getBaseUri(true);
    // DELETE, like PUT, prefixes only the configured Solr name and consults no partitions.
    path = collection.get().solrParams.name + "/" + path;

    Response resp = proxyDeleteRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers);
    return resp;
  }
  
}
