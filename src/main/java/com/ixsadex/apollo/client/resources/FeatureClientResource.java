/*
 * Declares the REST interface of the features service under /features, whose one GET returns the
 * specification of a single feature by id as JSON.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("features")
@Path("/features")
public interface FeatureClientResource extends AbstractClientResource {

    @GET
    @Path("{feature}")
    @Produces(MediaType.APPLICATION_JSON)
    FeatureSpec getFeature(@PathParam("feature") String featureId) throws RESTError;
}
