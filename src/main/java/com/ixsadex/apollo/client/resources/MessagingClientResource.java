/*
 * Declares the messaging endpoints under /messaging, exchanging JSON in both directions. Services
 * are configured per message type: supportedMessageTypes lists the values that the {messageType}
 * segments take, and the service paths add, update, remove and describe services. Messages go out
 * through send. Scheduled ones can then be listed with scheduled, sent with sendScheduled, or
 * changed or withdrawn under schedule/{id}.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("messaging")
@Path("/messaging")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface MessagingClientResource extends AbstractClientResource {

  /**
   * GET on the root. The returned strings are the message types that the other methods accept as
   * messageType.
   */
  @GET
  @ApiOperation(value = "Get a list of supported message types")
  List<String> supportedMessageTypes();

  /**
   * Lists the current service configurations. The same service path takes POST to add one.
   */
  @GET
  @Path("service")
  @ApiOperation(value = "Get a list of active messaging services")
  List<MessageServiceConfiguration> serviceConfigurations();

  /**
   * The configuration arrives as the JSON request body. The method declares MessageException as
   * well as RESTError.
   */
  @POST
  @Path("service")
  @ApiOperation(value = "Add a new messaging service")
  void addService(
          @ApiParam("JSON-formatted configuration values")
          MessageServiceConfiguration serviceConfiguration)
          throws MessageException, RESTError;

  /**
   * The {messageType} segment selects the service, and the body carries its new configuration.
   */
  @PUT
  @Path("service/{messageType}")
  @ApiOperation(value = "Update a messaging service's configuration")
  void updateService(
          @ApiParam("One of the supported message types")
          @PathParam("messageType") String messageType,
          @ApiParam("JSON-formatted configuration values")
          MessageServiceConfiguration serviceConfiguration
  )
          throws MessageException, RESTError;

  /**
   * DELETE on the same path that updateService uses with PUT.
   */
  @DELETE
  @Path("service/{messageType}")
  @ApiOperation(value = "Remove a MessageService by message type and shut it down")
  void removeService(
          @ApiParam("One of the supported message types")
          @PathParam("messageType") String messageType)
          throws MessageException, RESTError;

  /**
   * Sits one segment deeper than service/{messageType}. That path binds only PUT and DELETE, so
   * GET requests to service/schema and service/schema/{messageType} reach the schema methods.
   */
  @GET
  @Path("service/schema/{messageType}")
  @ApiOperation(value = "Get the schema for the message type (not the JSON type)")
  ObjectType getMessageServiceSchema(
          @ApiParam("One of the supported message types")
          @PathParam("messageType") String messageType)
          throws RESTError;

  /**
   * Returns every service schema in one map with string keys. For a single type, use
   * getMessageServiceSchema.
   */
  @GET
  @Path("service/schema")
  @ApiOperation(value = "Get the messaging service configuration schema")
  Map<String, ObjectType> listMessageServiceSchemas() throws RESTError;

  /**
   * Takes a JSON list, so one call can carry several messages. Per the notes, each scheduled
   * message must carry its own schedule. The only declared exception is MessageException.
   */
  @POST
  @Path("send")
  @ApiOperation(
          value = "Send one or more message objects",
          notes = "If the Message has a schedule, then schedule one or more messages.  Each message must pass in a " + "schedule instance."
  )
  MessageResponse send(
          @ApiParam("JSON-formatted list of messages and attributes")
         List<Message> messages
  ) throws MessageException;

  /**
   * Returns a map of Schedule values keyed by string ID.
   */
  @GET
  @Path("scheduled")
  @ApiOperation(
          value = "Get the ID and date an object is scheduled to be sent",
          notes = "Individual services may or may not guarantee delivery at the specified time. For instance, a " +
                  "service may choose to bulk send messages that are scheduled to be sent within some specified time window"
  )
  Map<String, Schedule> scheduled() throws MessageException;

  /**
   * Both path segments, the message type and the message ID, are needed to address the scheduled
   * message.
   */
  @PUT
  @Path("send/{messageType}/{id}")
  @ApiOperation(value = "Send a specific message that has been scheduled")
  MessageResponse sendScheduled(
          @ApiParam("One of the supported message types")
          @PathParam("messageType")
          String messageType,
          @ApiParam("The ID of the message to send")
          @PathParam("id")
          String id
  ) throws MessageException;

  /**
   * The ID comes from the path, and the replacement attributes come from the JSON body.
   */
  @PUT
  @Path("schedule/{id}")
  @ApiOperation(
          value = "Update a message that is scheduled to be sent",
          notes = "This only works if the message hasn't been sent yet."
  )
  MessageResponse update(
          @ApiParam("The ID of the message to update")
          @PathParam("id")
          String id,
          @ApiParam("JSON-formatted message attributes")
          Message message
  ) throws MessageException;

  /**
   * messageType has no parameter annotation, so JAX-RS reads it from the request entity as a
   * String under the JSON media type, not from the URL. Only id comes from the path.
   */
  @DELETE
  @Path("schedule/{id}")
  @ApiOperation(
          value = "Remove a message that is scheduled to be sent",
          notes = "This only works if the message hasn't been sent yet."
  )
  MessageResponse deleteScheduledItem(
          @ApiParam("The ID of the message to remove")
          @PathParam("id")
          String id,
          @ApiParam("The message type")
          String messageType
  )
          throws MessageException;
}
