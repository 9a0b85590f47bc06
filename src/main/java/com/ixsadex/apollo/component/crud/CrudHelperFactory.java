/*
 * Supplies CrudHelper instances to HK2 dependency injection. The constructor receives request
 * context objects, the ObjectMapper, LinkManager and event listener, and the three orchestrator
 * strategies. provide() wraps each of these in a supplier that always returns that same object.
 * Every helper produced by one factory therefore shares the same orchestrator strategy instances,
 * and with them any parameters added through CrudHelper.addParameter.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.security.AuthorizationContext;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class CrudHelperFactory implements Factory<CrudHelper> {

    private final HttpServletResponse httpServletResponse;
    private final HttpHeaders httpHeaders;
    private final UriInfo uriInfo;
    private final AuthorizationContext authorizationContext;
    private final ObjectMapper objectMapper;
    private final LinkManager linkManager;
    private final CrudEventListener orchestrator;
    private final OrchestratorCreateStrategy orchestratorCreateStrategy;
    private final OrchestratorUpdateStrategy orchestratorUpdateStrategy;
    private final OrchestratorDeleteStrategy orchestratorDeleteStrategy;

    @Inject
    public CrudHelperFactory(@Context HttpServletResponse httpServletResponse,
                             @Context HttpHeaders httpHeaders,
                             @Context UriInfo uriInfo,
                             @Context AuthorizationContext authorizationContext,
                             ObjectMapper objectMapper,
                             LinkManager linkManager,
                             CrudEventListener orchestrator,
                             @Context OrchestratorCreateStrategy orchestratorCreateStrategy,
                             @Context OrchestratorUpdateStrategy orchestratorUpdateStrategy,
                             @Context OrchestratorDeleteStrategy orchestratorDeleteStrategy) {
        Preconditions.checkNotNull(httpServletResponse);
        Preconditions.checkNotNull(httpHeaders);
        Preconditions.checkNotNull(uriInfo);
        Preconditions.checkNotNull(authorizationContext);
        Preconditions.checkNotNull(objectMapper);
        Preconditions.checkNotNull(linkManager);
        Preconditions.checkNotNull(orchestrator);
        Preconditions.checkNotNull(orchestratorCreateStrategy);
        Preconditions.checkNotNull(orchestratorUpdateStrategy);
        Preconditions.checkNotNull(orchestratorDeleteStrategy);

        this.httpServletResponse = httpServletResponse;
        this.httpHeaders = httpHeaders;
        this.uriInfo = uriInfo;
        this.authorizationContext = authorizationContext;
        this.objectMapper = objectMapper;
        this.linkManager = linkManager;
        this.orchestrator = orchestrator;
        this.orchestratorCreateStrategy = orchestratorCreateStrategy;
        this.orchestratorUpdateStrategy = orchestratorUpdateStrategy;
        this.orchestratorDeleteStrategy = orchestratorDeleteStrategy;
    }

    /**
     * Builds a new CrudHelper on each call. The lambdas capture this factory's fields, so the
     * helper's getters return exactly the objects the factory was constructed with.
     */
    @Override
    public CrudHelper provide() {
        return new CrudHelper(orchestrator, () -> httpServletResponse, () -> httpHeaders, () -> uriInfo,
                () -> authorizationContext, () -> objectMapper, () -> linkManager, orchestratorCreateStrategy,
                orchestratorUpdateStrategy, orchestratorDeleteStrategy);
    }

    /**
     * Left empty, so disposing a helper releases nothing and closes none of the objects it
     * captured.
     */
    @Override
    public void dispose(CrudHelper instance) {

    }
}
