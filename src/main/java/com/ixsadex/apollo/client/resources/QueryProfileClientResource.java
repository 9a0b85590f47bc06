/*
 * Declares the JAX-RS contract for running queries by profile id and for submitting signals
 * against a profile. Query calls come in pairs under /query: one path pattern accepts any id, and
 * its twin requires the id to end in a slash, with a pair for GET and a pair for form-urlencoded
 * POST. Signals go to /query/{id}/signals either as JSON events or as pipeline documents, chosen
 * by Content-Type, and both forms take the same pipeline, commit and async options.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * SERVICE_NAME and PATH are interface constants read by these annotations, so changing PATH moves
 * every endpoint below.
 */
@ServiceName(QueryProfileClientResource.SERVICE_NAME)
@Path(QueryProfileClientResource.PATH)
@SuppressWarnings("UnusedReturnValue")
public interface QueryProfileClientResource {

  String SERVICE_NAME = "query-profiles";

  String PATH = "/query";

  /**
   * The pattern .* lets the id span slashes, so GET /query/shop/main?q=x binds id to shop/main.
   * Because .* can also end in a slash, an id such as p1/ matches both this template and the
   * querySolrj one.
   */
  @GET
  @Path("{id:.*}")
  @ApiOperation(value = "Run a query using the specified profile",
                notes = "Append a Solr query string to the request, as in '/api/apollo/" +
                        "query/<id>?<solrQuery>'")
  WriteableResponse query(@PathParam("id") @ApiParam("The profile's ID") String id,
                          @Context RequestParams params,
                          @Context HttpHeaders headers,
                          @Context AuthorizationContext authzCtx)
          throws RESTError;

  // Variant for ids ending in a slash
  @GET
  @Path("{id:.*[/]}")
  @ApiOperation(value = "Run a query using the specified profile",
                notes = "Append a Solr query string to the request, as in '/api/apollo/" +
                        "query/<id>?<solrQuery>'")
  WriteableResponse querySolrj(@PathParam("id") @ApiParam("The profile's ID") String id,
                               @Context RequestParams params,
                               @Context HttpHeaders headers,
                               @Context AuthorizationContext authzCtx)
          throws RESTError;

  /**
   * Form POST twin of query. The parameters arrive as the body map rather than through an injected
   * RequestParams, and the id uses the same .* pattern, which overlaps the next method's pattern
   * in the same way.
   */
  @POST
  @Path("{id:.*}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @ApiOperation(value = "Run a query using the specified profile",
                notes = "Use this method if the length of your query may exceed normal GET limitations.")
  WriteableResponse queryWithPost(@PathParam("id") @ApiParam("The profile's ID") String id,
                                  @Context HttpHeaders headers,
                                  @Context AuthorizationContext authzCtx,
                                  @ApiParam("Query parameters")
                                  MultivaluedMap<String, String> body)
          throws RESTError;

  /**
   * The pattern .*[/] requires the last character to be a slash, and that slash is inside the
   * captured group, so POST /query/p1/ binds id to p1/ rather than p1.
   */
  @POST
  @Path("{id:.*[/]}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @ApiOperation(value = "Run a query using the specified profile",
                notes = "Use this method if the length of your query may exceed normal GET limitations.")
  WriteableResponse queryWithPostSolrj(@PathParam("id") @ApiParam("The profile's ID") String id,
                                       @Context HttpHeaders headers,
                                       @Context AuthorizationContext authzCtx,
                                       @ApiParam("Query parameters")
                                       MultivaluedMap<String, String> body)
          throws RESTError;

  @POST
  @Path("{id}/signals")
  @Consumes(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Send one or more signals for indexing")
  void submitSignal(@PathParam("id")
                    @ApiParam("The profile's ID")
                    String id,
                    @Context HttpHeaders headers,
                    @Context AuthorizationContext authzCtx,
                    @Context RequestParams params,
                    @QueryParam("pipeline")
                    @ApiParam("An optional parameter to define a specific index pipeline to be " +
                              "used while indexing these signals. If none is defined, the pre-configured " +
                              "`_signals_ingest` pipeline will be used.  Note that the index pipeline " +
                              "must end with a Solr Indexer stage, and in this stage the " +
                              "`enforce_schema` property must be set to 'true'.")
                    String pipeline,
                    @QueryParam("commit")
                    @ApiParam("'True' to commit to Solr at the end of indexing.")
                    boolean commit,
                    @QueryParam("async") @DefaultValue("false")
                    @ApiParam("'True' to index signals in asynchronous mode, which issues an autoCommit " +
                              "and does not report failures.")
                    Boolean async,
                    @ApiParam("JSON-formatted signals data")
                    List<Event> signals)
          throws RESTError;

  /**
   * Same path and options as submitSignal; JAX-RS routes a POST here instead when its Content-Type
   * is application/vnd.ixsadex-document. The body can be bound to Iterable<PipelineDocument> only
   * if a MessageBodyReader for that media type is registered with the runtime.
   */
  @POST
  @Path("{id}/signals")
  @Consumes("application/vnd.ixsadex-document")
  @ApiOperation(value = "Send one or more signals for indexing, in pipeline document format")
  void submitSignalsAsPipelineDocuments(@PathParam("id")
                                        String id,
                                        @Context HttpHeaders headers,
                                        @Context AuthorizationContext authzCtx,
                                        @Context RequestParams params,
                                        @QueryParam("pipeline")
                                        @ApiParam("An optional parameter to define a specific index pipeline to be " +
                                                "used while indexing these signals. If none is defined, the pre-configured " +
                                                "`_signals_ingest` pipeline will be used.  Note that the index pipeline " +
                                                "must end with a Solr Indexer stage, and in this stage the " +
                                                "`enforce_schema` property must be set to 'true'.")
                                        String pipeline,
                                        @QueryParam("commit")
                                        @ApiParam("'True' to commit to Solr at the end of indexing.")
                                        boolean commit,
                                        @QueryParam("async") @DefaultValue("false")
                                        @ApiParam("'True' to index signals in asynchronous mode, which issues an autoCommit " +
                                                "and does not report failures.")
                                        Boolean async,
                                        @ApiParam("pipeline-document-formatted signals data")
                                        Iterable<PipelineDocument> signals)
          throws RESTError;
}
