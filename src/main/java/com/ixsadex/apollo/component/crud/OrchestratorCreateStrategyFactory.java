package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * HK2 factory of the request's OrchestratorCreateStrategy: it tells the orchestrator about the entity created by
 * the current request, with the request's query parameters.
 */
public class OrchestratorCreateStrategyFactory implements Factory<OrchestratorCreateStrategy> {

  private final UriInfo uriInfo;
  private final CrudEventListener orchestrator;

  @Inject
  public OrchestratorCreateStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
    this.uriInfo = uriInfo;
    this.orchestrator = orchestrator;
  }

  @Override
  public OrchestratorCreateStrategy provide() {
    return new OrchestratorCreateStrategy<>(() -> uriInfo, orchestrator);
  }

  @Override
  public void dispose(OrchestratorCreateStrategy instance) {
  }
}
