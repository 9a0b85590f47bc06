/*
 * Exposes index pipeline templates at /templates/index-pipelines; the type's annotations use its
 * own constants, which works because interface fields are implicitly static final.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName(IndexPipelineTemplateClientResource.SERVICE_NAME)
@Path(IndexPipelineTemplateClientResource.PATH)
public interface IndexPipelineTemplateClientResource extends AbstractTemplateClientResource<IndexPipelineDefinition> {
    public static final String SERVICE_NAME = "index-pipeline-templates";
    public static final String PATH = "/templates/index-pipelines";

    /**
     * Serves GET /templates/index-pipelines/default as JSON; id has no default, so an omitted id
     * arrives as null.
     */
    @Path("default")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineDefinition getDefaultTemplate(@QueryParam("id") String templateName) throws RESTError;

}
