/*
 * Declares a client that sends HEAD, GET, PUT, POST and DELETE requests to a service. Each verb
 * has a pair of methods: one for the bare service segment and one with a trailing path.
 * DefaultResourceFactory builds it with a null resource class, so the root URL ends at the API
 * path segment and the service segment follows it directly.
 */
package com.ixsadex.apollo.client;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Plain requests to any path of a service, answered with the raw Response. The path values keep
 * their slashes, so "path" may span several segments. A body is sent with the given content type,
 * or as octet-stream when none is given.
 */
@Path("/")
public interface GenericProxyResource {

    @HEAD
    @Path("{service}")
    Response proxyHead(@PathParam("service") String service);

    /**
     * The path template's regular expression .* is what lets one parameter carry a value such as
     * "a/b/c".
     */
    @HEAD
    @Path("{service}/{path: .*}")
    Response proxyHeadWithPath(@PathParam("service") String service, @PathParam("path") String path);

    @GET
    @Path("{service}")
    Response proxyGet(@PathParam("service") String service);

    @GET
    @Path("{service}/{path: .*}")
    Response proxyGetWithPath(@PathParam("service") String service, @PathParam("path") String path);

    @PUT
    @Path("{service}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    Response proxyPut(@PathParam("service") String service,
                      @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType contentType, InputStream entity);

    /**
     * Same body handling as proxyPut, with the trailing path appended after the service segment.
     */
    @PUT
    @Path("{service}/{path: .*}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    Response proxyPutWithPath(@PathParam("service") String service, @PathParam("path") String path,
                              @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType contentType, InputStream entity);

    @POST
    @Path("{service}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    Response proxyPost(@PathParam("service") String service,
                       @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType contentType, InputStream entity);

    @POST
    @Path("{service}/{path: .*}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    Response proxyPostWithPath(@PathParam("service") String service, @PathParam("path") String path,
                               @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType contentType, InputStream entity);

    /**
     * DELETE sends no body, so only the service and path are given.
     */
    @DELETE
    @Path("{service}")
    Response proxyDelete(@PathParam("service") String service);

    @DELETE
    @Path("{service}/{path: .*}")
    Response proxyDeleteWithPath(@PathParam("service") String service, @PathParam("path") String path);
}
