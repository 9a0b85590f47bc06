/*
 * Declares read-only node queries under /nodes that return JSON.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface NodesClientResource extends AbstractClientResource {

  /**
   * Returns collections of URIs keyed by string.
   */
  @GET
  Map<String, Collection<URI>> up() throws RESTError;

  /**
   * Returns the reverse shape, with collections of strings keyed by URI.
   */
  @GET
  Map<URI, Collection<String>> upByHost() throws RESTError;

  /**
   * Served at /nodes/hosts.
   */
  @GET
  @Path("hosts")
  Collection<String> hosts() throws RESTError;
}
