package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Method paths are appended to this root. For example, GET
 * /query-pipelines/p1/collections/c1/select?q=x binds pipelineId to p1, collection to c1 and
 * handler to select. Each template segment uses the default one-segment pattern, so none of the
 * three values can contain a slash.
 */
@ServiceName("query-pipelines")
@Path("/query-pipelines")
public interface QueryPipelineClientResource extends
        AbstractPipelineClientResource<QueryPipelineDefinition> {

  @GET
  @Produces({"application/*", "text/*"})
  @Path("{id}/collections/{collection}/{handler}")
  @ApiOperation(value = "Send a query through a pipeline",
                notes = "Append a Solr query string to the request, as in '/api/apollo/" +
                        "query-pipelines/<id>/collections/<collectionName>/<handler>?<solrQuery>'")
  WriteableResponse query(@PathParam("id")
                          @ApiParam("A pipeline ID")
                          String pipelineId,
                          @PathParam("collection")
                          @ApiParam("The name of a collection")
                          String collection,
                          @PathParam("handler")
                          @ApiParam("The name of a Solr request handler")
                          @ExternalDocs(value = "See the Solr documentation",
                                        url   = "https://cwiki.apache.org/confluence/display/solr/" +
                                                "RequestHandlers+and+SearchComponents+in+SolrConfig#" +
                                                "RequestHandlersandSearchComponentsinSolrConfig-RequestHandlers")
                          String handler,
                          @Context RequestParams requestParams,
                          @Context HttpHeaders httpHeaders,
                          @Context AuthorizationContext authzCtx)
          throws RESTError, IOException;

  /**
   * Chosen for a POST whose Content-Type is application/x-www-form-urlencoded. JAX-RS fills the
   * unannotated MultivaluedMap from the form body and keeps every value of a repeated key, so
   * fq=b&fq=c yields fq mapped to [b, c]. Unlike query, no RequestParams is injected, so that map
   * is the only parameter source declared here.
   */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces({"application/*", "text/*"})
  @Path("{id}/collections/{collection}/{handler}")
  @ApiOperation(value = "Send a query through a pipeline",
                notes = "Use this method if the length of your query exceeds normal GET limitations.  " +
                        "Append a Solr query string to the request, as in " +
                        "'/api/apollo/query-pipelines/<id>/collections/<collectionName>/<handler>?<solrQuery>'")
  WriteableResponse queryWithPost(@PathParam("id")
                                  @ApiParam("A pipeline ID")
                                  String pipelineId,
                                  @PathParam("collection")
                                  @ApiParam("The name of a collection")
                                  String collection,
                                  @PathParam("handler")
                                  @ExternalDocs(value = "See the Solr documentation",
                                                url   = "https://cwiki.apache.org/confluence/display/solr/" +
                                                        "RequestHandlers+and+SearchComponents+in+SolrConfig#" +
                                                        "RequestHandlersandSearchComponentsinSolrConfig-RequestHandlers")
                                  @ApiParam("The name of a Solr request handler")
                                  String handler,
                                  @Context
                                  @ApiParam("HTTP headers")
                                  HttpHeaders httpHeaders,
                                  @Context
                                  @ApiParam("The authorization context")
                                  AuthorizationContext authzCtx,
                                  @ApiParam("Query parameters")
                                  MultivaluedMap<String, String> formParams)
          throws RESTError, IOException;

  /**
   * Chosen when the Content-Type is application/json. The body is handed over as a raw InputStream
   * rather than bound to a type, so JAX-RS does not parse the JSON and the stream can be read only
   * once. RequestParams is injected as well, so URL parameters can accompany the body. A POST
   * whose Content-Type matches none of the three POST variants is rejected by JAX-RS with 415
   * Unsupported Media Type.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({"application/*", "text/*"})
  @Path("{id}/collections/{collection}/{handler}")
  @ApiOperation(value = "Send a query through a pipeline",
                notes = "Use this method if the length of your query exceeds normal GET limitations.  " +
                        "Append a Solr query string to the request, as in " +
                        "'/api/apollo/query-pipelines/<id>/collections/<collectionName>/<handler>?<solrQuery>'")
  WriteableResponse queryWithJSON(@PathParam("id")
                                  @ApiParam("A pipeline ID")
                                  String pipelineId,
                                  @PathParam("collection")
                                  @ApiParam("The name of a collection")
                                  String collection,
                                  @PathParam("handler")
                                  @ExternalDocs(value = "See the Solr documentation",
                                                url   = "https://cwiki.apache.org/confluence/display/solr/" +
                                                        "RequestHandlers+and+SearchComponents+in+SolrConfig#" +
                                                        "RequestHandlersandSearchComponentsinSolrConfig-RequestHandlers")
                                  @ApiParam("The name of a Solr request handler")
                                  String handler,
                                  @Context
                                  @ApiParam("HTTP headers")
                                  HttpHeaders httpHeaders,
                                  @Context
                                  @ApiParam("The authorization context")
                                  AuthorizationContext authzCtx,
                                  @Context
                                  @ApiParam("Query parameters")
                                  RequestParams requestParams,
                                  @ApiParam("Query parameters")
                                  InputStream json)
          throws RESTError, IOException;

  /**
   * Same parameter layout as queryWithJSON, but chosen only for Content-Type audio/wav; another
   * audio type such as audio/x-wav matches none of these methods. The InputStream carries the raw
   * bytes undecoded and, like the JSON stream, can be read only once.
   */
  @POST
  @Consumes("audio/wav")
  @Produces({"application/*", "text/*"})
  @Path("{id}/collections/{collection}/{handler}")
  @ApiOperation(value = "Send a query through a pipeline",
                notes = "Use this method if the length of your query exceeds normal GET limitations.  " +
                        "Append a Solr query string to the request, as in " +
                        "'/api/apollo/query-pipelines/<id>/collections/<collectionName>/<handler>?<solrQuery>'")
  WriteableResponse queryWithAudio(@PathParam("id")
                                   @ApiParam("A pipeline ID")
                                   String pipelineId,
                                   @PathParam("collection")
                                   @ApiParam("The name of a collection")
                                   String collection,
                                   @PathParam("handler")
                                   @ExternalDocs(value = "See the Solr documentation",
                                                 url   = "https://cwiki.apache.org/confluence/display/solr/" +
                                                         "RequestHandlers+and+SearchComponents+in+SolrConfig#" +
                                                         "RequestHandlersandSearchComponentsinSolrConfig-RequestHandlers")
                                   @ApiParam("The name of a Solr request handler")
                                   String handler,
                                   @Context
                                   @ApiParam("HTTP headers")
                                   HttpHeaders httpHeaders,
                                   @Context
                                   @ApiParam("The authorization context")
                                   AuthorizationContext authzCtx,
                                   @Context
                                   @ApiParam("Query parameters")
                                   RequestParams requestParams,
                                   @ApiParam("Query parameters")
                                   InputStream audioStream)
          throws RESTError, IOException;
}
