/*
 * Serves query pipeline templates loaded from a bundled JSON resource. The list endpoint returns
 * every loaded template. The single-template endpoint returns one by name with its id set to the
 * caller's id, or to a random UUID. The "default" path forwards to the template named "default".
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("query-pipeline-templates")
@Path("/templates/query-pipelines")
public class QueryPipelineTemplateResource extends AbstractTemplateResource<QueryPipelineDefinition>
        implements QueryPipelineTemplateClientResource {
  /**
   * Classpath-style resource passed to the superclass as the source of the templates.
   */
  public static final String DEFAULT_QUERY_PIPELINE_RESOURCE = "default-configs/query-pipelines.json";

  @Inject
  public QueryPipelineTemplateResource(ConfigResourceLoaderFactory resourceLoaderFactory,
                                       ServiceInstanceFactory serviceFactory,
                                       ObjectMapper objectMapper) throws Exception {
    super(resourceLoaderFactory, DEFAULT_QUERY_PIPELINE_RESOURCE, QueryPipelineDefinition.class,
        serviceFactory, objectMapper);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Iterable<QueryPipelineDefinition> getTemplates() throws RESTError {
    // Only the definitions are returned, without their map keys.
    return loadTemplates().values();
  }

  @GET
  @Path("{templateId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public QueryPipelineDefinition getTemplate(@PathParam("templateId") String templateId, @QueryParam("id") String overwriteId) throws RESTError {
    // Templates are loaded on each call and looked up by their map key.
    Map<String, QueryPipelineDefinition> templates = loadTemplates();
    QueryPipelineDefinition config = templates.get(templateId);
    if (config == null)
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General,
          "Query Pipeline template '" + templateId + "' does not exist");

    // A missing or empty id, e.g. "?id=", is replaced by a random UUID, so the returned definition
    // always has a non-empty id.
    if (overwriteId == null || overwriteId.isEmpty()) {
      overwriteId = UUID.randomUUID().toString();
    }
    config = setId(config, overwriteId);

    return config;
  }

  @GET
  @Path("default")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryPipelineDefinition getSearchDefaultsTemplate(@QueryParam("id") String id) throws RESTError {
    // JAX-RS prefers the literal "default" path over {templateId}; both end up fetching template
    // "default".
    return getTemplate("default", id);
  }
}
