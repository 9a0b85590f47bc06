/*
 * Declares the link endpoints under /links, and defines query parameter names and default values
 * as constants so that annotations and callers share one spelling. listLinks, getDirectedLinks and
 * findContexts read data, putLink stores a link, and deleteLink removes matching links. In
 * listLinks the match parameters default to the wildcard "*". deleteLink declares no defaults, so
 * an omitted match parameter there arrives as null. Every Boolean flag defaults to the string
 * "false", which JAX-RS converts to Boolean.FALSE when the parameter is absent.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.names.FusionResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * No class-level media types are declared. listLinks, getDirectedLinks, putLink and findContexts
 * set JSON themselves, and deleteLink sets none.
 */
@ServiceName("links")
@Path("/links")
public interface LinkClientResource extends AbstractClientResource {
  /**
   * Query parameter for pattern matching {@link Link subjects}.
   */
  String SUBJECT_QUERY_PARAMETER = "subject";

  /**
   * Query parameter for pattern matching {@link Link objects}.
   */
  String OBJECT_QUERY_PARAMETER = "object";

  /**
   * Query parameter for pattern matching link types.
   */
  String LINK_TYPE_QUERY_PARAMETER = "linkType";

  /**
   * Names the one resource whose outgoing links getDirectedLinks returns. It has no default, so an
   * omitted value is null.
   */
  String RESOURCE_PARAMETER = "resource";

  /**
   * Shared by listLinks, getDirectedLinks and findContexts, and each of them defaults it to
   * BYPASS_CACHE_DEFAULT_VALUE.
   */
  String BYPASS_CACHE_PARAMETER = "bypassCache";

  /**
   * Read only by getDirectedLinks, which defaults it to SKIP_SHARED_GROUP_DEFAULT_VALUE.
   */
  String SKIP_SHARED_GROUP = "skipSharedGroup";

  /**
   * Query parameter for pattern matching {@link Link links} that only point to objects that the given resource
   * alone exclusively links to.
   */
  String EXCLUSIVE_PARAMETER = "exclusive";

  /**
   * Query parameter for understanding if link should be transitive or not.
   */
  String TRANSITIVE_PARAMETER = "transitive";

  /**
   * findContexts reads this as a Set of FusionResource. Each repeated value is converted under
   * JAX-RS parameter rules, and duplicates collapse. When the parameter is omitted, JAX-RS
   * supplies an empty set, the case the endpoint notes describe as evaluating against all apps.
   */
  String CONTEXTS_PARAMETER = "contexts";

  /**
   * Also read by findContexts as a Set of FusionResource. It follows the same conversion rules and
   * yields an empty set when omitted.
   */
  String RESOURCES_PARAMETER = "resources";

  /**
   * Wildcard query parameter argument.
   */
  String WILDCARD_QUERY_PARAMETER_VALUE = "*";

  /**
   * Default value for the {@link #BYPASS_CACHE_PARAMETER} query parameter.
   */
  String BYPASS_CACHE_DEFAULT_VALUE = "false";

  /**
   * Default value for the {@link #EXCLUSIVE_PARAMETER} query parameter.
   */
  String EXCLUSIVE_DEFAULT_VALUE = "false";

  /**
   * Default value for the {@link #TRANSITIVE_PARAMETER} query parameter.
   */
  String TRANSITIVE_DEFAULT_VALUE = "false";

  /**
   * Default value for the {@link #SKIP_SHARED_GROUP } parameter.
   */
  String SKIP_SHARED_GROUP_DEFAULT_VALUE = "false";

  /**
   * A bare GET /links matches every link, because all three match parameters fall back to "*". For
   * example, ?subject=a leaves object and linkType as "*", and transitive and bypassCache as
   * false.
   */
  @GET
  @ApiOperation(
          value = "Get all links, or links matching the given criteria",
          notes = "For the request body, an asterisk (*) can be used in place of an ID to indicate a wildcard"
  )
  @Produces(MediaType.APPLICATION_JSON)
  Collection<Link> listLinks(
          @ApiParam("Return only links with a matching subject")
          @QueryParam(SUBJECT_QUERY_PARAMETER)
          @DefaultValue(WILDCARD_QUERY_PARAMETER_VALUE)
          String subject,
          @ApiParam("Return only links with a matching object")
          @QueryParam(OBJECT_QUERY_PARAMETER)
          @DefaultValue(WILDCARD_QUERY_PARAMETER_VALUE)
          String object,
          @ApiParam("Return only links with a matching type")
          @QueryParam(LINK_TYPE_QUERY_PARAMETER)
          @DefaultValue(WILDCARD_QUERY_PARAMETER_VALUE)
          String linkType,
          @ApiParam("Return transitive links")
          @QueryParam(TRANSITIVE_PARAMETER)
          @DefaultValue(TRANSITIVE_DEFAULT_VALUE)
          Boolean transitive,
          @ApiParam("Bypass the cache and retrieve directly from storage")
          @QueryParam(BYPASS_CACHE_PARAMETER)
          @DefaultValue(BYPASS_CACHE_DEFAULT_VALUE)
          Boolean bypassCache)
          throws RESTError;

  /**
   * Served at /links/directed. resource has no default, so it is null when omitted. exclusive,
   * bypassCache and skipSharedGroup each default to false.
   */
  @GET
  @Path("directed")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Return outgoing links for the given resource",
          notes = "Exclusive means objects used by the given resource and not used by other resources."
  )
  Collection<Link> getDirectedLinks(
          @ApiParam(value = "Resource to get exclusive links for")
          @QueryParam(RESOURCE_PARAMETER)
          String resource,
          @QueryParam(EXCLUSIVE_PARAMETER)
          @DefaultValue(EXCLUSIVE_DEFAULT_VALUE)
          Boolean exclusive,
          @ApiParam("Bypass the cache and retrieve directly from storage")
          @QueryParam(BYPASS_CACHE_PARAMETER)
          @DefaultValue(BYPASS_CACHE_DEFAULT_VALUE)
          Boolean bypassCache,
          @ApiParam("Exclude shared group from retruned links")
          @QueryParam(SKIP_SHARED_GROUP)
          @DefaultValue(SKIP_SHARED_GROUP_DEFAULT_VALUE)
          Boolean skipSharedGroup
  ) throws RESTError;


  /**
   * PUT on the /links root with the link as a JSON body. A Link is returned as JSON.
   */
  @PUT
  @ApiOperation(value = "Link two objects together with a link type")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Link putLink(
          @ApiParam("JSON-formatted link definition that specifies the subject, object, and linkType")
                  Link link
  ) throws RESTError;

  /**
   * None of these parameters has a default, unlike in listLinks. An omitted one therefore reaches
   * the method as null rather than "*".
   */
  @DELETE
  @ApiOperation(
          value = "Delete links matching the provided criteria",
          notes = "For the request body, an asterisk (*) can be used in place of an ID to indicate a wildcard"
  )
  void deleteLink(
          @ApiParam("Delete only links with a matching subject")
          @QueryParam(SUBJECT_QUERY_PARAMETER)
          String subject,
          @ApiParam("Delete only links with a matching object")
          @QueryParam(OBJECT_QUERY_PARAMETER)
          String object,
          @ApiParam("Delete only links with a matching type")
          @QueryParam(LINK_TYPE_QUERY_PARAMETER)
          String linkType
  ) throws RESTError;

  /**
   * Served at /links/contexts. Both sets come from repeated query parameters, and the result maps
   * string keys to sets of FusionResource.
   */
  @GET
  @ApiOperation(
          value = "Get all Fusion app contexts from list of passed for each of resources passed",
          notes = "Don't pass contexts if you want to evaluate against all existing Fusion apps"
  )
  @Path("/contexts")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Set<FusionResource>> findContexts(
          @ApiParam("List of Fusion apps to check against")
          @QueryParam(CONTEXTS_PARAMETER)
                  Set<FusionResource> contexts,
          @ApiParam("List of Fusion apps to check against")
          @QueryParam(RESOURCES_PARAMETER)
                  Set<FusionResource> resources,
          @ApiParam("Bypass the cache and retrieve directly from storage")
          @QueryParam(BYPASS_CACHE_PARAMETER)
          @DefaultValue(BYPASS_CACHE_DEFAULT_VALUE)
                  Boolean bypassCache
  ) throws RESTError;
}
