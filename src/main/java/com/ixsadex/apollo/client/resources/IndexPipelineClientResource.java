package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexPipelineInputDoc;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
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
import javax.ws.rs.core.MultivaluedMap;

@ServiceName("index-pipelines")
@Path("/index-pipelines")
public interface IndexPipelineClientResource extends AbstractPipelineClientResource<IndexPipelineDefinition> {

    /**
     * Defaults are Strings because DefaultValue takes only a compile-time String; JAX-RS converts
     * them to the Boolean or Integer parameter type when the query parameter is absent.
     */
    public static final String DEFAULT_ECHO_VALUE = "false";
    public static final String DEFAULT_ECHO_MAX_COUNT_VALUE = "100";
    /**
     * The raw-stream index methods default echoMaxCount to this "-1" value, while the
     * document-body and debug methods default it to "100", so the two kinds send different values
     * when the caller omits it.
     */
    public static final String ALL_ECHO_MAX_COUNT_VALUE = "-1";
    public static final String DEFAULT_STATS_VALUE = "false";
    public static final String DEFAULT_PARSER_VALUE = "_system";

    @POST
    @Path("{id}/collections/{collection}/index")
    @ApiOperation("Submit a set of documents to an index pipeline")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    IndexPipelineStatResponse index(
            @PathParam("id") String indexPipelineId,
            @PathParam("collection") String collectionId,
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @QueryParam("echo") @DefaultValue(DEFAULT_ECHO_VALUE) Boolean echo,
            @QueryParam("echoMaxCount") @DefaultValue(ALL_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("stats") @DefaultValue(DEFAULT_STATS_VALUE) Boolean stats,
            @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("eventsCollection") String eventsCollection,
            @QueryParam("eventsPipeline") String eventsPipeline,
            @QueryParam("eventTypes") String eventTypes,
            @QueryParam("stageId") @Deprecated String stageId,
            @QueryParam("parserId") String parserId,
            @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
            @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue("application/octet-stream") String mimeType,
            @Context RequestParams requestParams,
            InputStream inputStream,
            @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName
    ) throws RESTError, IOException;

    /**
     * Sits on its own reindex path, so it does not negotiate with the index methods; it accepts
     * any Content-Type and takes only parsing and buffering options, with no simulate, echo, stats
     * or events parameters.
     */
    @POST
    @Path("{id}/collections/{collection}/reindex")
    @ApiOperation("Reindex raw document")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineStatResponse reIndex(
            @PathParam("id") String indexPipelineId,
            @PathParam("collection") String collectionId,
            @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("parserId") String parserId,
            @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
            @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue("application/octet-stream") String mimeType,
            @Context RequestParams requestParams,
            InputStream inputStream,
            @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName
    ) throws RESTError, IOException;

    /**
     * Takes a JSON array of IndexPipelineInputDoc bodies on its own path and returns a list of
     * stat responses rather than one; it has no query options.
     */
    @POST
    @Path("{id}/collections/{collection}/indexMultiple")
    @ApiOperation("Submit a set of documents to an index pipeline")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    @SuppressWarnings("unused")
    List<IndexPipelineStatResponse> indexMultiple(
            @PathParam("id") String pipelineName,
            @PathParam("collection") String collectionName,
            List<IndexPipelineInputDoc> inputDocs
    ) throws RESTError, IOException;

    @POST
    @ApiOperation("index documents but do not generate any statistical processing data")
    @Path("{id}/collections/{collection}/index")
    @Consumes("*/*")
    @Produces({
            "application/vnd.ixsadex-document; qs=0.95",
            "application/vnd.solr-document; qs=0.9"})
    Iterable<PipelineDocument> indexNoStats(
            @PathParam("id") String idxPipelineId,
            @PathParam("collection") String collection,
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @QueryParam("echo") @DefaultValue(DEFAULT_ECHO_VALUE) Boolean echo,
            @QueryParam("echoMaxCount") @DefaultValue(ALL_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("eventsCollection") String eventsCollection,
            @QueryParam("eventsPipeline") String eventsPipeline,
            @QueryParam("eventTypes") String eventTypes,
            @QueryParam("stageId") @Deprecated String stageId,
            @QueryParam("parserId") String parserId,
            @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
            @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue("application/octet-stream") String mimeType,
            @Context RequestParams requestParams,
            InputStream inputStream,
            @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName) throws RESTError, IOException;

    @POST
    @ApiOperation("index pipeline documents")
    @Path("{id}/collections/{collection}/index")
    @Consumes({
            "application/vnd.ixsadex-document",
            "application/vnd.solr-document"})
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    IndexPipelineStatResponse indexPipelineDocument(
            @PathParam("id") String idxPipelineId,
            @PathParam("collection") String collection,
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @QueryParam("echoMaxCount") @DefaultValue(DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("stats") @DefaultValue(DEFAULT_STATS_VALUE) Boolean stats,
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("eventsCollection") String eventsCollection,
            @QueryParam("eventsPipeline") String eventsPipeline,
            @QueryParam("eventTypes") String eventTypes,
            Iterable<PipelineDocument> pipelineDocuments,
            @Context RequestParams requestParams
    ) throws RESTError, IOException;

    /**
     * Document-in, document-out counterpart of the method above, picked for a document
     * Content-Type when Accept allows a document type but not JSON; like indexNoStats it has no
     * stats parameter.
     */
    @POST
    @ApiOperation("index pipeline documents and do not generate any statistical processing data")
    @Path("{id}/collections/{collection}/index")
    @Consumes({
            "application/vnd.ixsadex-document",
            "application/vnd.solr-document"})
    @Produces({
            "application/vnd.ixsadex-document; qs=0.95",
            "application/vnd.solr-document; qs=0.9"})
    Iterable<PipelineDocument> indexPipelineDocumentNoStats(
            @PathParam("id") String idxPipelineId,
            @PathParam("collection") String collection,
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @QueryParam("echoMaxCount") @DefaultValue(DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("eventsCollection") String eventsCollection,
            @QueryParam("eventsPipeline") String eventsPipeline,
            @QueryParam("eventTypes") String eventTypes,
            Iterable<PipelineDocument> pipelineDocuments,
            @Context RequestParams requestParams
    ) throws RESTError, IOException;

    /**
     * Uses its own debug path and replies with JSON wrapped in IndexPipelineDebugResponse; its
     * defaults match indexPipelineDocument, so echo is on and echoMaxCount is "100" unless the
     * caller sets them.
     */
    @POST
    @Path("{id}/collections/{collection}/debug")
    @ApiOperation(
            value = "Debug a pipeline",
            notes = "The documents to be debugged are sent in the request body. " +
                    "The output shows the state of the document after each indexing stage. A debug request will " +
                    "index documents to the system, but you can prevent it from doing so by setting the query parameter 'simulate' to true."
    )
    @Consumes({
            "application/vnd.ixsadex-document",
            "application/vnd.solr-document"})
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineDebugResponse debugPipelineDocument(
            @ApiParam("The name of a specific pipeline") @PathParam("id") String idxPipelineId,
            @ApiParam("The name of a specific collection") @PathParam("collection") String collection,
            @ApiParam("If true, documents won’t be sent to Solr for indexing; the solr-index stage is skipped")
            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
            @ApiParam("If true, return the list of indexed documents; if false, no output is returned")
            @QueryParam("echo") @DefaultValue("true") Boolean echo,
            @ApiParam("The maximum number of documents to list in the output")
            @QueryParam("echoMaxCount") @DefaultValue(DEFAULT_ECHO_MAX_COUNT_VALUE) Integer echoMaxCount,
            @ApiParam("If true, documents will be buffered before sending to Solr; this is an asynchronous mode and may give faster performance when indexing a large number of documents")
            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
            @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
            @QueryParam("eventsCollection") String eventsCollection,
            @ApiParam("A string containing the name of the index pipeline that processes the link events; required for event processing") @QueryParam("eventsPipeline") String eventsPipeline,
            @ApiParam("A comma-separated list of eventTypes to be processed by the specified index pipeline; the only supported event type is 'links'") @QueryParam("eventTypes") String eventTypes,
            Iterable<PipelineDocument> documents,
            @ApiParam("A PipelineDocument or Solr XML document") @Context RequestParams requestParams
    ) throws RESTError, IOException;


    /**
     * Inclusion NON_EMPTY makes Jackson leave out null or empty fields, so an unset
     * outputEncounteredCount or an empty output map does not appear in the JSON. As a class nested
     * in an interface it is implicitly public and static, which lets IndexProfileClientResource
     * return it.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    class IndexPipelineDebugResponse {
        @SuppressWarnings("unused")
        public List<StageConfig> stages;
        /**
         * Groups ContextAndDoc entries under String keys; the public fields let Jackson bind them
         * without accessors.
         */
        public Map<String, List<ContextAndDoc>> output;
        public Long outputEncounteredCount;
    }

    /**
     * Public-field holder pairing a document with its context map and an error string; Jackson
     * binds the fields directly since there are no accessors.
     */
    class ContextAndDoc {
        @SuppressWarnings("unused")
        public Map<String, Object> context;
        @SuppressWarnings("unused")
        public String error;
        public PipelineDocument doc;

    }

    /**
     * Immutable holder for a Solr request URL, its parameters and a list of log entries; the final
     * fields are set once in the constructor to the references passed in.
     */
    public class LogResponse {
        private final List<Map<String, Object>> logs;
        private final String solrUrl;
        private final MultivaluedMap<String,String> solrParams;

        /**
         * JsonCreator lets Jackson build the object through this constructor despite the final
         * fields, mapping JSON properties url, params and logs onto fields with different names.
         */
        @JsonCreator
        public LogResponse(@JsonProperty("url") String url, @JsonProperty("params") MultivaluedMap<String, String> params, @JsonProperty("logs") List<Map<String, Object>> logs) {
            this.solrUrl = url;
            this.solrParams=params;
            this.logs = logs;
        }

        /**
         * The getters carry the same JsonProperty names as the constructor, so the object writes
         * out as url, params and logs and reads back through that constructor.
         */
        @JsonProperty("url")
        public String getSolrUrl() {
            return solrUrl;
        }

        @JsonProperty("params")
        public MultivaluedMap<String, String> getSolrParams() {
            return solrParams;
        }

        @JsonProperty("logs")
        public List<Map<String,Object>> getLogs() {
            return logs;
        }
    }
}
