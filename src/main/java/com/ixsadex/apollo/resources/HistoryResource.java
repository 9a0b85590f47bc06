/*
 * Exposes history events over JSON REST under /history, at two levels: events for a whole service,
 * and events for single items within a service. Each handler passes its path and query values
 * straight to the injected HistoryStore and returns what the store gives back. PUT adds an event,
 * GET lists or reads, and DELETE clears an item's history. Every handler treats failure the same
 * way: an IOException from the store is turned into a RESTError through the shared error helper.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The history events of the services and of their items, kept in the {@link HistoryStore}.
 */
@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HistoryResource extends AbstractResource {

  private final HistoryStore store;

  @Inject
  public HistoryResource(ServiceInstanceFactory serviceInstanceFactory, HistoryStore store) {
    super(serviceInstanceFactory);
    this.store = store;
  }

  /**
   * Builds the single error every handler throws when the store fails: status 500 with the General
   * code, with the IOException passed along. Because of this, a store I/O failure never reaches
   * the client as a 404 or a 400.
   */
  private static RESTError error(IOException e) {
    return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
  }

  @PUT
  @Path("{service}")
  public void addServiceHistory(@PathParam("service") String serviceName, HistoryEvent historyEvent) throws RESTError {
    try {
      store.addServiceHistory(serviceName, historyEvent);
    } catch (IOException e) {
      throw error(e);
    }
  }

  @GET
  @Path("{service}/items")
  public List<String> listAllItems(@PathParam("service") String serviceName) throws RESTError {
    try {
      // Returns the store's list of item names for the service unchanged; an empty list is
      // returned as is, not as a 404.
      return store.listAllItemHistory(serviceName);
    } catch (IOException e) {
      throw error(e);
    }
  }

  @GET
  @Path("{service}/items/{item}")
  public History getItemHistory(@PathParam("service") String serviceName, @PathParam("item") String itemName,
                                @QueryParam("timeRange") String timeRange,
                                @QueryParam("maxLength") Integer maxLength) throws RESTError {
    try {
      // timeRange and maxLength are optional query parameters. When absent, both reach the store
      // as null, because maxLength is a boxed Integer rather than an int and so does not become 0.
      // How a null is read is decided by the store.
      return store.getItemHistory(serviceName, itemName, timeRange, maxLength);
    } catch (IOException e) {
      throw error(e);
    }
  }

  /**
   * PUT on the same item path appends one event to that item's history, while DELETE on that path
   * clears it.
   */
  @PUT
  @Path("{service}/items/{item}")
  public void addItemHistory(@PathParam("service") String serviceName, @PathParam("item") String itemName,
                             HistoryEvent historyEvent) throws RESTError {
    try {
      store.addItemHistory(serviceName, itemName, historyEvent);
    } catch (IOException e) {
      throw error(e);
    }
  }

  @DELETE
  @Path("{service}/items/{item}")
  public void clearItemHistory(@PathParam("service") String serviceName, @PathParam("item") String itemName) throws RESTError {
    try {
      store.clearItemHistory(serviceName, itemName);
    } catch (IOException e) {
      throw error(e);
    }
  }
}
