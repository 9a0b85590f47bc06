/*
 * Runs after a delete and reports it to an orchestrator by wrapping the deleted resource in a
 * DELETE CrudEvent. The event carries no entity, only the resource and the request parameters from
 * the inherited getParameters, and is handed to the listener.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

public class OrchestratorDeleteStrategy extends AbstractOrchestratorStrategy implements
    DeleteFunction.PostDelete {

  private final CrudEventListener orchestrator;

  public OrchestratorDeleteStrategy(Supplier<UriInfo> uriInfoSupplier,
      CrudEventListener orchestrator) {
    this.uriInfoSupplier = uriInfoSupplier;
    this.orchestrator = orchestrator;
  }

  @Override
  public boolean apply(FusionResource resourceToDelete, int version) {
    CrudEvent event = new CrudEvent(CrudEvent.CrudAction.DELETE, null, resourceToDelete,
        getParameters());
    orchestrator.handleEvent(event);
    // Always reports success once the listener returns, and the version argument plays no part in
    // the event.
    return true;
  }
}
