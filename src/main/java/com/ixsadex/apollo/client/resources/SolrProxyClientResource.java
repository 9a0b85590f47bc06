package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@ServiceName("solr")
@Path("/solr")
public interface SolrProxyClientResource extends AbstractClientResource {

    /**
     * The ".*" pattern lets path span several segments, slashes included, or match nothing after
     * the collection. All four methods share this template and differ only by HTTP verb.
     */
    @Path("{collection}/{path:.*}")
    @GET
    Response proxyRequestToSolr(@PathParam("collection") String collection,
                                @PathParam("path") String path,
                                @Context HttpHeaders headers,
                                @Context final RequestParams requestParams) throws Exception;


    /**
     * The body is passed on as a raw stream and can be read only once.
     */
    @Path("{collection}/{path:.*}")
    @POST
    Response proxyPostRequestToSolr(@PathParam("collection") String collection,
                                    @PathParam("path") String path,
                                    @Context HttpHeaders headers,
                                    @Context final RequestParams requestParams,
                                    final InputStream body) throws Exception;


    @Path("{collection}/{path:.*}")
    @PUT
    Response proxyPutRequestToSolr(@PathParam("collection") String collection,
                                   @PathParam("path") String path,
                                   @Context HttpHeaders headers,
                                   @Context final RequestParams requestParams,
                                   final InputStream body) throws Exception;

    @Path("{collection}/{path:.*}")
    @DELETE
    Response proxyDeleteRequestToSolr(@PathParam("collection") String collection,
                                      @PathParam("path") String path,
                                      @Context HttpHeaders headers,
                                      @Context final RequestParams requestParams,
                                      final InputStream body) throws Exception;
}
