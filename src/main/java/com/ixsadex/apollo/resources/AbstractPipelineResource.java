package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.BasePipelineComponent;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.Collection;

import javax.ws.rs.core.Response;

/**
 * The REST CRUD of one kind of pipeline definition (index or query), done through its pipeline
 * component: list, read, create, create-or-update (versioned through If-Match), delete, refresh
 * of the running instance and stop of its job. Stages are validated before a definition is stored.
 *
 * @param <T> the pipeline definition type
 * @param <M> the message type that flows through the pipeline
 */
public abstract class AbstractPipelineResource<T extends PipelineDefinition<T>, M> extends AbstractResource
    implements AbstractPipelineClientResource<T> {

  protected final ConfigurationComponent configurationComponent;
  private final BasePipelineComponent<T, M> pipelineComponent;
  protected final Class<T> definitionClass;

  protected AbstractPipelineResource(ConfigurationComponent configurationComponent, BasePipelineComponent<T, M> pipelineComponent,
                                     ServiceInstanceFactory serviceFactory, Class<T> definitionClass) {
    super(serviceFactory);
    this.configurationComponent = configurationComponent;
    this.pipelineComponent = pipelineComponent;
    this.definitionClass = definitionClass;
    pipelineComponent.setClientInterfaceClazz(getClientInterface());
  }

  /**
   * The client interface of the concrete resource, handed to the pipeline component.
   */
  protected abstract Class<? extends AbstractPipelineClientResource> getClientInterface();

  protected BasePipelineComponent<T, M> getAbstractPipelineComponent() {
    return pipelineComponent;
  }

  private static RESTError restError(ComponentError e) {
    return e instanceof RESTError ? (RESTError) e : new RESTError(e);
  }

  private static RESTError storageError(ItemStoreException e) {
    if (e instanceof ItemStoreException.ItemVersionException) {
      return new RESTError(Response.Status.CONFLICT, Errors.WebApplication, "The version does not match the stored one: " + e.getMessage());
    }
    return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
  }

  private RESTError notFound(String id) {
    return new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, definitionClass.getSimpleName() + " '" + id + "' not found");
  }

  @Override
  public Collection<T> listPipelines() throws RESTError {
    try {
      return pipelineComponent.listPipelines();
    } catch (ComponentError e) {
      throw restError(e);
    }
  }

  @Override
  public T getPipeline(String id) throws RESTError {
    ItemReadStore.ItemAndVersion<T> pipeline;
    try {
      pipeline = pipelineComponent.getPipeline(id);
    } catch (ComponentError e) {
      throw restError(e);
    }
    if (!pipeline.isPresent()) {
      throw notFound(id);
    }
    return pipeline.get();
  }

  /**
   * Fails with 409 when a pipeline with that id exists already.
   */
  @Override
  public T createPipeline(T pipeline) throws RESTError {
    if (pipeline == null || !pipeline.hasId()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "A pipeline with an id is required");
    }
    try {
      pipelineComponent.validateStages(pipeline);
      if (pipelineComponent.getPipelineDefinitionRegistry().hasItem(pipeline.getId())) {
        throw new RESTError(Response.Status.CONFLICT, Errors.WebApplication, "Pipeline '" + pipeline.getId() + "' already exists");
      }
      pipelineComponent.getPipelineDefinitionRegistry().createItem(pipeline.getId(), pipeline);
      return pipeline;
    } catch (ComponentError e) {
      throw restError(e);
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  /**
   * A body without an id takes the id of the path; a different id is refused. The running
   * instance is refreshed so that the next request uses the new definition.
   */
  @Override
  public T createOrUpdatePipeline(String id, IfMatchHeader ifMatch, T pipeline) throws RESTError {
    if (pipeline == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "A pipeline is required");
    }
    if (!pipeline.hasId()) {
      pipeline = pipeline.newId(id);
    } else if (!pipeline.getId().equals(id)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "Cannot change the ID of an entity");
    }
    try {
      pipelineComponent.validateStages(pipeline);
      pipelineComponent.getPipelineDefinitionRegistry().putItem(id, pipeline, ifMatch != null ? ifMatch.toInt() : -1);
      pipelineComponent.refreshPipeline(id);
      return pipeline;
    } catch (ComponentError e) {
      throw restError(e);
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  @Override
  public void deletePipeline(String id, IfMatchHeader ifMatch) throws RESTError {
    getPipeline(id);
    try {
      pipelineComponent.deletePipeline(id, ifMatch != null ? ifMatch.toInt() : -1);
    } catch (ComponentError e) {
      throw restError(e);
    }
  }

  @Override
  public void refreshPipeline(String id) throws RESTError {
    try {
      pipelineComponent.refreshPipeline(id);
    } catch (ComponentError e) {
      throw restError(e);
    }
  }

  /**
   * Stops the pipeline's running instance on this node, if any. The definition need not exist: a
   * delete removes it first and then asks every node to stop.
   */
  @Override
  public void stopPipeline(String id) throws RESTError {
    pipelineComponent.stopAndFinalizePipelineJob(id);
  }
}
