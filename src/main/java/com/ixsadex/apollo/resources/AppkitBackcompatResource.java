/*
 * Serves the legacy /webapps REST paths by forwarding each request unchanged to an injected
 * AppkitResource, so both path sets share one implementation of webapp entities, WAR files,
 * editing sessions, session files and export/import. JAX-RS binds the URL, headers and body to
 * parameters, and each method passes them straight to the matching method of the delegate and
 * returns its result or lets its RESTError propagate. The only state is the delegate reference,
 * set once at construction. The class adds no checks or ordering of its own; any rules on ids,
 * sessions or entity tags come from the delegate.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AppkitBackcompatClientResource;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.Collection;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("webapps")
@Path("/webapps")
@Deprecated
public class AppkitBackcompatResource extends AbstractResource implements AppkitBackcompatClientResource {

    /**
     * The delegate that receives every call. It is assigned only in the constructor and is
     * package-private and non-final.
     */
    AppkitResource appkitResource;

    /**
     * Built by the injector. The service factory goes to AbstractResource, and the AppkitResource
     * becomes the delegate.
     */
    @Inject
    AppkitBackcompatResource(final AppkitResource appkitResource, final ServiceInstanceFactory serviceFactory) {
        super(serviceFactory);
        this.appkitResource = appkitResource;
    }

    /**
     * Protected schema hook that returns the delegate's schema. getEntitySchema reaches the
     * delegate through this hook, so a subclass that overrides it changes what the public _schema
     * endpoint returns.
     */
    protected ObjectType doGetEntitySchema() {
        return appkitResource.doGetEntitySchema();
    }

    /**
     * JAX-RS sorts literal path segments ahead of template variables, so GET /webapps/_schema
     * reaches this method rather than getEntity with id "_schema". The qs weights make
     * application/schema+json win (1.0 against 0.9) when a client accepts both it and plain JSON.
     */
    @GET
    @Path("_schema")
    @ApiOperation(value = "Get JSON schema for webapps", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces({"application/schema+json; qs=1.0", MediaType.APPLICATION_JSON + "; qs=0.9"})
    @Deprecated
    public ObjectType getEntitySchema() {
        // Goes through the overridable hook rather than calling the delegate directly.
        return doGetEntitySchema();
    }

    /**
     * Answers GET on the bare /webapps path and returns the delegate's list as JSON.
     */
    @GET
    @ApiOperation(value = "Get all webapps", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public List<AppkitApp> getAllEntities() throws RESTError {
        return appkitResource.getAllEntities();
    }

    @Override
    @GET
    @Path("{id}")
    @ApiOperation(value = "Get the specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public AppkitApp getEntity(@ApiParam("The entity ID") @PathParam("id") String id) throws RESTError {
        return appkitResource.getEntity(id);
    }

    @Override
    @POST
    @ApiOperation(value = "Create a new webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Deprecated
    public AppkitApp createEntity(@ApiParam("JSON-formatted configuration values") AppkitApp appkitApp) throws RESTError {
        return appkitResource.createEntity(appkitApp);
    }

    /**
     * When the client sends no If-Match header, JAX-RS parses the default "\"-1\"" into an
     * IfMatchHeader. The delegate then receives that value exactly as if the client had sent it.
     */
    @Override
    @PUT
    @Path("{id}")
    @ApiOperation(value = "Update a webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Deprecated
    public AppkitApp updateEntity(
        @ApiParam("The entity ID") @PathParam("id") String id,
        @ApiParam("An entity tag to match") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
        @ApiParam("JSON-formatted configuration values")AppkitApp appkitApp
    ) throws RESTError {
        return appkitResource.updateEntity(id, ifMatch, appkitApp);
    }

    /**
     * Uses the same "\"-1\"" If-Match default as updateEntity and returns no body on success.
     */
    @DELETE
    @Path("{id}")
    @ApiOperation(value = "Delete a webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public void deleteEntity(
        @ApiParam("The entity ID") @PathParam("id") String id,
        @ApiParam("An entity tag to match") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch
    ) throws RESTError {
        appkitResource.deleteEntity(id, ifMatch);
    }

    /**
     * Accepts a body of any media type. The raw request stream and the context-supplied
     * BlobMetadata go to the delegate without being read here, so reading and closing the stream
     * is left to the delegate.
     */
    @PUT
    @Path("{id}/war")
    @ApiOperation(value = "Upload war file for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response uploadWar(
        @PathParam("id") String id,
        @Context BlobMetadata blobMetadata,
        InputStream is
    ) throws RESTError {
        return appkitResource.uploadWar(id, blobMetadata, is);
    }

    /**
     * Shares its path with uploadWar and getWarMetadata. Here the HTTP method alone selects the
     * handler.
     */
    @GET
    @Path("{id}/war")
    @ApiOperation(value = "Get war file for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces({"application/zip"})
    @Deprecated
    public Response downloadWar(
        @PathParam("id") String id
    ) throws RESTError {
        return appkitResource.downloadWar(id);
    }


    /**
     * An explicit HEAD method, so JAX-RS dispatches HEAD requests here instead of running
     * downloadWar and dropping its body.
     */
    @HEAD
    @Path("{id}/war")
    @ApiOperation(value = "Get war file metadata for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces({"application/zip"})
    @Deprecated
    public Response getWarMetadata(
        @PathParam("id") String id
    ) throws RESTError {
        return appkitResource.getWarMetadata(id);
    }

    /**
     * Same path as getWarManifestAsJson. The request's Accept header chooses between them:
     * text/plain lands here.
     */
    @GET
    @Path("{id}/war/manifest")
    @ApiOperation(value = "Get war file manifest for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces({"text/plain"})
    @Deprecated
    public String getWarManifestAsText(
        @PathParam("id") String id
    ) throws RESTError {
        return appkitResource.getWarManifestAsText(id);
    }

    /**
     * Chosen over the text variant when the client accepts application/json.
     */
    @GET
    @Path("{id}/war/manifest")
    @ApiOperation(value = "Get war file manifest for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Map<String, Object> getWarManifestAsJson(
        @PathParam("id") String id
    ) throws RESTError {
        return appkitResource.getWarManifestAsJson(id);
    }


    /**
     * GET on the edits collection lists sessions. POST on the same path, handled by startSession,
     * creates one.
     */
    @GET
    @Path("{id}/edits")
    @ApiOperation(value = "Get a list of editing sessions for specified webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public List<AppkitCommonClientResource.EditingSession> listSessions(
        @PathParam("id") String id
    ) throws RESTError {
        return appkitResource.listSessions(id);
    }

    @GET
    @Path("{id}/edits/{sessionId}")
    @ApiOperation(value = "Get specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public AppkitCommonClientResource.EditingSession getSession(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId
    ) throws RESTError {
        return appkitResource.getSession(id, sessionId);
    }

    /**
     * The request body is deserialized from JSON into an EditingSession. The delegate then creates
     * the session under the given webapp id and returns the result.
     */
    @POST
    @Path("{id}/edits")
    @ApiOperation(value = "Get a list of editing sessions for given webapp", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Deprecated
    public AppkitCommonClientResource.EditingSession startSession(
        @PathParam("id") String id,
        AppkitCommonClientResource.EditingSession session
    ) throws RESTError {
        return appkitResource.startSession(id, session);
    }

    /**
     * Returns the delegate's collection of Blob entries for one session, serialized as JSON.
     */
    @GET
    @Path("{id}/edits/{sessionId}/files")
    @ApiOperation(value = "List all files in the specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Collection<Blob> listFiles(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId
    ) throws RESTError {
        return appkitResource.listFiles(id, sessionId);
    }

    /**
     * The {file:.*} pattern lets the file parameter span slashes. For example, GET
     * /webapps/a/edits/s/files/css/site.css binds id "a", sessionId "s" and file "css/site.css".
     */
    @GET
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Get file from specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Produces({"application/*", "text/*"})
    @Deprecated
    public Response getFile(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId,
        @PathParam("file") String file
    ) throws RESTError {
        return appkitResource.getFile(id, sessionId, file);
    }

    @PUT
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Update file in specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Consumes("*/*")
    @Deprecated
    public Response putFile(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId,
        @PathParam("file") String file,
        @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
        @Context BlobMetadata blobMetadata,
        InputStream inputStream
    ) throws RESTError {
        return appkitResource.putFile(id, sessionId, file, ifMatch, blobMetadata, inputStream);
    }

    /**
     * Matches the same multi-segment file path as getFile and putFile, with the same "\"0\""
     * If-Match default.
     */
    @DELETE
    @Path("{id}/edits/{sessionId}/files/{file:.*}")
    @ApiOperation(value = "Delete file in specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Deprecated
    public void deleteFile(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId,
        @PathParam("file") String file,
        @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch
    ) throws RESTError {
        appkitResource.deleteFile(id, sessionId, file, ifMatch);
    }

    /**
     * The path has no files segment, so it targets the session itself. The longer file paths still
     * route to deleteFile.
     */
    @DELETE
    @Path("{id}/edits/{sessionId}")
    @ApiOperation(value = "Delete specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Deprecated
    public void deleteSession(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId
    ) throws RESTError {
        appkitResource.deleteSession(id, sessionId);
    }

    /**
     * The JSON body is bound to a SessionAction and applied to the named session. The method
     * returns no body.
     */
    @POST
    @Path("{id}/edits/{sessionId}/action")
    @ApiOperation(value = "Perform action on specified editing session", notes = "This API has been marked for removal in Fusion 5.0")
    @Consumes(MediaType.APPLICATION_JSON)
    @Deprecated
    public void action(
        @PathParam("id") String id,
        @PathParam("sessionId") String sessionId,
        AppkitCommonClientResource.SessionAction action
    ) throws RESTError {
        appkitResource.action(id, sessionId, action);
    }

    /**
     * Carries no HTTP method annotation in this class and simply returns the delegate's export
     * container for the given id.
     */
    @Deprecated
    public AppkitCommonClientResource.AppkitAppExportContainer exportApp(String id) throws RESTError {
        return appkitResource.exportApp(id);
    }

    /**
     * Passes the export container to the delegate's import and returns nothing.
     */
    @Deprecated
    public void importApp(AppkitCommonClientResource.AppkitAppExportContainer app) throws RESTError {
        appkitResource.importApp(app);
    }
}
