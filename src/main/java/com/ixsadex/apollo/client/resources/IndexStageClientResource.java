/*
 * Adds a test endpoint for index stages at /index-stages/instances/{id}/{collection}/test to the
 * stage resource base, plus a thin StageConfig adaptor type.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("index-stages")
@Path("/index-stages")
public interface IndexStageClientResource extends AbstractStageClientResource {

    @POST
    @Path("instances/{id}/{collection}/test")
    @ApiOperation("Send a test document through an index stage")
    @Consumes ({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/*", "text/*"})
    @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
    Iterable<PipelineDocument> testStage(@ApiParam("The index stage ID") @PathParam("id") String stageId,
                                         @ApiParam("The name of the collection") @PathParam("collection") String collectionId,
                                         @ApiParam("The document to test, as a PipelineDocument or in JSON, Solr XML, or another format") Iterable<PipelineDocument> idxStageInputDocs)
            throws RESTError, IOException;

    /**
     * Adds nothing beyond passing the delegate StageConfig to StageConfigAdaptor's constructor,
     * giving index stages an adaptor type of their own.
     */
    class IndexStageEntityAdaptor extends AbstractStageClientResource.StageConfigAdaptor {
        public IndexStageEntityAdaptor(StageConfig delegate) {
            super(delegate);
        }
    }

}
