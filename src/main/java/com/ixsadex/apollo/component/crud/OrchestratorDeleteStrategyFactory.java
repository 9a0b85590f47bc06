package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * HK2 factory of the request's OrchestratorDeleteStrategy: it tells the orchestrator about the entity deleted by
 * the current request, with the request's query parameters.
 */
public class OrchestratorDeleteStrategyFactory implements Factory<OrchestratorDeleteStrategy> {

  private final UriInfo uriInfo;
  private final CrudEventListener orchestrator;

  @Inject
  public OrchestratorDeleteStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
    this.uriInfo = uriInfo;
    this.orchestrator = orchestrator;
  }

  @Override
  public OrchestratorDeleteStrategy provide() {
    return new OrchestratorDeleteStrategy(() -> uriInfo, orchestrator);
  }

  @Override
  public void dispose(OrchestratorDeleteStrategy instance) {
  }
}
