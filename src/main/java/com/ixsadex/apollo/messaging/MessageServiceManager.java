package com.ixsadex.apollo.messaging;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.messaging.log.LoggingMessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.resources.MessageConfiguration;
import com.ixsadex.apollo.resources.MessagingResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Keeps one builder per service type, fixed at construction, and at most one live MessageService
 * per type.
 */
@Singleton
@AutoBindSingleton
public class MessageServiceManager extends AbstractService {

  public static final String MESSAGING_CREATOR_TYPE = "messaging";
  private final MessageConfiguration msgConfig;

  //Holds the MessageServices keyed on their service type
  //TODO: consider holding onto the config, too?
  private final Map<String, MessageService> servicesMap = new HashMap<>();
  private final Map<String, MessageServiceBuilder> builderMap;
  private final MetricRegistry metricRegistry;
  private final ObjectMapper mapper;
  private final SchemaValidator schemaValidator;
  private SchedulerClientResource scheduler;
  private ItemStore<MessageServiceConfiguration> itemStore;

  @Inject
  public MessageServiceManager(CuratorServiceRegistryComponent serviceRegistry,
                               HistoryStore historyStore,
                               ConfigurationComponent config,
                               ServiceInstanceFactory serviceFactory,
                               Set<MessageServiceBuilder> builders,
                               MessageConfiguration msgConfig,
                               MetricRegistry metricRegistry,
                               ObjectMapper mapper) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);

    this.msgConfig = msgConfig;

    this.metricRegistry = metricRegistry;
    this.mapper = mapper;

    //play it safe because we could have issues with concurrency up in the startup phase, so just make a mutable map,
    // put it all in it and then copy it
    Map<String, MessageServiceBuilder> tmpBuilderMap = new HashMap<>();
    for (MessageServiceBuilder builder : builders) {
      Set<String> types = builder.getSupportedTypes();
      for (String type : types) {
        // Two builders claiming the same type make construction fail, so each type resolves to
        // exactly one builder.
        if (tmpBuilderMap.containsKey(type)) {
          throw new Exception("Only one service per type is currently allowed in the MessageService: type: " + type);
        }
        tmpBuilderMap.put(type, builder);
      }
    }

    // The immutable copy lets later lookups read builderMap without locking.
    builderMap = ImmutableMap.copyOf(tmpBuilderMap);

    schemaValidator = new SchemaValidator(mapper);
  }

  /**
   * The item store only exists from this point on, so addService with store=true must not run
   * before whenReady.
   */
  @WhenReady
  public void whenReady(SchedulerClientResource sched, CuratorComponent curatorComponent) throws MessageException, RESTError {
    scheduler = sched;

    this.itemStore = new ItemStore<>(curatorComponent, metricRegistry, "/messaging",
        ItemReaders.newJacksonReader(mapper, MessageServiceConfiguration.class),
        ItemWriters.newJacksonWriter(mapper, MessageServiceConfiguration.class));
    List<String> itemIds = itemStore.listItems();
    boolean logServiceCreated = false;
    if (itemIds != null && !itemIds.isEmpty()) {
      //Load the stored MessageService configurations
      log.info("Loading {} Message Services from storage", itemIds.size());
      for (String itemId : itemIds) {
        ItemReadStore.ItemAndVersion<MessageServiceConfiguration> item = itemStore.getItem(itemId);
        MessageServiceConfiguration config = item.get();
        // Stored configs are added without being written back. An exception for one item stops the
        // remaining items from loading.
        addService(config, false);//no need to store the config since we got it from there
        if (config.getServiceType().equals("log")) {
          logServiceCreated = true;
        }
      }

    }
    // A "log" service always exists after startup. If none was stored, the default is added and
    // also persisted, because this addService overload stores.
    if (logServiceCreated == false) {
      //no stored logging service, so add the default one
      addService(new LoggingMessageServiceConfiguration());

    }
  }


  @Override
  public @PreDestroy
  void shutdown() throws Exception {
    //go through the message services and call shutdown
    for (MessageService service : servicesMap.values()) {
      service.shutdown();
    }
    super.shutdown();
  }



  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(serviceFactory.create(MessagingResource.class));

  }

  /**
   * Adds the service and persists its config under its service type.
   */
  public synchronized void addService(MessageServiceConfiguration config) throws MessageException, RESTError {
    addService(config, true);
  }
  /**
   * Registers the given MessageService's configuration, as well as puts the service in to the services map so it can be used
   * @param config The configuration to use to create the MessageService.
   * @param store whether to persist the configuration in the item store
   *
   * @throws MessageException Is thrown when an exception occurs trying to create the Service.  I.e. if the config is null,
   * no schema or builder exists for the service type, or the service could not be built
   * @throws RESTError Is thrown if the config was unable to validate
   */
  public synchronized void addService(MessageServiceConfiguration config, boolean store) throws MessageException, RESTError {
    // The checks run in order: schema, validation, builder, built service. The map and the store
    // change only after all of them pass.
    if (config != null) {
      String serviceType = config.getServiceType();
      ObjectType schema = getMessageServiceSchema(serviceType);
      if (schema != null) {
        //validate the config against the schema
        ValidationResult validation = schemaValidator.validate(config, schema);
        if (validation.isValid() == true) {
          MessageServiceBuilder blder = builderMap.get(serviceType);
          if (blder != null) {
            MessageService service = blder.build(config);
            // The built service must itself claim the config's type, otherwise the config is
            // rejected.
            if (service != null && service.getSupportedTypes().contains(serviceType)) {
              log.info("Adding {} MessageService for config type: {}", service.getServiceName(), serviceType);
              // The service is keyed by type, so it replaces any earlier service of the same type.
              MessageService previous = servicesMap.put(serviceType, service);
              if (previous != null && previous != service) {
                try {
                  previous.shutdown();
                } catch (Exception e) {
                  log.warn("Error shutting down replaced MessageService for type: {}", serviceType, e);
                }
              }
              if (store) {
                // The store key is the service type, so there is at most one stored config per
                // type.
                itemStore.putItem(serviceType, config);
              }
            } else {
              throw new MessageException("Unable to create the MessageService for the given configuration of type: " + serviceType);
            }
          } else {
            throw new MessageException("Unable to find an appropriate builder for the MessageService of type: " + serviceType);
          }
        } else {
          throw new RESTValidationError(validation.getErrors());
        }
      } else {
        throw new MessageException("Can not find a schema for the configuration of type: " + serviceType);
      }
    } else {
      throw new MessageException("Configuration must not be null");
    }
  }

  /**
   * Generates the schema from the builder's config class on every call. Returns null when no
   * builder handles the type.
   */
  public ObjectType getMessageServiceSchema(String messageType) throws RESTError {
    MessageServiceBuilder bldr = builderMap.get(messageType);
    ObjectType result = null;
    if (bldr != null) {
      result = SchemaGenerator.processObject(bldr.getConfigClass());
    }
    return result;
  }

  public Map<String, MessageServiceBuilder> getBuilderMap() {
    return builderMap;
  }

  public ItemStore<MessageServiceConfiguration> getItemStore() {
    return itemStore;
  }

  /**
   * This is the live map, not a copy. addService writes to it under the manager's lock.
   */
  public Map<String, MessageService> getServicesMap() {
    return servicesMap;
  }

  public SchedulerClientResource getScheduler() {
    return scheduler;
  }
}
