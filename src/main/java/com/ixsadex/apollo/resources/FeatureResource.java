/*
 * Serves the read-only catalogue of default feature specs under /features, answering each list or
 * single lookup straight from FeatureStore. It also returns a generated schema describing a
 * feature's shape.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.FeatureClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/features")
@ServiceName("features")
public class FeatureResource extends AbstractResource implements FeatureClientResource {
  private final FeatureStore store;

  @Inject
  public FeatureResource(FeatureStore store, ServiceInstanceFactory serviceInstanceFactory) throws Exception {
    super(serviceInstanceFactory);
    this.store = store;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<FeatureSpec> listFeatures() throws RESTError {
    return store.listDefaultFeatures();
  }

  @GET
  @Path("{feature}")
  @Produces(MediaType.APPLICATION_JSON)
  public FeatureSpec getFeature(@PathParam("feature") String featureId) throws RESTError {
    return store.getDefaultFeature(featureId);
  }

  @GET
  @Path("{feature}/_schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getFeatureSchema(@PathParam("feature") String featureId) throws RESTError {
    // Only partitionByTime has its own schema class. Every other id, including ones the store does
    // not know, gets the generic Feature schema without the store being consulted.
    if ("partitionByTime".equals(featureId)) {
      return SchemaGenerator.processObject(PartitionByTimeFeature.class);
    } else {
      return SchemaGenerator.processObject(Feature.class);
    }
  }
}
