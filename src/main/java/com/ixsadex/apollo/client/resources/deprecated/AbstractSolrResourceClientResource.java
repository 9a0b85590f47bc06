/*
 * Deprecated base contract for per-collection Solr resource clients. It declares import and export
 * of a collection's resource at {collection}, while each sub-interface supplies its own @Path
 * root.
 */
package com.ixsadex.apollo.client.resources.deprecated;

import com.ixsadex.apollo.client.resources.AbstractClientResource;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Interface that many Solr resources share.
 */
@Deprecated
public interface AbstractSolrResourceClientResource extends AbstractClientResource {

    /**
     * Uses PUT with multipart form data, so the resource is uploaded as form parts rather than as
     * a JSON body.
     */
    @PUT
    @Path("{collection}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    void importResource(@PathParam("collection") String collection, FormDataMultiPart multiPart) throws RESTError;

    /**
     * GET on the same {collection} path returns the resource as raw octet-stream bytes.
     */
    @GET
    @Path("{collection}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    byte[] exportResource(@PathParam("collection") String collection) throws RESTError;

}
