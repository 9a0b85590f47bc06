package com.ixsadex.apollo.orchestrator;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * One create, update or delete request handed to the orchestrator. Callers wait on the future to
 * learn the resulting constraint states.
 */
public class CrudEvent {

    public enum CrudAction {
        CREATE, UPDATE, DELETE
    }

    private final CrudAction action;
    private final FusionResource resource;
    private final MultivaluedMap<String, String> params;
    private final CompletableFuture<List<Orchestrator.ConstraintAndState>> future;
    private final Entity entity;

    /**
     * Create a new CrudEvent
     *
     * @param action   What operation is being performed
     * @param entity   The Entity that is being operated upon
     * @param resource The HTTP Resource associated with the action
     */
    public CrudEvent(CrudAction action, Entity entity, FusionResource resource) {
        this(action, entity, resource, new MultivaluedHashMap<>());
    }

    /**
     * Create a new CrudEvent
     *
     * @param action   What operation is being performed
     * @param entity   The Entity that is being operated upon
     * @param resource The HTTP Resource associated with this entity
     * @param params   The parameters passed to the REST endpoint
     */
    public CrudEvent(CrudAction action, @Nullable Entity entity, FusionResource resource, MultivaluedMap<String, String> params) {
        // Action and resource are required; entity and params may be null.
        Preconditions.checkNotNull(action, "CrudAction cannot be null");
        Preconditions.checkNotNull(resource, "FusionResource cannot be null");
        this.action = action;
        this.resource = resource;
        // The params are copied, so later changes to the caller's map do not reach this event.
        // Null params become an empty map.
        if (params != null) {
            this.params = new MultivaluedHashMap<>();
            this.params.putAll(params);
        } else {
            this.params = new MultivaluedHashMap<>();
        }
        this.future = new CompletableFuture<>();
        this.entity = entity;
    }

    public CrudAction getAction() {
        return action;
    }

    /**
     * Gets the entity associated with this action
     *
     * @return Returns either the entity or null
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Map the object using a function or return the default value if the orchestrator event doesn't contain
     * an entity or if it is not the expected type.
     * <p>
     * E.x. To check if an app has been disabled / enabled:
     * <p>
     * crudEvent.mapEntity(FusionApp.class, FusionApp::isEnabled, false);
     *
     * @param entityClazz      The class of the entity to be mapped
     * @param valueFunction    The mapping function
     * @param defaultReturnValue   The default value to return
     * @param <T>              The type of entity to take as an argument
     * @param <V>              The type of object to return
     * @return Returns the mapped object on success or the default value
     */
    public <T extends Entity, V> V mapEntity(Class<T> entityClazz, Function<T, V> valueFunction, V defaultReturnValue) {
        // Events such as deletes may carry no entity; the default is returned then.
        if (entity == null) {
            return defaultReturnValue;
        }
        // A subclass of entityClazz also matches. The cast below cannot fail because of this
        // check.
        if (entityClazz.isAssignableFrom(entity.getClass())) {
            return valueFunction.apply((T) entity);
        } else {
            return defaultReturnValue;
        }
    }

    /**
     * Tests the entity using a predicate, if the predicate returns true for the entity it will also return true.
     * <p>
     *
     * @param predicate   The mapping function that will test the entity
     * @return Returns true if the predicate evaluates to true.
     */
    public boolean testEntity(Predicate<Entity> predicate) {
        // Without an entity the predicate is never called and the result is false.
        if (entity == null) {
            return false;
        }
        return predicate.test(entity);
    }

    public FusionResource getResource() {
        return resource;
    }

    public MultivaluedMap<String, String> getParams() {
        return params;
    }

    public CompletableFuture<List<Orchestrator.ConstraintAndState>> getFuture() {
        return future;
    }

    /**
     * Equality uses action, resource and params only. Two events for different entities, or with
     * different futures, compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrudEvent)) return false;

        CrudEvent crudEvent = (CrudEvent) o;

        if (getAction() != crudEvent.getAction()) return false;
        if (getResource() != null ? !getResource().equals(crudEvent.getResource()) : crudEvent.getResource() != null)
            return false;
        return getParams() != null ? getParams().equals(crudEvent.getParams()) : crudEvent.getParams() == null;
    }

    @Override
    public int hashCode() {
        int result = getAction() != null ? getAction().hashCode() : 0;
        result = 31 * result + (getResource() != null ? getResource().hashCode() : 0);
        result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
        return result;
    }

}
