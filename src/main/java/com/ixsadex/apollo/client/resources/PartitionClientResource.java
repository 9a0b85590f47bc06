/*
 * Declares the JAX-RS contract for the partitions of one collection. The class path
 * /collections/{collection}/partitions prefixes each method path, and JSON is the default type for
 * both request and response bodies.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("partitions")
@Path("/collections/{collection}/partitions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface PartitionClientResource extends AbstractClientResource {

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<String> getPartitions(@PathParam("collection") String collection) throws RESTError;

  /**
   * Takes a Feature as its JSON body and binds no path parameter, so the {collection} segment is
   * matched by the class path but is not passed to the call.
   */
  @POST
  @Path("_changed")
  void changeCallback(Feature f) throws RESTError;

  @DELETE
  @Path("{partition}")
  void deletePartition(@PathParam("collection") String collection, @PathParam("partition") String partition) throws RESTError;

  @GET
  @Path("_schema")
  @Produces(MediaType.APPLICATION_JSON)
  ObjectType getSchema(@PathParam("collection") String collection)  throws RESTError;

  @POST
  @Path("_scheduledCallback")
  void scheduledCallback(@PathParam("collection") String collection) throws RESTError;
}
