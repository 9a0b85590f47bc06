/*
 * Exposes a REST resource under /archive that stores raw documents, returns them with their
 * metadata, and replays or purges archived versions through ArchivingComponent. Reads and writes
 * go straight to the component, and buildResponse turns the resulting metadata into fusion-rda-*
 * response headers. Reindexing reads an archived document back and forwards its stream and
 * metadata to the index pipeline through a FusionClient target, with fusion-rda-no-archiving set
 * to true in the request parameters. replay and replaySignals do this for each document name the
 * component yields for a collection. ArchivingException becomes a 400 carrying its archiving
 * error, and other failures mostly become a 500 with ArchivingErrors.General.
 */
package com.ixsadex.apollo.resources;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.archiving.ArchiveMetadata;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.ArchivingUtils;
import com.ixsadex.apollo.archiving.RawDocumentInputStream;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.ArchivingClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.archiving.ArchivingHeaders;
import com.ixsadex.apollo.common.archiving.ParsingContextMetadata;
import com.ixsadex.apollo.common.error.ArchivingErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

/**
 * Registered as the archive service and mounted at /archive; each endpoint overrides a method of
 * ArchivingClientResource.
 */
@ServiceName("archive")
@Path("/archive")
public class ArchivingResource extends AbstractResource implements ArchivingClientResource {

    /**
     * Storage backend that every endpoint delegates to; its read returns a RawDocumentInputStream
     * that carries both the content and its ArchiveMetadata.
     */
    private final ArchivingComponent archivingComponent;
    /**
     * Used only by reindex and reindexSignals; a new target is requested on each call, so headers
     * set for one document are added to that call's target only.
     */
    private final FusionClient fusionClient;

    @Inject
    public ArchivingResource(ServiceInstanceFactory serviceFactory, ArchivingComponent archivingComponent, FusionClient fusionClient) {
        super(serviceFactory);
        this.archivingComponent = archivingComponent;
        this.fusionClient = fusionClient;
    }

    @Override
    @HEAD
    @Path("{id}")
    @Produces({"application/*", "text/*"})
    public Response getMetadata(@PathParam("id") String id,
                                @HeaderParam("fusion-rda-col-id") String collectionId,
                                @HeaderParam("fusion-rda-version") @DefaultValue("0") int version) throws RESTError {
        try {
            // HEAD returns no body: buildResponse gets a null stream and answers 204 with only the
            // metadata headers. The version header falls back to 0 when absent.
            ArchiveMetadata metadata = archivingComponent.getMetadata(id, collectionId, version);
            return buildResponse(metadata, null);
        } catch (ArchivingException ae) {
            // Archiving failures are reported as client errors, keeping the archiving error code
            // and message but attaching the exception's cause rather than the exception itself.
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (IOException e) {
            // IO failures are logged through ParserContext's logger before being turned into a
            // 500.
            ParserContext.LOG.error("Get metadata error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @GET
    @Path("{id}")
    @Produces({"application/*", "text/*"})
    public Response getRawDocument(@PathParam("id") String id,
                                   @HeaderParam("fusion-rda-col-id") String collectionId,
                                   @HeaderParam("fusion-rda-version") @DefaultValue("0") int version) throws RESTError {
        try {
            // The stream becomes the response body, so it is not closed here.
            RawDocumentInputStream inputStream = archivingComponent.read(id, collectionId, version);
            return buildResponse(inputStream.getMetadata(), inputStream);
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (IOException e) {
            ParserContext.LOG.error("Get raw doc error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @PUT
    @Path("{id}/reindex")
    @Produces({"application/*", "text/*"})
    public void reindex(@PathParam("id") String id,
                        @HeaderParam("fusion-rda-col-id") String collectionId) throws RESTError {
        try {
            // Always requests version 0, the same value the version header defaults to in the read
            // endpoints.
            RawDocumentInputStream inputStream = archivingComponent.read(id, collectionId, Integer.valueOf("0"));
            ArchiveMetadata metadata = inputStream.getMetadata();
            // Each flag is read from a list-valued additional property through
            // ArchivingUtils.convert, with a different second argument per flag: null here, then
            // true, false and true.
            Boolean bufferDocForSolr = ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("buffer-docs-for-solr"), null);
            Boolean throwOnError = ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("throw-on-error"), true);
            Boolean skipParsing = ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("skip-parsing"), false);
            Boolean autoDetectFormat = ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("autodetect-format"), true);
            // The version forwarded as fusion-rda-version is the one recorded in the stored
            // metadata, not the 0 that was requested.
            Integer version = metadata.getVersion();
            RequestParams requestParams = new RequestParams(new MultivaluedHashMap<>(ImmutableMap.of(
                    "fusion-rda-id", id,
                    "fusion-rda-no-archiving", "true",
                    // Add also the original document version
                    "fusion-rda-version", String.valueOf(version)
            )));

            // Copied into a new HashMap so that removing keys leaves the metadata's own map
            // intact; that map is read again below for content_type and resource_name.
            Map<String, List<Object>> headers = new HashMap<>(metadata.getAdditionalProperties());
            // Keys listed in INDEXING_ADDITIONAL_PROPERTIES_KEYS are left out of the forwarded
            // headers, and all other properties are passed on.
            headers.keySet().removeAll(ArchiveMetadata.INDEXING_ADDITIONAL_PROPERTIES_KEYS);

            FusionTarget<IndexPipelineClientResource> fusionTarget = fusionClient.target(IndexPipelineClientResource.class);
            // Every value becomes its own header, so a property author with values x and y yields
            // fusion-pc-author: x and fusion-pc-author: y. These headers must be set on the target
            // before getUnchecked sends the request.
            headers.forEach((key, value) -> {
                for (Object nextValue : value) {
                    fusionTarget.header("fusion-pc-" + key, String.valueOf(nextValue));
                }
            });
            // getUnchecked reports failures as FusionTarget.UncheckedResponseError, which is
            // handled below. content_type and resource_name are converted without a second
            // argument.
            fusionTarget.getUnchecked(r -> r.reIndex(
                    metadata.getIndexingPipelineId(),
                    collectionId,
                    bufferDocForSolr,
                    throwOnError,
                    metadata.getParserId(),
                    skipParsing,
                    autoDetectFormat,
                    ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("content_type")),
                    requestParams,
                    inputStream,
                    ArchivingUtils.convert((List) metadata.getAdditionalProperties().get("resource_name"))
            ));
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (FusionTarget.UncheckedResponseError e) {
            // A RESTError cause is rethrown unchanged, so the status the pipeline returned reaches
            // the caller. Any other cause becomes a 500.
            if (e.getCause() instanceof RESTError) {
                throw (RESTError) e.getCause();
            } else {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e.getCause());
            }
        } catch (Exception e) {
            // Catches every remaining failure, logs it and returns a 500.
            ParserContext.LOG.error("Reindexing error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @PUT
    @Path("{id}")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveRawDocument(@PathParam("id") String id,
                                    @HeaderParam("fusion-rda-col-id") String collectionId,
                                    @HeaderParam("Content-Type") @DefaultValue("application/octet-stream") String contentType,
                                    @HeaderParam("fusion-rda-parser-id") String parserId,
                                    @HeaderParam("fusion-rda-ip-id") String indexingPipelineId,
                                    @Context ParsingContextMetadata parsingContextMetadata,
                                    InputStream is) throws RESTError {
        try {
            // Metadata is built from the path id, the headers and the injected parsing context.
            // archive returns metadata that is echoed back as headers on a 204 response.
            return buildResponse(archivingComponent.archive(is, ArchiveMetadata.createRawDocMetadata(id, collectionId, indexingPipelineId, parserId, parsingContextMetadata)), null);
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (IOException e) {
            ParserContext.LOG.error("Saving raw doc error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    /**
     * Builds the shared response for the read and save endpoints: a 200 with the stream as body
     * when one is given, otherwise a 204 with an explicit Content-Length of 0.
     */
    private Response buildResponse(ArchiveMetadata metadata, InputStream is) {
        Response.ResponseBuilder builder;
        if (is != null) {
            builder = Response.ok(is);
        } else {
            builder = Response.noContent().header("Content-Length", 0L);
        }

        // Content-Type is always octet-stream, whatever the metadata holds.
        builder.header("Content-Type", MediaType.APPLICATION_OCTET_STREAM);
        builder.header("fusion-rda-id", metadata.getRawDocumentName());
        builder.header("fusion-rda-col-id", metadata.getCollectionId());
        builder.header("fusion-rda-ip-id", metadata.getIndexingPipelineId());
        builder.header("fusion-rda-parser-id", metadata.getParserId());
        builder.header("fusion-rda-version", metadata.getVersion());
        builder.header("fusion-rda-last-purged-version", metadata.getLastPurgedVersion());
        // Additional properties go out under names built by ArchivingHeaders.addPrefix, one header
        // per value, so a multi-valued property repeats the header name.
        metadata.getAdditionalProperties().forEach((k, v) -> v.forEach(h -> builder.header(ArchivingHeaders.addPrefix(k), h)));

        return builder.build();
    }

    @Override
    @DELETE
    public void delete(@QueryParam("colId") String collectionId, @QueryParam("dsId") String datasourceId) throws RESTError {
        try {
            // Deletes in bulk by collection and datasource query parameters rather than by
            // document id.
            archivingComponent.delete(collectionId, datasourceId);
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @POST
    @Path("_replay")
    public void replay(@QueryParam("colId") final String collectionId) throws RESTError {
        try {
            // Runs reindex for each raw document name. Because reindex wraps every failure in a
            // RESTError, catching RESTError here keeps any per-document failure inside the
            // callback, where it is only logged as a warning.
            archivingComponent.processCollection(collectionId, rawDocumentName -> {
                try {
                    reindex(rawDocumentName, collectionId);
                } catch (RESTError restError) {
                    ParserContext.LOG.warn("Error while replaying collection " + collectionId, restError);
                }
            });
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (Exception e) {
            ParserContext.LOG.error("Replay error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @POST
    @Path("_replaySignals")
    public void replaySignals(@QueryParam("colId") final String collectionId) throws RESTError {
        try {
            // Only IOException is caught inside the callback, so unchecked failures from
            // reindexSignals, such as an UncheckedResponseError from getUnchecked, leave the
            // callback.
            archivingComponent.processCollection(collectionId, id -> {
                try {
                    reindexSignals(collectionId, id);
                } catch (IOException e) {
                    ParserContext.LOG.warn("Error while replaying signals collection " + collectionId, e);
                }
            });
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (Exception e) {
            ParserContext.LOG.error("Replay signals error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    /**
     * Reads the stored pipeline documents at version 0 and sends them to indexPipelineDocument.
     * Unlike reindex, it forwards no fusion-pc headers and no version parameter, and every flag is
     * a fixed literal rather than a value from the metadata.
     */
    private void reindexSignals(String collectionId, String id) throws IOException {
        ArchivingComponent.ArchivedPipelineDocuments pipelineDocuments = archivingComponent.readSignals(id, collectionId, Integer.valueOf("0"));

        RequestParams requestParams = new RequestParams(new MultivaluedHashMap<>(ImmutableMap.of(
                "fusion-rda-id", id,
                "fusion-rda-no-archiving", "true")));

        FusionTarget<IndexPipelineClientResource> fusionTarget = fusionClient.target(IndexPipelineClientResource.class);

        fusionTarget.getUnchecked(r -> r.indexPipelineDocument(
                pipelineDocuments.getMetadata().getIndexingPipelineId(),
                collectionId,
                false,
                false,
                -1,
                false,
                false,
                false,
                null,
                null,
                null,
                pipelineDocuments.getPipelineDocuments(),
                requestParams
        ));
    }

    @Override
    @POST
    @Path("_purge")
    public void purge(@QueryParam("id") String id, @QueryParam("colId") String collectionId) throws RESTError {
        try {
            // Delegates to deleteOldVersions for the single id within the collection.
            archivingComponent.deleteOldVersions(id, collectionId);
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (Exception e) {
            ParserContext.LOG.error("Purge error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }

    @Override
    @POST
    @Path("_purgeCandidates")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> findPurgeVersionCandidates() throws RESTError {
        try {
            // Takes no parameters; the list the component returns is serialized as JSON.
            return archivingComponent.findPurgeVersionCandidates();
        } catch (ArchivingException ae) {
            throw new RESTError(Response.Status.BAD_REQUEST, ae.getArchivingError(), ae.getMessage(), ae.getCause());
        } catch (Exception e) {
            ParserContext.LOG.error("Find purge candidates error", e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.General, e.getMessage(), e);
        }
    }
}
