/*
 * Declares two endpoints that run a query for a collection through a named profile and Solr
 * handler, both at /collections/{collection}/query-profiles/{profile}/{handler} and told apart
 * only by HTTP verb. This interface extends no base contract.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@ServiceName("query-profile-backcompat")
@Path("/collections/{collection}/query-profiles")
public interface QueryProfileBackcompatClientResource {

  /**
   * The signature takes only the three path segments, so no query-string parameter or injected
   * context is passed to it.
   */
  @GET
  @Path("{profile}/{handler}")
  WriteableResponse queryWithProfile(@PathParam("collection") String collection,
                                     @PathParam("profile") String profile,
                                     @PathParam("handler") String handler)
          throws RESTError;

  /**
   * Form-urlencoded POST; the body map holds every form field, with all the values of a repeated
   * key.
   */
  @POST
  @Path("{profile}/{handler}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  WriteableResponse formQueryWithProfile(@PathParam("collection") String collection,
                                         @PathParam("profile") String profile,
                                         @PathParam("handler") String handler,
                                         MultivaluedMap<String, String> body)
          throws RESTError;
}
