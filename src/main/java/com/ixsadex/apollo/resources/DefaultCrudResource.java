package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AbstractCrudClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The REST CRUD operations of one entity type over its item store: list, read, create, update
 * (versioned through If-Match) and delete, plus the JSON schema of the type. Subclasses hook into
 * the {@code do*} methods. Deleting an entity also removes the links that involve it.
 *
 * @param <T> the entity type
 */
public abstract class DefaultCrudResource<T extends Entity> extends AbstractResource implements AbstractCrudClientResource<T> {

  protected final Class<T> clazz;
  protected final ItemReadWriteStore<T> store;
  protected final LinkManager linkManager;

  /**
   * Tells the orchestrator about a created entity, with the request's parameters (an app's
   * collections, parser and pipelines are made from it); absent outside a request.
   */
  @Context
  private OrchestratorCreateStrategy orchestratorCreateStrategy;

  /**
   * Tells the orchestrator about a deleted entity (an app's collections and pipelines go with it);
   * absent outside a request.
   */
  @Context
  private OrchestratorDeleteStrategy orchestratorDeleteStrategy;

  protected DefaultCrudResource(Class<T> clazz, ItemReadWriteStore<T> store, ServiceInstanceFactory serviceFactory,
                                LinkManager linkManager) {
    super(serviceFactory);
    this.clazz = clazz;
    this.store = store;
    this.linkManager = linkManager;
  }

  /**
   * An extra validator run before an entity is created or updated; none by default.
   */
  protected Optional<AbstractCrudEntityValidator<T>> getResourceValidator() {
    return Optional.empty();
  }

  protected void validate(T entity) throws RESTError {
    if (entity == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "A " + clazz.getSimpleName() + " body is required");
    }
    if (entity.getId() == null || entity.getId().isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "The " + clazz.getSimpleName() + " needs an id");
    }
    Optional<AbstractCrudEntityValidator<T>> validator = getResourceValidator();
    if (validator.isPresent()) {
      ValidationResult result = validator.get().validate(entity);
      if (!result.isValid()) {
        throw new RESTValidationError(result.getErrors());
      }
    }
  }

  private static RESTError storageError(ItemStoreException e) {
    if (e instanceof ItemStoreException.ItemVersionException) {
      return new RESTError(Response.Status.CONFLICT, Errors.WebApplication, "The version does not match the stored one: " + e.getMessage());
    }
    if (e instanceof ItemStoreException.ItemAlreadyExistsException) {
      return new RESTError(Response.Status.CONFLICT, Errors.WebApplication, "The entity already exists");
    }
    return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
  }

  @Override
  public ObjectType getEntitySchema() {
    return doGetEntitySchema();
  }

  protected ObjectType doGetEntitySchema() {
    return SchemaGenerator.processObject(clazz);
  }

  @Override
  public List<T> getAllEntities() throws RESTError {
    return doGetAllEntities();
  }

  protected List<T> doGetAllEntities() throws RESTError {
    try {
      return store.getItems();
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  @Override
  public T getEntity(String id) throws RESTError {
    ItemAndVersion<T> item = doGetEntity(id);
    if (!item.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, clazz.getSimpleName() + " '" + id + "' not found");
    }
    return item.get();
  }

  protected ItemAndVersion<T> doGetEntity(String id) throws RESTError {
    try {
      return store.getItem(id);
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  @Override
  public T createEntity(T entity) throws RESTError {
    return doCreateEntity(entity).get();
  }

  protected ItemAndVersion<T> doCreateEntity(T entity) throws RESTError {
    validate(entity);
    try {
      int version = store.createItem(entity.getId(), entity);
      ItemAndVersion<T> created = ItemAndVersion.of(entity, version);
      @SuppressWarnings("unchecked")
      ItemAndVersion<T> reported = orchestratorCreateStrategy != null ? orchestratorCreateStrategy.apply(created) : created;
      return reported;
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  @Override
  public T updateEntity(String id, IfMatchHeader ifMatch, T entity) throws RESTError {
    return doUpdateEntity(id, entity, ifMatch != null ? ifMatch.toInt() : IfMatchHeader.DEFAULT.toInt()).get();
  }

  /**
   * Replaces the stored entity; a version other than -1 must match the stored one.
   */
  protected ItemAndVersion<T> doUpdateEntity(String idFromUrl, T entity, int version) throws RESTError {
    validate(entity);
    if (!idFromUrl.equals(entity.getId())) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "Cannot change the ID of an entity");
    }
    try {
      if (!store.hasItem(idFromUrl)) {
        throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, clazz.getSimpleName() + " '" + idFromUrl + "' not found");
      }
      int newVersion = store.replaceItem(idFromUrl, entity, version);
      return ItemAndVersion.of(entity, newVersion);
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  /**
   * Creates the entity, or replaces it whatever its stored version.
   */
  protected ItemAndVersion<T> doCreateOrUpdateEntity(T entity) throws RESTError {
    validate(entity);
    try {
      int version = store.putItem(entity.getId(), entity);
      return ItemAndVersion.of(entity, version);
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }

  @Override
  public void deleteEntity(String id, IfMatchHeader ifMatch) throws RESTError {
    if (!doDeleteEntity(id, ifMatch != null ? ifMatch.toInt() : IfMatchHeader.DEFAULT.toInt())) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, clazz.getSimpleName() + " '" + id + "' not found");
    }
  }

  protected boolean doDeleteEntity(String id, int version) throws RESTError {
    try {
      boolean deleted = store.deleteItem(id, version);
      // the orchestrator is told before the links go, as its listeners follow them to what to delete
      if (deleted && orchestratorDeleteStrategy != null) {
        orchestratorDeleteStrategy.apply(FusionResource.of(clazz, id), version);
      }
      if (deleted && linkManager != null) {
        linkManager.unlink(FusionResource.of(clazz, id));
      }
      return deleted;
    } catch (ItemStoreException e) {
      throw storageError(e);
    }
  }
}
