/*
 * Serves parser configuration templates as JSON under /templates/parsers, with the superclass
 * reading them from the bundled default-configs/parsers.json resource. The list endpoint returns
 * every loaded template. The single-template endpoint looks one up by key, answers unknown keys
 * with a 404, and stamps an id on the result before returning it.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.ParserTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("parser-templates")
@Path("/templates/parsers")
public class ParserTemplateResource extends AbstractTemplateResource<ParserConfig> implements ParserTemplateClientResource
{
    @Inject
    ParserTemplateResource(ConfigResourceLoaderFactory resourceLoaderFactory, ServiceInstanceFactory serviceFactory, ObjectMapper objectMapper) throws Exception {
        // Passes the superclass the resource path and ParserConfig type that loadTemplates below
        // depends on.
        super(resourceLoaderFactory, "default-configs/parsers.json", ParserConfig.class, serviceFactory, objectMapper);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Iterable<ParserConfig> getTemplates() throws RESTError
    {
        return loadTemplates().values();
    }

    @Override
    @GET
    @Path("{templateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ParserConfig getTemplate(@PathParam("templateId") String templateId, @QueryParam("id") String overwriteId) throws RESTError
    {
        ParserConfig config = loadTemplates().get(templateId);

        if(config == null)
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Parser template '"+templateId+"' does not exist");
        // When the id query parameter is missing or empty, a fresh random UUID is used, so two
        // requests without it return configs with different ids.
        if(overwriteId == null || overwriteId.isEmpty())
            overwriteId = UUID.randomUUID().toString();

        // The caller receives whatever setId returns.
        config = setId(config, overwriteId);

        return config;
    }

}
