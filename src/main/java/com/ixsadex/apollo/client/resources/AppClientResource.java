/*
 * Mounts the FusionApp CRUD contract at /apps and adds a pass-through layer for HEAD, GET, PUT,
 * POST and DELETE requests aimed at a named service of an app. Each verb comes in two forms:
 * {id}/{service} for the service root, and {id}/{service}/{path:.*} for a deeper path. The regex
 * lets the captured path span several slash-separated segments.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@ServiceName("apps")
@Path("/apps")
public interface AppClientResource extends AbstractCrudClientResource<FusionApp> {

    @HEAD
    @Path("{id}/{service}")
    Response doHeadProxy(@PathParam("id") String id, @PathParam("service") String service) throws RESTError;

    @HEAD
    @Path("{id}/{service}/{path:.*}")
    Response doHeadProxyWithPath(@PathParam("id") String id, @PathParam("service") String service,
                                 @PathParam("path") String path) throws RESTError;

    @GET
    @Path("{id}/{service}")
    Response doGetProxy(@PathParam("id") String id, @PathParam("service") String service) throws RESTError;

    @GET
    @Path("{id}/{service}/{path:.*}")
    Response doGetProxyWithPath(@PathParam("id") String id, @PathParam("service") String service,
                                @PathParam("path") String path) throws RESTError;

    /**
     * The request body is taken as an unparsed InputStream, with no entity mapping; the POST forms
     * below do the same.
     */
    @PUT
    @Path("{id}/{service}")
    Response doPutProxy(@PathParam("id") String id, @PathParam("service") String service, InputStream body) throws RESTError;

    @PUT
    @Path("{id}/{service}/{path:.*}")
    Response doPutProxyWithPath(@PathParam("id") String id, @PathParam("service") String service,
                                @PathParam("path") String path, InputStream body) throws RESTError;

    @POST
    @Path("{id}/{service}")
    Response doPostProxy(@PathParam("id") String id, @PathParam("service") String service, InputStream body) throws RESTError;

    @POST
    @Path("{id}/{service}/{path:.*}")
    Response doPostProxyWithPath(@PathParam("id") String id, @PathParam("service") String service,
                                 @PathParam("path") String path, InputStream body) throws RESTError;

    @DELETE
    @Path("{id}/{service}")
    Response doDeleteProxy(@PathParam("id") String id, @PathParam("service") String service) throws RESTError;

    @DELETE
    @Path("{id}/{service}/{path:.*}")
    Response doDeleteProxyWithPath(@PathParam("id") String id, @PathParam("service") String service,
                                   @PathParam("path") String path) throws RESTError;
}
