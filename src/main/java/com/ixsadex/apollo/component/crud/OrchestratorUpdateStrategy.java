/*
 * Runs after an update and reports it to an orchestrator. apply builds an UPDATE CrudEvent from
 * the stored entity, a resource derived from that entity through FusionResource.of, and the
 * inherited request parameters, then passes the event to the listener.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

public class OrchestratorUpdateStrategy<E extends Entity> extends AbstractOrchestratorStrategy implements
    UpdateFunction.PostUpdate<E> {

  private final CrudEventListener orchestrator;

  public OrchestratorUpdateStrategy(Supplier<UriInfo> uriInfoSupplier,
      CrudEventListener orchestrator) {
    this.uriInfoSupplier = uriInfoSupplier;
    this.orchestrator = orchestrator;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
    CrudEvent event = new CrudEvent(
        CrudEvent.CrudAction.UPDATE,
        entityAndVersion.get(),
        FusionResource.of(entityAndVersion.get()),
        getParameters()
    );
    orchestrator.handleEvent(event);
    // The item and version are handed back unchanged, so the next post-update step receives the
    // same value it would have without this one.
    return entityAndVersion;
  }
}
