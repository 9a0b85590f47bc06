/*
 * Declares the JAX-RS contract for blob storage under /blobs: a filtered listing, a metadata-only
 * HEAD, download, upload, delete and a manifest conversion call. The string constants spell out
 * query parameter names and their defaults, so callers and the annotations share one spelling, and
 * @DefaultValue substitutes a default whenever a parameter is absent. The download, upload and
 * delete endpoints match their id with the pattern .*, so an id may contain slashes, as in
 * docs/a/b.txt.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.InputStream;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("blobs")
@Path("/blobs")
public interface BlobClientResource
        extends AbstractClientResource
{
    /**
     * Name of the key that carries a blob's resource type; LEGACY_RESOURCE_TYPE_KEY below is a
     * deprecated second key name.
     */
    String RESOURCE_TYPE_KEY = "resourceType";

    @Deprecated
    String LEGACY_RESOURCE_TYPE_KEY = "subtype";

    String DIR_QUERY_PARAMETER = "dir";

    String RECURSE_QUERY_PARAMETER = "recurse";

    String RECURSE_QUERY_PARAMETER_DEFAULT_VALUE = "false";

    /**
     * The value a caller sends in the recurse parameter to ask for a recursive listing.
     */
    String RECURSE_QUERY_PARAMETER_PERFORM_VALUE = "true";

    String SHOW_DIRS_QUERY_PARAMETER = "showdirs";

    String SHOW_DIRS_QUERY_PARAMETER_DEFAULT_VALUE = "false";

    String SHOW_HIDDEN_BLOBS_PARAMETER = "hidden";

    /**
     * A single slash, usable as the dir value to list from the top directory.
     */
    String BLOB_ROOT_DIRECTORY = "/";

    BlobResourceType DEFAULT_FUSION_BLOB_RESOURCE_TYPE = BlobResourceType.UNSPECIFIED;

    String COMMIT_QUERY_PARAMETER = "commit";

    String COMMIT_QUERY_PARAMETER_DEFAULT_VALUE = "true";

    String UPDATE_QUERY_PARAMETER = "update";

    String UPDATE_QUERY_PARAMETER_DEFAULT_VALUE = "both";

    /**
     * When dir is omitted it arrives as null, because it has no default. The other filters are not
     * named query parameters: they are injected from the request context as BlobFilterParams.
     */
    @GET
    @ApiOperation("List blobs")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<Blob> listBlobManifests(@ApiParam("Directory to be queries") @QueryParam(DIR_QUERY_PARAMETER) String dir,
                                     @ApiParam("Recurse when querying directory") @QueryParam(RECURSE_QUERY_PARAMETER) @DefaultValue(RECURSE_QUERY_PARAMETER_DEFAULT_VALUE) Boolean recurse,
                                     @ApiParam("Show directories when querying directory") @QueryParam(SHOW_DIRS_QUERY_PARAMETER) @DefaultValue(SHOW_DIRS_QUERY_PARAMETER_DEFAULT_VALUE) Boolean showDirs,
                                     @Context BlobFilterParams filterParams)
            throws RESTError;

    /**
     * Shares its path with getBlob, but as a HEAD request only the status and headers of the
     * Response reach the client.
     */
    @HEAD
    @Path("{id:.*}")
    @ApiOperation("Retrieve a blob's metadata only")
    @Produces({"application/*", "text/*"})
    Response getBlobMetadata(
            @ApiParam("The blob ID") @PathParam("id") String id)
            throws RESTError;

    @GET
    @Path("{id:.*}")
    @ApiOperation("Retrieve a blob")
    @Produces({"application/*", "text/*"})
    Response getBlob(
            @ApiParam("The blob ID") @PathParam("id") String id)
            throws RESTError;

    /**
     * Without an If-Match header, ifMatch is built from the quoted tag "0"; without Content-Type,
     * the type defaults to application/octet-stream. The unannotated InputStream is the raw
     * request body, and any media type is accepted. A PUT to /blobs/convert resolves to
     * migrateBlobManifests, because JAX-RS ranks that literal template above {id:.*}.
     */
    @PUT
    @Path("{id:.*}")
    @ApiOperation("Upload a blob and define its ID")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    Response putBlob(
            @ApiParam("The blob ID") @PathParam("id") String id,
            @ApiParam(value = "An entity tag to match against the specified blob")
                    @ExternalDocs(value = "See RFC-2616",
                            url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html")
                    @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
            @ApiParam(value = "The media type of the entity body")
                    @ExternalDocs(value = "See RFC-2616",
                            url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html")
                    @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
            @ApiParam(value = "The blob sub-type of the entity") @HeaderParam("fusion-blob-type") String blobType,
            @Context BlobMetadata metadata,
            @ApiParam(value = "Whether to commit to Solr Blob store or not") @QueryParam(COMMIT_QUERY_PARAMETER) @DefaultValue(COMMIT_QUERY_PARAMETER_DEFAULT_VALUE) boolean commit,
            @ApiParam(value = "update the data, metadata, or both (default)") @QueryParam(UPDATE_QUERY_PARAMETER) @DefaultValue(UPDATE_QUERY_PARAMETER_DEFAULT_VALUE) String update,
            @ApiParam(value = "The blob to store") InputStream blob)
            throws RESTError;

    /**
     * Uses the same If-Match and commit defaults as putBlob; the void return makes JAX-RS answer
     * 204 No Content on success.
     */
    @DELETE
    @Path("{id:.*}")
    @ApiOperation("Remove a blob from the blob store")
    void deleteFile(
            @ApiParam(value = "The blob ID") @PathParam("id") String id,
            @ApiParam(value = "An entity tag to match against the specified blob")
                    @ExternalDocs(value = "See RFC-2616",
                            url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html")
                    @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
            @ApiParam(value = "Whether to commit to Solr Blob store or not") @QueryParam(COMMIT_QUERY_PARAMETER) @DefaultValue(COMMIT_QUERY_PARAMETER_DEFAULT_VALUE) boolean commit)
            throws RESTError;

    @PUT
    @Path("/convert")
    @ApiOperation("migrate blob manifests from 3.x to 4.x format")
    @Produces({"application/*", "text/*"})
    Response migrateBlobManifests()
            throws RESTError;
}
