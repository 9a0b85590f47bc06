package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Collection;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The stage instance endpoints shared by the index and query stage services.
 */
public interface AbstractStageClientResource extends AbstractClientResource {

    /**
     * @param type only stages of this type, or all when null
     */
    @GET
    @Path("instances")
    @Produces({MediaType.APPLICATION_JSON})
    Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError;

    @GET
    @Path("instances/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    StageConfig getStageInstance(@PathParam("id") String id) throws RESTError;

    @POST
    @Path("instances")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    StageConfig createStage(StageConfig stage) throws RESTError;

    /**
     * Lets a stage config be stored and linked like any other entity, under the stage's id.
     */
    class StageConfigAdaptor implements Entity, Supplier<StageConfig> {
        private static final long serialVersionUID = 1L;

        private final StageConfig delegate;

        public StageConfigAdaptor(StageConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @Override
        public StageConfig get() {
            return delegate;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + delegate + ")";
        }
    }
}
