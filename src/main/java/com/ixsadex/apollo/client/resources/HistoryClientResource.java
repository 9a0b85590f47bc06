/*
 * Declares the client-side JAX-RS contract for a history service laid out as a tree: all services
 * at /history, one service at /history/{service}, and that service's items at
 * /history/{service}/items and /history/{service}/items/{item}. Each level answers GET to read and
 * DELETE to clear, and the service and single-item levels also take PUT with a HistoryEvent body.
 * The class-level JSON Produces and Consumes cover every method, and every method declares
 * RESTError.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("history")
@Path("/history")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface HistoryClientResource extends AbstractClientResource {

    // A bare GET on /history returns a JSON array of strings; the DELETE below shares this path
    // and is told apart only by HTTP method.
    @GET
    @ApiOperation("Return a list of services")
    List<String> listAllServices() throws RESTError;

    @DELETE
    @ApiOperation("Clear the histories for all services")
    void clearAllServiceHistory() throws RESTError;

    // Neither query parameter has a DefaultValue, so an omitted timeRange arrives as null and an
    // omitted maxLength as a null Integer, not zero; timeRange is passed on as an unparsed string.
    @Path("{service}")
    @GET
    @ApiOperation("Return information about a service")
    History getServiceHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName,
                              @ApiParam("NEEDS DEVELOPER REVIEW") @QueryParam("timeRange") String timeRange,
                              @ApiParam("NEEDS DEVELOPER REVIEW") @QueryParam("maxLength") Integer maxLength) throws RESTError;

    // The unannotated HistoryEvent parameter is the request entity, read from the JSON body under
    // the class-level Consumes.
    @Path("{service}")
    @PUT
    @ApiOperation("For internal use by the system")
    void addServiceHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName,
                           @ApiParam("JSON-formatted configuration values") HistoryEvent historyEvent) throws RESTError;

    @Path("{service}")
    @ApiOperation("Delete all history for a specified service")
    @DELETE
    void clearServiceHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName) throws RESTError;

    // Lists the item names kept for one service; DELETE on the same path clears all of them, while
    // the {item} routes below act on one item.
    @Path("{service}/items")
    @GET
    @ApiOperation("Return all items in a service's history")
    List<String> listAllItems(@ApiParam("The name of a service") @PathParam("service") String serviceName) throws RESTError;

    @Path("{service}/items")
    @DELETE
    @ApiOperation("Clear all items from a service's history")
    void clearAllItemHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName) throws RESTError;

    // Takes the same optional timeRange and maxLength as the service-level read, null when
    // omitted, but scoped to one item.
    @Path("{service}/items/{item}")
    @GET
    @ApiOperation("Return a specific item in a service's history")
    History getItemHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName,
                           @ApiParam("The name of a history item") @PathParam("item") String itemName,
                           @ApiParam("NEEDS DEVELOPER REVIEW") @QueryParam("timeRange") String timeRange,
                           @ApiParam("NEEDS DEVELOPER REVIEW") @QueryParam("maxLength") Integer maxLength) throws RESTError;

    @Path("{service}/items/{item}")
    @PUT
    @ApiOperation("Add an item to a service's history")
    void addItemHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName,
                        @ApiParam("The name of a history item") @PathParam("item") String itemName,
                        @ApiParam("JSON-formatted history items") HistoryEvent historyEvent) throws RESTError;

    @Path("{service}/items/{item}")
    @DELETE
    @ApiOperation("Clear a specific item from a service's history")
    void clearItemHistory(@ApiParam("The name of a service") @PathParam("service") String serviceName,
                          @ApiParam("The name of a history item") @PathParam("item") String itemName) throws RESTError;
}
