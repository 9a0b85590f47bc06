/*
 * Declares the catalog service's client: paths under /catalog, with JSON in both directions. The
 * @ServiceName lets the one-argument DefaultFusionTarget constructor find the service as
 * "catalog".
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * rootUrl cuts this "catalog" path off the end of the registered resource path, since the proxy
 * appends it again.
 */
@Path("/catalog")
@ServiceName("catalog")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface AnalyticsCatalogClientResource extends AbstractClientResource {

    /**
     * @param uriInfo its query parameters filter the assets
     */
    @GET
    @Path("{project}/assets")
    @Produces(MediaType.APPLICATION_JSON)
    List<DataAsset> getAssetsForProject(@PathParam("project") String projectId, @Context UriInfo uriInfo,
                                        @Context HttpHeaders headers, @Context AuthorizationContext authzContext) throws RESTError;

    /**
     * Returns a DataAsset, the same type as getAsset, so a project is read back in asset form.
     */
    @GET
    @Path("{project}")
    @Produces(MediaType.APPLICATION_JSON)
    DataAsset getProject(@PathParam("project") String projectId) throws RESTError;

    /**
     * The asset name fills a single path segment after the project's assets path.
     */
    @GET
    @Path("{project}/assets/{asset}")
    @Produces(MediaType.APPLICATION_JSON)
    DataAsset getAsset(@PathParam("project") String projectId, @PathParam("asset") String assetName) throws RESTError;
}
