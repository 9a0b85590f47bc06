/*
 * Accepts documents posted to an index profile and forwards them to the index pipeline resource.
 * Each endpoint first resolves the profile id through a read-only cache, returning 404 if it is
 * absent. It then takes the profile's pipeline id and collection id and calls the matching
 * IndexPipelineResource method, which does the processing and builds the response. Three routes
 * exist: already parsed documents, a raw input stream that the pipeline parses, and a debug run
 * over parsed documents.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.pipeline.index.IndexProfileCache;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.store.ItemReadStore;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource for indexing documents through Index Profiles
 */
@ServiceName("index-profiles")
@Path("/index")
public class IndexProfileResource implements IndexProfileClientResource {
  /**
   * Used to obtain an IndexPipelineResource instance through the JAX-RS container, so that
   * resource gets its own injected fields rather than being built with new.
   */
  @Context
  private ResourceContext rc;

  /**
   * Profiles are only read from here; writes go through the CRUD resource.
   */
  final private IndexProfileCache indexProfileCache; // it's a cache ... not a write friendly store

  @Inject
  public IndexProfileResource(final IndexProfileCache indexProfileCache) {
    this.indexProfileCache = indexProfileCache;
  }

  /**
   * Picked for the document media types; the JSON qs=1.0 gives it preference when content
   * negotiation also matches the wildcard index route.
   */
  @POST
  @Path("{id}")
  @Consumes({ "application/vnd.ixsadex-document", "application/vnd.solr-document" })
  @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
  public IndexPipelineStatResponse indexPipelineDocument(final @PathParam(value = "id") String profileId,
      final @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      final @QueryParam("echo") @DefaultValue("true") Boolean echo,
      final @QueryParam("echoMaxCount") @DefaultValue("100") Integer echoMaxCount,
      final @QueryParam("stats") @DefaultValue("false") Boolean stats,
      final @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr, final Iterable<PipelineDocument> documents,
      final @Context RequestParams params, final @Context AuthorizationContext context)
          throws RESTError, IOException {
    // Fails with NOT_FOUND before any pipeline work when the profile id is unknown.
    final IndexProfile indexProfile = getOrThrow(profileId);
    final IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);

    // call the index pipeline service to process the docs
    final IndexPipelineStatResponse response = pipelineResource.indexPipelineDocument(indexProfile.getPipelineId(),
        indexProfile.getCollectionId(), simulate, echo, echoMaxCount, stats, bufferDocsForSolr, null, null, null, null, documents, params);
    // The pipeline's response is returned unchanged; the four nulls in the call fill pipeline
    // arguments this route does not set.
    return response;
  }

  /**
   * Fallback for any other content type: the body is passed on as a raw stream for the pipeline to
   * parse, with the request Content-Type as a format hint.
   */
  @POST
  @Path("{id}")
  @Consumes("*/*")
  @Produces({ "application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document; qs=0.9" })
  public IndexPipelineStatResponse index(final @PathParam(value = "id") String profileId, final @HeaderParam("Content-Type") MediaType contentType,
                                          final @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                          final @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                          final @QueryParam("echoMaxCount") @DefaultValue("100") Integer echoMaxCount,
                                          final @QueryParam("stats") @DefaultValue("false") Boolean stats,
                                          final @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                          final InputStream entityStream,
                                          final @Context RequestParams params,
                                          final @Context AuthorizationContext context,
                                          final @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName)
                                           throws RESTError, IOException {
    IndexProfile indexProfile = getOrThrow(profileId);
    // The parser id is taken from the request parameter, else the profile's parser, else
    // "_system"; for example, with no parserId parameter and a profile parser of null the pipeline
    // receives "_system". skipParsing defaults to false and autoDetectFormat to true, both read as
    // text and converted with Boolean.valueOf, so any value other than "true" (case-insensitive)
    // counts as false. A missing Content-Type header is passed as null.
    IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);

    // call the index pipeline service
    final IndexPipelineStatResponse response = pipelineResource.index(indexProfile.getPipelineId(), indexProfile.getCollectionId(),
            simulate, echo, echoMaxCount, stats, bufferDocsForSolr,
            null, null, null, null,
            params.getFirst("stageId"), params.getFirst("parserId", indexProfile.getParser() != null ? indexProfile.getParser() : "_system"), Boolean.valueOf(params.getFirst("skipParsing", "false")),
            Boolean.valueOf(params.getFirst("autoDetectFormat", "true")),
            contentType != null ? contentType.toString() : null, params, entityStream, contentSourceName);
    return response;
  }

  /**
   * Runs the profile's pipeline in debug mode over parsed documents; unlike the other routes it
   * takes no stats flag.
   */
  @POST
  @Path("{id}/debug")
  @Consumes({ "application/vnd.ixsadex-document", MediaType.APPLICATION_JSON })
  @Produces({ "application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document; qs=0.9" })
  public IndexPipelineClientResource.IndexPipelineDebugResponse debug(final @PathParam(value = "id") String profileId,
      final @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
      final @QueryParam("echo") @DefaultValue("true") Boolean echo,
      final @QueryParam("echoMaxCount") @DefaultValue("100") Integer echoMaxCount,
      final @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr, final Iterable<PipelineDocument> documents,
      final @Context RequestParams params, final @Context AuthorizationContext context)
          throws RESTError, IOException {
    final IndexProfile indexProfile = getOrThrow(profileId);
    final IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);

    // call the index pipeline service to process the docs
    return pipelineResource.debugPipelineDocument(indexProfile.getPipelineId(),
        indexProfile.getCollectionId(), simulate, echo, echoMaxCount, bufferDocsForSolr, null, null, null, null, documents, params);
  }

  /**
   * Looks the id up in the cache and unwraps it, turning absence into a NOT_FOUND RESTError with
   * the UnknownProfile code.
   */
  private IndexProfile getOrThrow(final String profileId) throws RESTError {
    final ItemReadStore.ItemAndVersion<IndexProfile> profile = indexProfileCache.getItem(profileId);
    if (!profile.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownProfile, "No Pipeline with id: '" + profileId + "'");
    }

    return profile.get();
  }
}
