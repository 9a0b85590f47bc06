/*
 * Keeps collection-scoped query-profile URLs working by checking them and forwarding to
 * QueryProfileResource. The GET and form POST endpoints each pass a lambda naming the
 * QueryProfileResource call to doBackcompat. doBackcompat loads the profile and checks that the
 * URL's collection and request handler match it, and only then runs the lambda. Request params,
 * headers and the authorization context are injected fields that those lambdas read.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.QueryProfileBackcompatClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.query.QueryProfileCache;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import com.ixsadex.apollo.store.ItemReadStore;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@ServiceName("query-profile-backcompat")
@Path("/collections/{collection}/query-profiles")
public class QueryProfileBackcompatResource implements QueryProfileBackcompatClientResource {

  private final QueryProfileResource profileResource;
  private final QueryProfileCache queryProfileCache;
  /**
   * Injected per request by JAX-RS and read inside the forwarding lambdas, which run only after
   * the profile checks pass.
   */
  @Context
  RequestParams params;
  @Context
  HttpHeaders headers;
  @Context
  AuthorizationContext authContext;

  @Inject
  QueryProfileBackcompatResource(QueryProfileResource profileResource, QueryProfileCache queryProfileCache) {
    this.profileResource = profileResource;
    this.queryProfileCache = queryProfileCache;
  }

  @GET
  @Path("{profile}/{handler}")
  public WriteableResponse queryWithProfile(@PathParam("collection") String collectionId,
                                            @PathParam("profile") String profileId,
                                            @PathParam("handler") String solrRequestHandler) throws RESTError {
    // The URL's query parameters are forwarded unchanged; only the profile id from the path
    // identifies the target.
    return doBackcompat(collectionId, profileId, solrRequestHandler, resource -> resource.query(profileId, params, headers, authContext));
  }

  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Path("{profile}/{handler}")
  public WriteableResponse formQueryWithProfile(@PathParam("collection") String collectionId,
                                                @PathParam("profile") String profileId,
                                                @PathParam("handler") String solrRequestHandler,
                                                MultivaluedMap<String, String> formData) throws RESTError {
    // The form fields are forwarded as the POST body of the profile query.
    return doBackcompat(collectionId, profileId, solrRequestHandler, resource -> resource.queryWithPost(profileId, headers, authContext, formData));
  }

  /**
   * Runs the shared checks, then invokes the given call on the injected QueryProfileResource. Any
   * RESTError from that call propagates unchanged to the client.
   */
  private WriteableResponse doBackcompat(final String collectionId, final String profileId,
                                         final String solrRequestHandler,
                                         FusionTarget.CheckedCallable<QueryProfileResource, WriteableResponse, RESTError> responseCallable) throws RESTError {
    final ItemReadStore.ItemAndVersion<QueryProfile> profileItem;
    profileItem = queryProfileCache.getItem(profileId);
    // An unknown profile id gives 404 before any URL check is made.
    if (!profileItem.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownProfile);
    }

    final QueryProfile profile = profileItem.get();
    // make sure the profile is for the specified collection ...
    if (!profile.getCollectionId().equalsIgnoreCase(collectionId)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
              "Collection ID in URL (" + collectionId + ") does not match the Collection configured in the Query Profile");
    }

    // make sure the profile is for the specified request handler ...
    if (!StringUtils.strip(profile.getHandler(), "/").equalsIgnoreCase(solrRequestHandler)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
              "Request Handler in URL (" + solrRequestHandler + ") does not match the handler configured in the Query Profile");
    }

    // The profile resource resolves the profile again from the id and runs the query; the
    // collection and handler from the URL are not passed on.
    return responseCallable.apply(profileResource);
  }
}
