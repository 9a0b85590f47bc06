/*
 * Serves read-only index pipeline templates that the base class loads from
 * DEFAULT_INDEX_PIPELINE_RESOURCE, keyed by template id. getTemplate looks one up and returns it
 * with its id replaced by the caller's id, or by a random UUID when none is given, and
 * getDefaultTemplate is that same lookup for the key "default".
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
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

@ServiceName("index-pipeline-templates")
@Path("/templates/index-pipelines")
public class IndexPipelineTemplateResource extends AbstractTemplateResource<IndexPipelineDefinition> implements IndexPipelineTemplateClientResource {

  /**
   * Resource path passed to the base class, which loads the templates from it.
   */
  public static final String DEFAULT_INDEX_PIPELINE_RESOURCE = "default-configs/index-pipelines.json";

  @Inject
  public IndexPipelineTemplateResource(
      ConfigResourceLoaderFactory resourceLoaderFactory,
      ServiceInstanceFactory serviceFactory,
      ObjectMapper objectMapper
  ) throws Exception {
    super(resourceLoaderFactory, DEFAULT_INDEX_PIPELINE_RESOURCE, IndexPipelineDefinition.class, serviceFactory, objectMapper);
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Iterable<IndexPipelineDefinition> getTemplates() throws RESTError {
    // Returns every loaded template with its stored id untouched; no id rewriting happens here.
    return loadTemplates().values();
  }

  @GET
  @Path("{templateId}")
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public IndexPipelineDefinition getTemplate(@PathParam("templateId") String templateId, @QueryParam("id") String overwriteId) throws RESTError {
    // Looks the template up by its map key; an unknown id gives 404 Not Found.
    IndexPipelineDefinition config = this.loadTemplates().get(templateId);
    if (config == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Index Pipeline template '" + templateId + "' does not exist");
    }
    // A missing or empty id becomes a fresh random UUID, so repeated calls without an id return
    // different ids.
    if (overwriteId == null || overwriteId.isEmpty()) {
      overwriteId = UUID.randomUUID().toString();
    }

    config = this.setId(config, overwriteId);
    return config;
  }

  @GET
  @Path("default")
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public IndexPipelineDefinition getDefaultTemplate(@QueryParam("id") String id) throws RESTError {
    // The "default" key is looked up like any other template, and the id query parameter is reused
    // as the overwrite id.
    return this.getTemplate("default", id);
  }
}
