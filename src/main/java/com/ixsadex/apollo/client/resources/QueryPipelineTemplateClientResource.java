/*
 * Declares the JAX-RS contract for query pipeline templates at /templates/query-pipelines,
 * extending the generic template contract for QueryPipelineDefinition with one extra read.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName(QueryPipelineTemplateClientResource.SERVICE_NAME)
@Path(QueryPipelineTemplateClientResource.PATH)
public interface QueryPipelineTemplateClientResource extends
        AbstractTemplateClientResource<QueryPipelineDefinition> {

  String SERVICE_NAME = "query-pipeline-templates";

  String PATH = "/templates/query-pipelines";

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("default")
  QueryPipelineDefinition getSearchDefaultsTemplate(
          @QueryParam("id") String id)
          throws RESTError;
}
