/*
 * Serves REST endpoints for stage configurations: a JSON schema for each known stage type, and
 * listing, reading, creating, replacing and deleting configs held in a versioned item store. Each
 * CRUD endpoint wraps its store access in a builder from the injected CrudHelper. The adaptor
 * function wraps configs so the builders work on adaptor objects, and get() unwraps them before
 * they are returned. A ComponentError thrown by a builder becomes a RESTError. Create and replace
 * call validateStage first, and testStage builds a live stage from a config, feeds it messages and
 * returns whatever the stage emits.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.resources.AbstractStageClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.Lifecycle;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * M is the message type shared by the pipeline manager, the stage factory and the stages that
 * testStage runs.
 */
public abstract class AbstractStageResource<M> extends AbstractResource implements AbstractStageClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractStageResource.class);

  protected final PipelineManager<M> pipelineManager;
  /**
   * Configs are keyed by stage id, and each has an integer version that the delete, replace and
   * create paths pass to the store.
   */
  protected final ItemReadWriteStore<StageConfig> stageConfigRegistry;
  protected final StageFactory<M> stageFactory;
  protected final SchemaValidator validator;
  /**
   * Stage type names this resource accepts; the schema endpoints return 404 and validateStage
   * returns 400 for any other name.
   */
  protected final Set<String> stageTypes;
  protected final FusionResourceType resourceType;
  /**
   * Turns a StageConfig into the object the CRUD builders operate on; every endpoint calls get()
   * to turn it back into a StageConfig.
   */
  protected final Function<StageConfig, ? extends StageConfigAdaptor> adaptor;

  @Context
  protected HttpServletResponse response;
  
  /**
   * Supplies the default list, read, delete and create builders, the default update strategies,
   * and the request URI used for in-context updates.
   */
  @Context
  private CrudHelper crudHelper;

  private final ConfigurationComponent configurationComponent;

  private final LinkManager linkManager;

  public AbstractStageResource(PipelineManager<M> pipelineManager,
                               ObjectMapper mapper,
                               ItemReadWriteStore<StageConfig> stageConfigRegistry,
                               StageFactory<M> stageFactory,
                               ServiceInstanceFactory serviceFactory,
                               Set<String> stageTypes,
                               FusionResourceType resourceType,
                               Function<StageConfig, ? extends StageConfigAdaptor> adaptor,
                               ConfigurationComponent configurationComponent,
                               LinkManager linkManager) {
    super(serviceFactory);
    this.pipelineManager = pipelineManager;
    this.stageConfigRegistry = stageConfigRegistry;
    this.stageFactory = stageFactory;
    // Built from the mapper passed in, once per resource instance.
    this.validator = new SchemaValidator(mapper);
    this.stageTypes = stageTypes;
    this.resourceType = resourceType;
    this.adaptor = adaptor;
    this.configurationComponent = configurationComponent;
    this.linkManager = linkManager;
  }

  @GET
  @Path("schema")
  @Produces({MediaType.APPLICATION_JSON})
  public Map<String, ObjectType> listStageSchemas() throws RESTError {
    Map<String, ObjectType> schemas = new HashMap<>();
    // Iterates only the known types, so getStageSchema never throws its unknown-type error from
    // here.
    for (String type : stageTypes) {
      schemas.put(type, getStageSchema(type));
    }
    return schemas;
  }

  @GET
  @Path("schema/{type}")
  @Produces({MediaType.APPLICATION_JSON})
  public ObjectType getStageSchema(@PathParam("type") String type) throws RESTError {
    if (!stageTypes.contains(type)) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStageType,
                          "Unknown stage type: " + type);
    }

    final Class<? extends StageConfig> configClass = stageFactory.getConfigClass(type);
    // The schema is generated from the config class that the factory registers for this type.
    final ObjectType schema = SchemaGenerator.processObject(configClass);

    if(configurationComponent.managedModeEnabled()) {
      LOG.debug(String.format("In restricted mode due to property %s set to %s so 'condition' for schema now hidden", "com.ixsadex.fusion.managed", configurationComponent.managedModeEnabled()));
      // In managed mode the schema's condition property gets the "hidden" hint.
      schema.getProperties().get("condition").getHints().add("hidden");
    }

    return schema;
  }

  @Override
  @GET
  @Path("instances")
  @Produces({MediaType.APPLICATION_JSON})
  public Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError {
    // The supplier streams every stored config through the adaptor, and the default list builder
    // then applies its own steps to that stream.
    ListBuilder<StageConfigAdaptor> listBuilder = crudHelper.newDefaultListBuilder( () ->
            stageConfigRegistry.getItems()
                    .stream()
                    .map(adaptor)
    );
    // Appended last, as a type filter: a null or empty type keeps every config, and type "x" keeps
    // only configs whose getType() equals "x".
    listBuilder.addLast(stageConfig -> StringUtils.isEmpty(type) || stageConfig.get().getType().equals(type));
    try {
      return listBuilder.build().apply().map(StageConfigAdaptor::get).collect(Collectors.toList());
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @GET
  @Path("instances/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig getStageInstance(@PathParam("id") String id) throws RESTError {
    // Looks up the id in the store and wraps the found item in the adaptor, keeping its stored
    // version.
    ReadBuilder<StageConfigAdaptor> readBuilder = crudHelper.newDefaultReadBuilder(resourceToRead ->
                    stageConfigRegistry.getItem(resourceToRead.getId())
                            .map( (item, version) -> adaptor.apply(item) )
            );
    try {
      // If the builder yields nothing, the caller gets a 404 that names the id.
      return readBuilder.build().apply(FusionResource.create(resourceType, id))
              .map((item, version) -> item.get())
              .orThrow(new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage,
                      "AbstractStage '" + id + "' does not exist"));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @DELETE
  @Path("instances/{id}")
  public void deleteStageInstance(@PathParam("id") String id,
                                  @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
    DeleteBuilder deleteBuilder = crudHelper.newDefaultDeleteBuilder( (resourceToDelete, version) -> stageConfigRegistry.deleteItem(resourceToDelete.getId(), version) );
    try {
      // The delete builder returning false is reported as a 404.
      if (!deleteBuilder.build().apply(FusionResource.create(resourceType, id), ifMatch.toInt())) {
        throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage,
                            "AbstractStage '" + id + "' does not exist");
      }
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @PUT
  @Path("instances/{id}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig createOrUpdateStageInstance(@PathParam("id") String id,
                                                 @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                                 StageConfig stage) throws RESTError {
    // This update function validates the config and tries to create it. If the id already exists,
    // it runs the in-context update strategy and then replaces the item, using the version carried
    // in entityAndVersion.
    UpdateBuilder<StageConfigAdaptor> updateBuilder = UpdateBuilder.newBuilder(entityAndVersion -> {
      StageConfig stageConfig = entityAndVersion.get().get();
      validateStage(stageConfig);
      int newVersion;
      try {
        // Try to create with id as given
        newVersion = stageConfigRegistry.createItem(stageConfig.getId(), stageConfig);
      } catch (ItemStoreException.ItemAlreadyExistsException e) {
        // Built only when the item already exists, from the current request's query parameters and
        // the link manager.
        InContextUpdateStrategy<StageConfigAdaptor> inContextUpdateStrategy =
            new InContextUpdateStrategy(() -> crudHelper.getUriInfo().getQueryParameters(), linkManager);
        try {
          inContextUpdateStrategy.apply(entityAndVersion);
        } catch (ComponentError componentError) {
          // Converted inside the lambda because the error comes from the strategy, not from the
          // outer builder.
          throw componentError.toRESTError();
        }


        // Already existed, so update
        newVersion = stageConfigRegistry.replaceItem(stageConfig.getId(), stageConfig,
                entityAndVersion.version());
      }
      // The result pairs the saved config, wrapped again, with the version the store returned for
      // the create or the replace.
      return ItemReadStore.ItemAndVersion.of(adaptor.apply(stageConfig), newVersion);
    });

    // The crudHelper adds its default update strategies around this function for the path id
    // before building it.
    UpdateFunction<StageConfigAdaptor> updater = crudHelper
        .addDefaultUpdateStrategies(updateBuilder, id, false).build();

    try {
      // The request body is paired with the If-Match version as the incoming entity; an empty
      // result becomes a 500.
      return updater.apply(ItemReadStore.ItemAndVersion.of(adaptor.apply(stage), ifMatch.toInt()))
              .map((item, version) -> item.get())
              .orThrow(new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PipelineErrors.Unknown, "Could not update StageConfig"));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @Override
  @POST
  @Path("instances")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig createStage(StageConfig stage) throws RESTError {
    UpdateBuilder<StageConfigAdaptor> createBuilder = crudHelper.newDefaultCreateBuilder(entityAndVersion -> {
      StageConfig stageConfig = entityAndVersion.get().get();
      validateStage(stageConfig);
      // Creation goes through putItem with the fixed version -99 and the flag true, not through
      // the If-Match header.
      int newVersion = stageConfigRegistry.putItem(stageConfig.getId(), stageConfig, -99, true);
      return ItemReadStore.ItemAndVersion.of(adaptor.apply(stageConfig), newVersion);
    });
    try {
      // The same -99 version seeds the entity that enters the create builder.
      return createBuilder.build().apply(ItemReadStore.ItemAndVersion.of(adaptor.apply(stage), -99))
              .map((item, version) -> item.get())
              .orThrow( new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PipelineErrors.Unknown, "Could not create StageConfig") );
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  /**
   * Runs schema validation first, wrapping any ComponentError in a RESTError, and only then checks
   * the type name.
   */
  protected void validateStage(StageConfig stageConfig) throws RESTError {
    try {
      validator.validateStageConfig(stageConfig);
    } catch (ComponentError e) {
      throw new RESTError(e);
    }

    String type = stageConfig.getType();
    // A null type passes this check. A type such as "foo" that is not in stageTypes gets a 400
    // whose message lists the valid types.
    if (type != null && !stageTypes.contains(type)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Unknown stage type '" +
                                                                       type + "'. Valid query stage types: " + stageTypes);
    }

  }

  protected List<M> testStage(StageConfig stageConfig,
                              List<M> messagesIn,
                              com.ixsadex.apollo.pipeline.Context context) {

    // Collects emitted messages in the order the stage sends them, across all input messages.
    final List<M> messagesOut = new ArrayList<>();
    final StageOutput<M> stageOutput = new StageOutput<M>() {
      @Override
      public void send(M message, com.ixsadex.apollo.pipeline.Context context) {
        // Each emitted message is logged at info level with the stage's type and id.
        LOG.info("Value received from stage {}/{} -> {}", stageConfig.getType(), stageConfig.getId(), message);
        messagesOut.add(message);
      }
    };

    // The stage is built by type, with its id, the default context factory, a new MetricRegistry,
    // the config and the configuration component.
    final Stage<M, ? extends StageConfig> stage = stageFactory.createStage(stageConfig.getType(),
                                                                           new StageAssistFactoryParams(stageConfig.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY,
                                                                                   new MetricRegistry(), stageConfig, this.configurationComponent));
    // init runs first, then start if the stage implements Lifecycle; the finally block calls stop
    // for Lifecycle stages whether or not processing throws.
    stage.init();
    if (stage instanceof Lifecycle) {
      ((Lifecycle) stage).start();
    }

    try {
      // Tags log lines written during processing with the stage id and a test marker; both keys
      // are removed after the loop.
      MDC.put("stageId", stage.getId());
      MDC.put("test", "true");

      for (M message : messagesIn) {
        stage.process(message, context, stageOutput);
      }
      MDC.remove("stageId");
      MDC.remove("test");
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
      // exceptions in a RuntimeException, so the caller sees an unchecked exception.
      Throwables.propagate(e);
    } finally {
      if (stage instanceof Lifecycle) {
        ((Lifecycle) stage).stop();
      }
    }

    // Empty when the stage emitted nothing; one input message can produce zero, one or several
    // outputs.
    return messagesOut;
  }
}
