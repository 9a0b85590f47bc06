/*
 * Extends the entity CRUD contract with operations on one WAR archive per app, kept under
 * {id}/war: upload, download, a HEAD request that returns its metadata as headers only, and
 * reading its MANIFEST.MF. Upload and download move raw bytes through InputStream and Response
 * rather than JSON.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.WebappAbstractApp;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface AbstractWebappClientResource<T extends WebappAbstractApp> extends AbstractCrudClientResource<T> {

    /**
     * Accepts any Content-Type; the archive arrives unparsed as the InputStream, while
     * BlobMetadata is supplied from the request context rather than the body.
     */
    @PUT
    @Path("{id}/war")
    @ApiOperation(value = "Upload a war file for an app")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    Response uploadWar(@ApiParam(value = "Application ID") @PathParam("id") String id,
                       @Context BlobMetadata metadata,
                       @ApiParam(value = "War file") InputStream webapp) throws RESTError;

    @GET
    @Path("{id}/war")
    @ApiOperation(value = "Download a war file for an app")
    @Produces("application/zip")
    Response downloadWar(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

    @HEAD
    @Path("{id}/war")
    @ApiOperation(value = "Get metadata (modifiedTime, md5, etc) of war file as HTTP headers")
    @Produces("application/zip")
    Response getWarMetadata(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

    /**
     * This method and getWarManifestAsText share the same GET path, so the Accept header decides:
     * application/json returns the manifest as a map, and text/plain returns it as a string.
     */
    @GET
    @Path("{id}/war/manifest")
    @ApiOperation(value = "Get the MANIFEST.MF of war file")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> getWarManifestAsJson(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

    @GET
    @Path("{id}/war/manifest")
    @ApiOperation(value = "Get the MANIFEST.MF of war file")
    @Produces(MediaType.TEXT_PLAIN)
    String getWarManifestAsText(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

}
