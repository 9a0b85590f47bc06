/*
 * Deprecated contract that exposes the appkit editing-session operations under the root path
 * /webapps with the service name webapps. A client lists, starts, fetches and deletes editing
 * sessions of an app, reads, writes and deletes individual files inside a session, and posts
 * actions to it. A whole app, including its sessions, can be exported and imported through a
 * vendor JSON media type. The operations and their paths below {id} match those of
 * AppkitClientResource; the two differ in root path and service name.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.rest.IfMatchHeader;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Deprecated
@ServiceName(AppkitBackcompatClientResource.SERVICE_NAME)
@Path(AppkitBackcompatClientResource.PATH)
public interface AppkitBackcompatClientResource extends AppkitCommonClientResource {

    String SERVICE_NAME = "webapps";
    String PATH = "/" + SERVICE_NAME;
    /**
     * Vendor media type through which content negotiation selects exportApp and importApp.
     */
    String APPKIT_EXPORT = "application/vnd.ixsadex-appkit-export+json";

    @GET
    @Path("{id}/edits")
    @ApiOperation(value = "List editing sessions")
    @Produces(MediaType.APPLICATION_JSON)
    List<EditingSession> listSessions(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

    @GET
    @Path("{id}/edits/{sessionId}")
    @ApiOperation(value = "Get editing session")
    @Produces(MediaType.APPLICATION_JSON)
    EditingSession getSession(@ApiParam(value = "Application ID") @PathParam("id") String id,
                              @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId) throws RESTError;

    @POST
    @Path("{id}/edits")
    @ApiOperation(value = "Start an editing session")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    EditingSession startSession(@ApiParam(value = "Application ID") @PathParam("id") String id,
                                @ApiParam(value = "JSON-formatted configuration values") EditingSession session) throws RESTError;

    @DELETE
    @Path("{id}/edits/{sessionId}")
    @ApiOperation(value = "Delete an editing session")
    void deleteSession(@ApiParam(value = "Application ID") @PathParam("id") String id,
                       @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId) throws RESTError;


    /**
     * Returns the session's files as a JSON collection of Blob objects; getFile below reads a
     * single file's contents.
     */
    @GET
    @Path("{id}/edits/{sessionId}/files")
    @ApiOperation(value = "List all files within an editing session")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<Blob> listFiles(@ApiParam(value = "Application ID") @PathParam("id") String id,
                               @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId) throws RESTError;

    @GET
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Access a file within an editing session")
    @Produces({"application/*", "text/*"})
    Response getFile(@ApiParam(value = "Application ID") @PathParam("id") String id,
                     @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId,
                     @ApiParam(value = "File") @PathParam("file") String file) throws RESTError;

    /**
     * Accepts any Content-Type, with the raw contents as an InputStream and BlobMetadata taken
     * from the request context. With no If-Match header, the quoted default "0" becomes the
     * IfMatchHeader, and deleteFile below does the same.
     */
    @PUT
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Update a file within an editing session")
    @Consumes(MediaType.WILDCARD)
    Response putFile(@ApiParam(value = "Application ID") @PathParam("id") String id,
                     @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId,
                     @ApiParam(value = "File") @PathParam("file") String file,
                     @ApiParam(value = "If-Match value") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                     @Context BlobMetadata metadata,
                     @ApiParam(value = "File contents") InputStream contents) throws RESTError;

    @DELETE
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Delete a file within an editing session")
    void deleteFile(@ApiParam(value = "Application ID") @PathParam("id") String id,
                    @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId,
                    @ApiParam(value = "File") @PathParam("file") String file,
                    @ApiParam(value = "If-Match value") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch) throws RESTError;

    @POST
    @Path("{id}/edits/{sessionId}/action")
    @ApiOperation(value = "Perform an action on an editing session")
    @Consumes(MediaType.APPLICATION_JSON)
    void action(@ApiParam(value = "Application ID") @PathParam("id") String id,
                @ApiParam(value = "Session ID") @PathParam("sessionId") String sessionId,
                @ApiParam(value = "JSON-formatted configuration values") SessionAction action) throws RESTError;

    /**
     * GET {id} returns the app with all its sessions in the vendor export type. The qs=0.9 lowers
     * this representation's server-side weight, so if another GET {id} method offers a type the
     * client accepts equally, that method is chosen.
     */
    @GET
    @Path("{id}")
    @ApiOperation(value = "Export Application metadata including all editing sessions")
    @Produces(APPKIT_EXPORT + "; qs=0.9")
    AppkitAppExportContainer exportApp(@ApiParam(value = "Application ID") @PathParam("id") String id) throws RESTError;

    /**
     * A POST to the root path is routed here only when the request Content-Type is the vendor
     * export type.
     */
    @POST
    @ApiOperation(value = "Import Application metadata including all editing sessions")
    @Consumes(APPKIT_EXPORT)
    void importApp(@ApiParam(value = "Application metadata") AppkitAppExportContainer exportContainer) throws RESTError;
}
