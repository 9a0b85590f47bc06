package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * HK2 factory of the request's OrchestratorUpdateStrategy: it tells the orchestrator about the entity updated by
 * the current request, with the request's query parameters.
 */
public class OrchestratorUpdateStrategyFactory implements Factory<OrchestratorUpdateStrategy> {

  private final UriInfo uriInfo;
  private final CrudEventListener orchestrator;

  @Inject
  public OrchestratorUpdateStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
    this.uriInfo = uriInfo;
    this.orchestrator = orchestrator;
  }

  @Override
  public OrchestratorUpdateStrategy provide() {
    return new OrchestratorUpdateStrategy<>(() -> uriInfo, orchestrator);
  }

  @Override
  public void dispose(OrchestratorUpdateStrategy instance) {
  }
}
