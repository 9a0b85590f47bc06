/*
 * After an entity is written, sends a CREATE event to the orchestrator carrying the entity, its
 * resource name and the merged request and extra parameters, then returns the result unchanged.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

public class OrchestratorCreateStrategy<E extends Entity> extends AbstractOrchestratorStrategy implements UpdateFunction.PostUpdate<E> {
    private final CrudEventListener orchestrator;

    /**
     * The inherited supplier must be set here because getParameters reads it on every apply.
     */
    public OrchestratorCreateStrategy(Supplier<UriInfo> uriInfoSupplier, CrudEventListener orchestrator) {
        this.uriInfoSupplier = uriInfoSupplier;
        this.orchestrator = orchestrator;
    }

    @Override
    public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
        CrudEvent event = new CrudEvent(CrudEvent.CrudAction.CREATE, entityAndVersion.get(), FusionResource.of(entityAndVersion.get()), getParameters());
        orchestrator.handleEvent(event);

        return entityAndVersion;
    }
}
