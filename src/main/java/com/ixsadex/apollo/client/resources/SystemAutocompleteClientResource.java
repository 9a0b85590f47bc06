package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Most methods return a raw Response, so their JSON shape is not fixed by these signatures.
 */
@ServiceName("system-autocomplete")
@Path("/system/autocomplete")
public interface SystemAutocompleteClientResource extends AbstractClientResource {
    /**
     * A missing prefix arrives as an empty string, not null. limit defaults to 100 and bypassCache
     * to false. type, appId, groupLimit and groupBy are null when omitted.
     */
    @GET
    @Path("query")
    @Produces({MediaType.APPLICATION_JSON})
    Response getSuggestions(
            @QueryParam("prefix") @DefaultValue("") String prefix,
            @QueryParam("type") String type,
            @QueryParam("appId") String appId,
            @QueryParam("limit") @DefaultValue("100") Integer limit,
            @QueryParam("groupLimit") Integer groupLimit,
            @QueryParam("groupBy") String groupBy,
            @QueryParam("bypassCache") @DefaultValue("false") Boolean bypassCache
    ) throws RESTError;

    /**
     * flush defaults to true here and in both delete methods.
     */
    @POST
    @Path("documents")
    @Consumes({MediaType.APPLICATION_JSON})
    Response addAutocompleteDoc(@QueryParam("flush") @DefaultValue("true") Boolean flush, List<AutocompleteDocument> documents) throws RESTError;

    @GET
    @Path("documents/type")
    @Produces({MediaType.APPLICATION_JSON})
    Response getSurfaceFormSizesSummationForType(@QueryParam("canonicalType") String canonicalType) throws RESTError;

    @GET
    @Path("documents")
    @Produces({MediaType.APPLICATION_JSON})
    Response listDocs(@QueryParam("canonicalForm") String canonicalForm) throws RESTError;

    /**
     * GET, POST and DELETE on "documents" share one path and are chosen by verb. "documents/type"
     * works on a whole canonical type instead.
     */
    @DELETE
    @Path("documents")
    Response deleteDocs(@QueryParam("flush") @DefaultValue("true") Boolean flush,
            @QueryParam("canonicalForm") String canonicalForm) throws RESTError;

    @DELETE
    @Path("documents/type")
    Response deleteDocsByType(@QueryParam("flush") @DefaultValue("true") Boolean flush,
            @QueryParam("canonicalType") String canonicalType) throws RESTError;

    @GET
    @Path("documents/_schema")
    @Produces({MediaType.APPLICATION_JSON})
    ObjectType getDocumentSchema();

    @POST
    @Path("_refresh")
    @Consumes({MediaType.APPLICATION_JSON})
    Response refreshSystemAutocomplete(Map<String, Object> params) throws RESTError;
}
