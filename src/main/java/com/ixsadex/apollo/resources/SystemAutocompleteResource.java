/*
 * Serves a REST resource under /system/autocomplete, backed by the system AutocompleteComponent
 * that the factory supplies once at construction. Suggestion requests become an AutocompleteQuery
 * built from declared query parameters, any "user." parameters, and the caller's injected
 * authorization context, and the results return as JSON with a short private cache header.
 * Document endpoints add, list, sum surface-form sizes for, and delete entries by canonical form
 * or type, and turn a ComponentError into a RESTError. The refresh endpoint runs the setup
 * runnable and then the refresh runnable, stopping at the first failure.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.autocomplete.AutocompleteComponent;
import com.ixsadex.apollo.autocomplete.impl.AutocompleteComponentFactory;
import com.ixsadex.apollo.client.resources.SystemAutocompleteClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.autocomplete.AutocompleteQuery;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@ServiceName("system-autocomplete")
@Path("/system/autocomplete")
public class SystemAutocompleteResource extends AbstractResource implements SystemAutocompleteClientResource {

    /**
     * Shared by every endpoint that reads or changes autocomplete data; it is fetched from the
     * factory in the constructor rather than per request.
     */
    private final AutocompleteComponent autocomplete;
    /**
     * Used only by the refresh endpoint, which always runs this before refreshRunnable.
     */
    private final Runnable setupRunnable;
    private final Runnable refreshRunnable;

    @Inject
    SystemAutocompleteResource(
        ServiceInstanceFactory serviceInstanceFactory,
        AutocompleteComponentFactory autocompleteComponentFactory,
        @Named("setup-runnable") Runnable setupRunnable,
        @Named("refresh-runnable") Runnable refreshRunnable
    ) {
        super(serviceInstanceFactory);
        this.autocomplete = autocompleteComponentFactory.getSystemAutocomplete();
        this.setupRunnable = setupRunnable;
        this.refreshRunnable = refreshRunnable;
    }

    /**
     * Injected by the JAX-RS runtime and passed into every suggestion query as its auth context.
     */
    @Context
    private AuthorizationContext authorizationContext;

    /**
     * Gives access to all raw query parameters, including the "user." ones that are not declared
     * as method parameters.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Path("query")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSuggestions(
        @QueryParam("prefix") @DefaultValue("") String prefix,
        @QueryParam("type") String type,
        @QueryParam("appId") String appId,
        @QueryParam("limit") @DefaultValue("100") Integer limit,
        @QueryParam("groupLimit") Integer groupLimit,
        @QueryParam("groupBy") String groupBy,
        @QueryParam("bypassCache") @DefaultValue("false") Boolean bypassCache) throws RESTError {

        // With no groupLimit, each group may hold as many results as the overall limit, e.g.
        // limit=100 gives groupLimit=100.
        if (groupLimit == null) {
            groupLimit = limit;
        }
        // The overall limit is never below the group limit: limit=10 with groupLimit=50 raises
        // limit to 50, while limit=100 with groupLimit=5 stays 100.
        limit = Math.max(limit, groupLimit);

        AutocompleteQuery.Builder queryBuilder = AutocompleteQuery.newBuilder()
            .setTypeFilter(type)
            .setAppId(appId)
            .setAuthContext(authorizationContext)
            .setLimit(limit)
            .setGroupLimit(groupLimit)
            .setGroupBy(groupBy)
            .withIncludeContext(true)
            .withBypassCache(bypassCache);

        // query params prefixed with "user." become user filters
        uriInfo.getQueryParameters().keySet().stream().filter(param -> param.startsWith("user."))
            .forEach(param -> {
                // Strips the prefix, so "user.region" becomes the filter name "region".
                String trimmedParam = param.substring("user.".length());
                List<String> values = uriInfo.getQueryParameters().getOrDefault(param, Collections.emptyList());
                // Repeated parameters add one filter per value, so user.region=a&user.region=b
                // adds two filters named "region".
                values.forEach(value -> queryBuilder.addUserFilter(trimmedParam, value));
        });

        // The prefix is given only at build time and defaults to the empty string when absent.
        AutocompleteQuery query = queryBuilder.build(prefix);

        try {

            Map<String, List<AutocompleteResult>> suggestions = autocomplete.getSuggestions(query);

            // Clients may reuse a response for 10 seconds; private keeps shared caches from
            // storing it, since the query carries the caller's authorization context.
            CacheControl cacheControl = new CacheControl();
            cacheControl.setMaxAge(10);
            cacheControl.setPrivate(true);

            return Response.ok(suggestions, MediaType.APPLICATION_JSON_TYPE).cacheControl(cacheControl).build();
        } catch (ComponentError componentError) {
            // Component failures surface to the client as a RESTError built from the original
            // error.
            throw new RESTError(componentError);
        }
    }

    /**
     * Flush defaults to true and is passed straight to the component; success returns 200 with no
     * body.
     */
    @Override
    @POST
    @Path("documents")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addAutocompleteDoc(@QueryParam("flush") @DefaultValue("true") Boolean flush, List<AutocompleteDocument> docs) throws RESTError {
        try {
            autocomplete.add(docs, flush);
            return Response.ok().build();
        } catch (ComponentError componentError) {
            throw new RESTError(componentError);
        }
    }

    @Override
    @GET
    @Path("documents/type")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSurfaceFormSizesSummationForType(
        @QueryParam("canonicalType") String canonicalType)
            throws RESTError {
        // Null and empty values are both rejected with 400 before the component is called.
        if (StringUtils.isEmpty(canonicalType)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Missing required 'canonicalType' query param. This param indicates which documents you wish to delete based on canonical type.");
        }

        try {
            // The summed size is returned directly as the JSON response body.
            Integer surfaceFormSize = autocomplete.sumSurfaceFormSizeByCanonicalType(canonicalType);
            return Response.ok(surfaceFormSize).build();
        } catch (ComponentError componentError) {
            throw new RESTError(componentError);
        }
    }

    @GET
    @Path("documents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listDocs(
        @QueryParam("canonicalForm") String canonicalForm)
        throws RESTError {

        // Null or empty canonicalForm is rejected with 400, so the component never sees a blank
        // form.
        if (StringUtils.isEmpty(canonicalForm)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Missing required 'canonicalForm' query param. This param indicates which documents you wish to delete based on canonical form.");
        }

        try {
            List<AutocompleteDocument> docs = autocomplete.listByCanonicalForm(canonicalForm);
            // An empty list is returned as-is when nothing matches.
            return Response.ok(docs).build();
        } catch (ComponentError componentError) {
            throw new RESTError(componentError);
        }
    }

    @DELETE
    @Path("documents")
    public Response deleteDocs(
        @QueryParam("flush") @DefaultValue("true") Boolean flush,
        @QueryParam("canonicalForm") String canonicalForm) throws RESTError {

        // The same 400 check as listDocs applies here before anything is deleted.
        if (StringUtils.isEmpty(canonicalForm)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Missing required 'canonicalForm' query param. This param indicates which documents you wish to delete based on canonical form.");
        }

        try {
            autocomplete.deleteByCanonicalForm(canonicalForm, flush);
            // Success returns 204 with no body.
            return Response.noContent().build();
        } catch (ComponentError componentError) {
            throw new RESTError(componentError);
        }
    }

    @Override
    @DELETE
    @Path("documents/type")
    public Response deleteDocsByType(
        @QueryParam("flush") @DefaultValue("true") Boolean flush,
        @QueryParam("canonicalType") String canonicalType) throws RESTError {

        if (StringUtils.isEmpty(canonicalType)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Missing required 'canonicalType' query param. This param indicates which documents you wish to delete based on canonical type.");
        }

        try {
            // Flush defaults to true, as in the other write endpoints.
            autocomplete.deleteByCanonicalType(canonicalType, flush);
            return Response.noContent().build();
        } catch (ComponentError componentError) {
            throw new RESTError(componentError);
        }
    }

    @GET
    @Path("documents/_schema")
    @Produces(MediaType.APPLICATION_JSON)
    public ObjectType getDocumentSchema() {
        // The schema is generated from the AutocompleteDocument class alone, with no component
        // call, so no ComponentError handling is needed here.
        return SchemaGenerator.processObject(AutocompleteDocument.class);
    }

    @POST
    @Path("_refresh")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response refreshSystemAutocomplete(Map<String, Object> entity) throws RESTError {
        try {
            // Setup runs first; if it throws, refresh is never attempted and the client gets a 500
            // naming the setup step.
            setupRunnable.run();
        } catch (RuntimeException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not setup system autocomplete", e);
        }
        try {
            // Runs only after setup succeeds; a failure here gives a 500 with its own message, so
            // the two steps can be told apart.
            refreshRunnable.run();
        } catch (RuntimeException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not refresh system autocomplete data", e);
        }
        return Response.noContent().build();
    }

}
