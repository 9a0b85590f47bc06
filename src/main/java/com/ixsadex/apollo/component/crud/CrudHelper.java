/*
 * Assembles the default strategy chains for list, read, create, update and delete endpoints. Each
 * builder gets authorization, hidden-entity and context filtering, schema validation, link
 * handling, response headers and orchestrator events. Request objects are held as suppliers, so
 * strategies that wrap a supplier in a lambda read query parameters when they run, while
 * getLinkManager() and getObjectMapper() are resolved once, at build time. The three orchestrator
 * strategies are shared by every chain built here, and addParameter pushes extra event parameters
 * into all of them.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.Optional;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

public class CrudHelper {

    private final CrudEventListener orchestrator;

    private final Supplier<HttpServletResponse> httpServletResponseSupplier;
    private final Supplier<HttpHeaders> httpHeadersSupplier;
    private final Supplier<UriInfo> uriInfoSupplier;
    private final Supplier<AuthorizationContext> authorizationContextSupplier;
    private final Supplier<ObjectMapper> objectMapperSupplier;
    private final Supplier<LinkManager> linkManagerSupplier;

    private final OrchestratorCreateStrategy orchestratorCreateStrategy;
    private final OrchestratorUpdateStrategy orchestratorUpdateStrategy;
    private final OrchestratorDeleteStrategy orchestratorDeleteStrategy;

    /**
     * Package-private, so instances come from CrudHelperFactory or other code in this package.
     * Preconditions.checkNotNull rejects any null argument with a NullPointerException before a
     * field is set.
     */
    CrudHelper(CrudEventListener orchestrator, Supplier<HttpServletResponse> httpServletResponseSupplier, Supplier<HttpHeaders> httpHeadersSupplier, Supplier<UriInfo> uriInfoSupplier,
                   Supplier<AuthorizationContext> authorizationContextSupplier, Supplier<ObjectMapper> objectMapperSupplier,
                   Supplier<LinkManager> linkManagerSupplier, OrchestratorCreateStrategy orchestratorCreateStrategy, OrchestratorUpdateStrategy orchestratorUpdateStrategy,
                   OrchestratorDeleteStrategy orchestratorDeleteStrategy) {

        Preconditions.checkNotNull(orchestrator);
        Preconditions.checkNotNull(httpServletResponseSupplier);
        Preconditions.checkNotNull(httpHeadersSupplier);
        Preconditions.checkNotNull(uriInfoSupplier);
        Preconditions.checkNotNull(authorizationContextSupplier);
        Preconditions.checkNotNull(objectMapperSupplier);
        Preconditions.checkNotNull(linkManagerSupplier);
        Preconditions.checkNotNull(orchestratorCreateStrategy);
        Preconditions.checkNotNull(orchestratorUpdateStrategy);
        Preconditions.checkNotNull(orchestratorDeleteStrategy);

        this.orchestrator = orchestrator;

        this.httpServletResponseSupplier = httpServletResponseSupplier;
        this.httpHeadersSupplier = httpHeadersSupplier;
        this.uriInfoSupplier = uriInfoSupplier;
        this.authorizationContextSupplier = authorizationContextSupplier;
        this.objectMapperSupplier = objectMapperSupplier;
        this.linkManagerSupplier = linkManagerSupplier;

        this.orchestratorCreateStrategy = orchestratorCreateStrategy;
        this.orchestratorUpdateStrategy = orchestratorUpdateStrategy;
        this.orchestratorDeleteStrategy = orchestratorDeleteStrategy;
    }

    /**
     * Each getter calls its supplier again on every use; the suppliers from CrudHelperFactory
     * return the same fixed object each time.
     */
    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponseSupplier.get();
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeadersSupplier.get();
    }

    public UriInfo getUriInfo() {
        return uriInfoSupplier.get();
    }

    public AuthorizationContext getAuthorizationContext() {
        return authorizationContextSupplier.get();
    }

    public LinkManager getLinkManager() {
        return linkManagerSupplier.get();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapperSupplier.get();
    }

    /**
     * Starts a list chain from the given function and then appends the default strategies below.
     */
    public <E extends Entity> ListBuilder<E> newDefaultListBuilder(ListFunction<E> listFunction) {
        ListBuilder<E> listBuilder = ListBuilder.newBuilder(listFunction);

        return addDefaultListStrategies(listBuilder);
    }

    /**
     * Appends the authorization and hidden-entity post-list checks, then a list filter that keeps
     * only entities in the request's context. The query parameters are fetched through lambdas, so
     * the hidden and context values of the current request are read when filtering runs.
     */
    public <E extends Entity> ListBuilder<E> addDefaultListStrategies(ListBuilder<E> listBuilder) {
        return listBuilder
                .addLast(new AuthorizedListStrategy<>(authorizationContextSupplier))
                .addLast(new HiddenEntitiesListStrategy<>(() -> uriInfoSupplier.get().getQueryParameters()))
                .addListFilter(new InContextListFilterStrategy<>(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()));
    }

    public <E extends Entity> ReadBuilder<E> newDefaultReadBuilder(ReadFunction<E> readFunction) {
        ReadBuilder<E> readBuilder = ReadBuilder.newBuilder(readFunction);

        return addDefaultReadStrategies(readBuilder);
    }

    /**
     * Appends the context check and then the response header strategy; the link manager is fetched
     * once here, not on each read.
     */
    public <E extends Entity> ReadBuilder<E> addDefaultReadStrategies(ReadBuilder<E> readBuilder) {
        return readBuilder
                .addLast(new InContextReadStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()))
                .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier));
    }

    public  <E extends Entity> UpdateBuilder<E> newDefaultCreateBuilder(UpdateFunction<E> createFunction) {
        UpdateBuilder<E> updateBuilder = UpdateBuilder.newBuilder(createFunction);

        return addDefaultCreateStrategies(updateBuilder);

    }

    /**
     * Delegates with an empty validator Optional.
     */
    public  <E extends Entity> UpdateBuilder<E> addDefaultCreateStrategies(UpdateBuilder<E> createBuilder) {
        return addDefaultCreateStrategies(createBuilder, Optional.<AbstractCrudEntityValidator<E>>empty());
    }

    /**
     * The create chain is appended in this order: schema validation with the optional validator,
     * context links from the request URI, response headers, then the shared create event strategy.
     * Unlike update, it has no id path check and no in-context check.
     */
    public  <E extends Entity> UpdateBuilder<E> addDefaultCreateStrategies(UpdateBuilder<E> createBuilder, Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator) {
        return createBuilder
                .addLast(new SchemaValidatingUpdateStrategy(getObjectMapper(), optionalEntityValidator))
                .addLast(new ContextLinkUpdateStrategy(uriInfoSupplier, getLinkManager()))
                .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier))
                .addLast(orchestratorCreateStrategy);
    }

    public <E extends Entity> UpdateBuilder<E> newDefaultUpdateBuilder(UpdateFunction<E> updateFunction, String id) {
        UpdateBuilder<E> updateBuilder = UpdateBuilder.newBuilder(updateFunction);

        return addDefaultUpdateStrategies(updateBuilder, id);
    }

    /**
     * Defaults to no entity validator and includes the in-context update step.
     */
    public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id) {
        return addDefaultUpdateStrategies(updateBuilder, id, Optional.<AbstractCrudEntityValidator<E>>empty());
    }

    /**
     * Keeps the empty validator but lets the caller drop the in-context step.
     */
    public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id, boolean addInContextUpdateStrategy) {
        return addDefaultUpdateStrategies(updateBuilder, id, Optional.<AbstractCrudEntityValidator<E>>empty(), addInContextUpdateStrategy);
    }

    public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id, Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator) {
        return addDefaultUpdateStrategies(updateBuilder, id, optionalEntityValidator, true);
    }

    /**
     * The update chain checks the path id first, then runs schema validation, the optional
     * in-context check, context links and headers, and ends with the shared update event strategy.
     * Passing false for addInContextUpdateStrategy removes only the in-context step; the other
     * five strategies are always appended.
     */
    public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id, Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator, boolean addInContextUpdateStrategy) {
        updateBuilder
                .addLast(new IdPathCheckUpdateStrategy(id))
                .addLast(new SchemaValidatingUpdateStrategy(getObjectMapper(), optionalEntityValidator));

        if (addInContextUpdateStrategy) {
            updateBuilder.addLast(new InContextUpdateStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()));
        }

        return updateBuilder
                .addLast(new ContextLinkUpdateStrategy(uriInfoSupplier, getLinkManager()))
                .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier))
                .addLast(orchestratorUpdateStrategy);
    }

    public DeleteBuilder newDefaultDeleteBuilder(DeleteFunction deleteFunction) {
        DeleteBuilder deleteBuilder = DeleteBuilder.newBuilder(deleteFunction);

        return addDefaultDeleteStrategies(deleteBuilder);
    }

    /**
     * The context check runs before the deletion; after it come the orchestrator delete event, then
     * link clearing.
     */
    public DeleteBuilder addDefaultDeleteStrategies(DeleteBuilder deleteBuilder) {
        // ClearLinksDeleteStrategy receives getUriInfo as a method reference, so it also reads the
        // request URI lazily.
        return deleteBuilder
                .addLast(new InContextDeleteStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()))
                .addLast(orchestratorDeleteStrategy)
                .addLast(new ClearLinksDeleteStrategy(getLinkManager(), this::getUriInfo));
    }

    /**
     * The parameters go into the shared strategy instances, so they reach the events of every
     * chain built from this helper, including chains built before this call. A repeated key keeps
     * the last value.
     */
    public void addParameter(String key, String value) {
        orchestratorCreateStrategy.addParameter(key, value);
        orchestratorUpdateStrategy.addParameter(key, value);
        orchestratorDeleteStrategy.addParameter(key, value);
    }
}
