package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@ServiceName(IndexProfileClientResource.SERVICE_NAME)
@Path(IndexProfileClientResource.PATH)
public interface IndexProfileClientResource {

    /**
     * These differ from the CRUD resource's index-profiles and /index-profiles, so indexing
     * requests and profile management go to different paths.
     */
    public static final String SERVICE_NAME = "index-profiles";
    public static final String PATH = "/index";


    @POST
    @Path("{id}")
    @ApiOperation("Index a document using an index profile")
    @Consumes({
            "application/vnd.ixsadex-document",
            "application/vnd.solr-document"})
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    IndexPipelineStatResponse indexPipelineDocument(
            @ApiParam("The ID of the index profile to use") @PathParam("id") String id,
            @ApiParam("If true, documents are not sent to Solr for indexing; the solr-index stage will be skipped")
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @ApiParam("If true, return the list of documents indexed; otherwise no output is returned when the pipeline has finished")
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @ApiParam("The maximum number of documents to list in the output")
            @QueryParam("echoMaxCount") @DefaultValue(IndexPipelineClientResource.DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("stats") @DefaultValue(IndexPipelineClientResource.DEFAULT_STATS_VALUE) Boolean stats,
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @ApiParam("A PipelineDocument or Solr XML document") Iterable<PipelineDocument> pipelineDocuments,
            @Context RequestParams requestParams,
            @Context AuthorizationContext authorizationContext
    ) throws RESTError, IOException;


    /**
     * Raw-stream fallback for every other Content-Type. The header is bound as a MediaType parsed
     * by JAX-RS and has no DefaultValue, so a request without Content-Type gives null here instead
     * of the application/octet-stream the pipeline index method uses. Unlike that method, echo
     * defaults to true and echoMaxCount to "100" rather than "-1".
     */
    @POST
    @Path("{id}")
    @ApiOperation("Index a document using an index profile")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    IndexPipelineStatResponse index(
            @ApiParam("The ID of the index profile to use") @PathParam("id") String id,
            @ApiParam("The media type of the entity body")
            @ExternalDocs(value="See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html")
            @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType contentType,
            @ApiParam("If true, documents are not sent to Solr for indexing; the solr-index stage will be skipped")
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @ApiParam("If true, return the list of documents indexed; otherwise no output is returned when the pipeline has finished")
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @ApiParam("The maximum number of documents to list in the output")
            @QueryParam("echoMaxCount") @DefaultValue(IndexPipelineClientResource.DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("stats") @DefaultValue(IndexPipelineClientResource.DEFAULT_STATS_VALUE) Boolean stats,
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @ApiParam("A PipelineDocument or Solr XML document") InputStream inputStream,
            @Context RequestParams requestParams,
            @Context AuthorizationContext authorizationContext,
            @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName
    ) throws RESTError, IOException;

    /**
     * Accepts JSON as well as ixsadex documents but, unlike the pipeline debug endpoint, not
     * solr documents.
     */
    @POST
    @Path("{id}/debug")
    @ApiOperation(value = "Index a document using an index profile; display debug information", notes = "This endpoint returns additional information on the state of the document after each stage")
    @Consumes({
            "application/vnd.ixsadex-document",
            MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    IndexPipelineClientResource.IndexPipelineDebugResponse debug(
            @ApiParam("The ID of the index profile to use") @PathParam("id") String id,
            @ApiParam("If true, documents are not sent to Solr for indexing; the solr-index stage will be skipped")
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @ApiParam("If true, return the list of documents indexed; otherwise no output is returned when the pipeline has finished")
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @ApiParam("The maximum number of documents to list in the output")
            @QueryParam("echoMaxCount") @DefaultValue(IndexPipelineClientResource.DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @ApiParam("If true, documents are buffered before sending to Solr; this is an asynchronous mode and may give faster performance when indexing a large number of documents")
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @ApiParam("A PipelineDocument or JSON document") Iterable<PipelineDocument> pipelineDocuments,
            @Context RequestParams requestParams,
            @Context AuthorizationContext authorizationContext
    ) throws RESTError, IOException;
}
