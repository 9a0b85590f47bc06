/*
 * Read-only JSON endpoints over SearchClusterStore. One returns every stored search cluster; the
 * other fetches a single cluster by id. Store failures become 500, and a lookup that finds nothing
 * becomes 404 with the id named in the message.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The search clusters kept in the {@link SearchClusterStore}.
 */
@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SearchClusterResource extends AbstractResource {

  private final SearchClusterStore store;

  @Inject
  public SearchClusterResource(ServiceInstanceFactory serviceInstanceFactory, SearchClusterStore store) {
    super(serviceInstanceFactory);
    this.store = store;
  }

  @GET
  public Collection<SearchCluster> listSearchClusters() throws RESTError {
    try {
      // Returns the store's collection as it is given, so an empty store gives an empty JSON
      // array.
      return store.getItems();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @GET
  @Path("{id}")
  public SearchCluster getSearchCluster(@PathParam("id") String id) throws RESTError {
    // Declared outside the try so that the presence check runs after the catch. If the 404 were
    // thrown inside the try, the catch (Exception) clause would rewrap it as a 500.
    ItemReadStore.ItemAndVersion<SearchCluster> cluster;
    try {
      cluster = store.getItem(id);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (!cluster.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.NotFound, "No search cluster '" + id + "'");
    }
    return cluster.get();
  }
}
