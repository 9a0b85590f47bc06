/*
 * Serves the /messaging REST resource: it configures message services, sends messages and
 * schedules them for later. Service changes go through MessageServiceManager, whose services map
 * (message type to live service) and item store (message type to configuration) are updated
 * together. A scheduled message is saved to the message store and registered with the manager's
 * scheduler with a callback URI that targets sendScheduled, which later loads the stored message
 * and sends it. The methods that add, update or remove services are synchronized on the resource
 * instance, so those changes do not interleave.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.ixsadex.apollo.messaging.MessageServiceManager;
import com.ixsadex.apollo.messaging.store.MessageStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("messaging")
@Path("/messaging")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MessagingResource extends AbstractResource implements MessagingClientResource {

  private static transient Logger log = LoggerFactory.getLogger(MessagingResource.class);
  /**
   * Source of the services map, builder map, item store, scheduler and schemas that every method
   * below reads or changes.
   */
  private final MessageServiceManager messageServiceManager;
  /**
   * Gives the rate limit and the store-all flag, which send reads once per call.
   */
  private final MessageConfiguration msgConfig;
  /**
   * Holds message bodies: scheduled and updated messages always go here, immediate sends only when
   * storing is on; sendScheduled reads from it and deleteScheduledItem removes from it.
   */
  private final MessageStore msgStore;
  private final SchemaValidator schemaValidator;

  @Inject
  public MessagingResource(MessageServiceManager messageServiceManager, MessageConfiguration msgConfig, MessageStore msgStore, ServiceInstanceFactory serviceInstanceFactory, ObjectMapper mapper) {
    super(serviceInstanceFactory);

    this.messageServiceManager = messageServiceManager;
    this.msgConfig = msgConfig;
    this.msgStore = msgStore;
    // The validator is built from the injected mapper instead of being injected itself.
    this.schemaValidator = new SchemaValidator(mapper);

  }

  /**
   * This is the same store that serviceConfigurations reads and that updateService and
   * removeService change.
   */
  public ItemStore<MessageServiceConfiguration> getItemStore() {
    return messageServiceManager.getItemStore();
  }

  @Stateful(redirectAll = true)
  @Override
  public List<MessageServiceConfiguration> serviceConfigurations() {
    // Callers get a read-only view, so they cannot add or remove configurations through the
    // returned list.
    return Collections.unmodifiableList(messageServiceManager.getItemStore().getItems());
  }

  @Stateful(redirectAll = true)
  @Override
  public synchronized void addService(final MessageServiceConfiguration config) throws MessageException, RESTError {
    messageServiceManager.addService(config, true);
  }

  @Stateful(redirectAll = true)
  @Override
  public synchronized void updateService(String messageType, final MessageServiceConfiguration config) throws MessageException, RESTError{
    // The null check comes first so that the schema lookup and the builder lookup never receive a
    // null type or configuration.
    if (config == null || messageType == null){
      throw new MessageException("Configuration and/or type must not be null");
    }
    // The schema is chosen by the messageType argument, while the builder below is chosen by the
    // configuration's own service type.
    ValidationResult validationResult = schemaValidator.validate(config, getMessageServiceSchema(messageType));

    if (validationResult.isValid()) {
      MessageServiceBuilder blder = messageServiceManager.getBuilderMap().get(config.getServiceType());

      if (blder != null) {
        MessageService service = blder.build(config);

        if (service != null) {

          log.info("Updating {} MessageService", messageType);
          // The services map is updated before the item store, so both end up holding an entry
          // under messageType.
          messageServiceManager.getServicesMap().put(messageType, service);
          messageServiceManager.getItemStore().putItem(messageType, config);

        } else {
          throw new MessageException("Unable to create the MessageService for the given configuration");
        }
      } else {
        throw new MessageException("Unable to find an appropriate builder for the MessageService of type: " + config.getServiceType());
      }
    } else {
      // When validation fails, the schema errors go back to the caller and neither map is touched.
      throw new RESTValidationError(validationResult.getErrors());
    }
  }

  @Stateful(redirectAll = true)
  @Override
  public synchronized void removeService(String messageType) throws MessageException, RESTError {
    // Taking the service out of the map before shutdown means later lookups in sendMessageNow or
    // sendScheduled find nothing for this type.
    MessageService service = messageServiceManager.getServicesMap().remove(messageType);
    if (service != null) { // We have a service for it
      log.info("Removing {} Message Service", service.getServiceName());
      service.shutdown();
      boolean deleted = messageServiceManager.getItemStore().deleteItem(messageType);
      // A failed delete is only logged, because the service is already gone from the map and has
      // been shut down.
      if (!deleted) {
        log.debug("Unable to remove the service from the underlying ItemStore");
      }
    } else {
      // An unknown type produces a 400 error instead of doing nothing silently.
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "No service is configured for " + messageType + " messageType.  Did you perhaps pass in the 'type' entry instead of 'messageType'?");
    }

  }

  @Stateful(redirectAll = true)
  @Override
  public MessageResponse send(List<Message> toSend) throws MessageException {

    MessageResponse result;
    result = new MessageResponse();

    // Both settings are read once, so the whole batch uses the same values; with rateLimit 200 and
    // three unscheduled messages, the call sleeps about 600 ms.
    int rateLimit = msgConfig.rateLimit.get();
    boolean store = msgConfig.storeAllMessages.get();
    // Messages are handled in order, and a missing service on an immediate send only records an
    // error. An exception from scheduleMessage stops the loop, but sends that already finished
    // stay done.
    for (Message msg : toSend) {

      if (msg.getSchedule() == null) {
        sendMessageNow(result, rateLimit, store, msg);
      } else {
        // We have a schedule
        scheduleMessage(msg, result);
      }
    }
    return result;
  }

  protected void sendMessageNow(MessageResponse result, int rateLimit, boolean store, Message msg) throws MessageException {
    MessageService service = messageServiceManager.getServicesMap().get(msg.getType());
    if (service != null) {
      //do a very, very primitive rate limiter
      if (rateLimit > 0) {
        try {
          Thread.sleep((long) rateLimit);
          // The flag is set only after a full sleep; if the sleep is interrupted, the interrupt
          // status is restored and the message is sent without the flag.
          result.setRateLimited(true);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      MessageResponse sent = service.send(msg);
      // Receipts from every message collect in the one shared result.
      result.add(sent.getReceipts());
      //TODO: handle errors
      if (store == true) {
        // Saving happens only after the service returns from send.
        msgStore.save(msg);
      }
    } else {
      //TODO: handle this better
      result.setErrorCode(1);
      result.setErrorMessage("No service available to send messages of type " + msg.getType() + " for message id: " + msg.getId());
    }
  }

  @Stateful(redirectAll = true)
  @Override
  public List<String> supportedMessageTypes() {
    // The keys returned are copied from the builder map, the same map updateService reads by
    // service type.
    return new ArrayList<>(messageServiceManager.getBuilderMap().keySet());
  }

  @Stateful(redirectAll = true)
  @Override
  public Map<String, Schedule> scheduled() throws MessageException {
    Map<String, Schedule> result = new HashMap<>();
    try {
      // The filter values match the creatorType and creatorId that scheduleMessage writes, so only
      // schedules made by this resource are returned.
      List<Schedule> schedules = messageServiceManager.getScheduler().getSchedules("messaging", MessagingResource.class.getName());
      for (Schedule schedule : schedules) {
        // Schedules are keyed by the "id" query parameter set in scheduleMessage, and schedules
        // without it are skipped.
        String id = schedule.callParams.queryParams.get("id");
        if (id != null) {
          result.put(id, schedule);
        }
      }
    } catch (RESTError restError) {
      throw new MessageException("Unable to get schedules", restError);
    }
    return result;
  }

  protected void scheduleMessage(Message message, MessageResponse result) throws MessageException {
    if (message != null) {
      // A message can be scheduled only for a type that already has a configured service.
      if (messageServiceManager.getServicesMap().containsKey(message.getType())) {
        Schedule schedule = message.getSchedule();
        if (schedule != null) {

          try {
            log.info("Scheduling msg " + message.getId());

            if (schedule.callParams == null) {
              schedule.callParams = new CallParams();
            }
            schedule.callParams.method = CallMethod.PUT;
            schedule.callParams.uri = "service://messaging/send/" + message.getType() + '/' + message.getId();
            schedule.creatorId = MessagingResource.class.getName();
            schedule.creatorType = "messaging";

            // The id query parameter is what scheduled() later uses to key this schedule.
            schedule.callParams.queryParams.put("id", message.getId());
            //TODO: how do we delete this?

            Map<String, Object> schedResult = messageServiceManager.getScheduler().addSchedule(schedule);
            // The message is saved only after the scheduler accepted the schedule; sendScheduled
            // later loads it by id and type.
            msgStore.save(message);
            //TODO: handle errors
            result.scheduled(message.getId(), schedResult);
          } catch (RESTError restError) {
            log.error("Exception", restError);
            // Scheduler failures are wrapped, and because send calls this method, they end the
            // whole batch.
            throw new MessageException("Unable to schedule message: " + message.getId(), restError);
          }
        } else {
          throw new MessageException("Null or unschedulable message passed in");
        }
      } else {
        throw new MessageException("No MessageService is available to service a message of type " + message.getType() + " Please instantiate the service first.");
      }
    } else {
      throw new MessageException("Invalid message");
    }
  }

  @Stateful(redirectAll = true)
  @Override
  public MessageResponse update(String id, Message message) throws MessageException {
    MessageResponse result = new MessageResponse();
    //TODO: should try to update scheduler?
    msgStore.save(message);
    //TODO: how do we delete an old schedule?
    result.scheduled(id, Collections.<String, Object>emptyMap());
    return result;
  }

  @Stateful(redirectAll = true)
  @Override
  public MessageResponse sendScheduled(String messageType, String id) throws MessageException {
    MessageResponse result = new MessageResponse();
    //this should have been called automatically from the Scheduler
    //lookup message and send it with the respective Service
    MessageService service = messageServiceManager.getServicesMap().get(messageType);
    if (service != null) {
      // The message must have been saved by scheduleMessage or update under the same id and type.
      Message msg = msgStore.load(id, messageType);
      if (msg != null){
        MessageResponse sent = service.send(msg);
        result.add(sent.getReceipts());
      } else {
        throw new MessageException("Unable to load message " + id + " from storage");
      }
    } else {
      throw new MessageException("No service configured for type " + messageType);
    }
    return result;
  }

  @Stateful(redirectAll = true)
  @Override
  public MessageResponse deleteScheduledItem(String id, String type) throws MessageException {
    MessageResponse result = new MessageResponse();
    //remove the message and return a MessageResult
    //TODO: should I remove the scheduled items here too?
    msgStore.delete(id, type);
    result.removed(id);
    return result;
  }

  @Override
  @Stateful(redirectAll = true)
  public ObjectType getMessageServiceSchema(String type) throws RESTError{
    return messageServiceManager.getMessageServiceSchema(type);
  }

  @Override
  @Stateful(redirectAll = true)
  public Map<String, ObjectType> listMessageServiceSchemas() throws RESTError{
    Map<String, ObjectType> result = new HashMap<>();
    // Each schema is fetched by builder key, but the result map uses the message type taken from
    // the builder's config class, so two builders that report the same message type keep only one
    // entry.
    for (Map.Entry<String, MessageServiceBuilder> entry : messageServiceManager.getBuilderMap().entrySet()){
      ObjectType objType = getMessageServiceSchema(entry.getKey());
      String messageType = MessageServiceConfiguration.getMessageTypeInfo(entry.getValue().getConfigClass());
      result.put(messageType, objType);
    }
    return result;
  }
}
