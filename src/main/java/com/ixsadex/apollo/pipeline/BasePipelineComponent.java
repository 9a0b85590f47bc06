/*
 * Contract for the component that manages pipeline definitions of type T, whose running instances
 * process messages of type M. It lists and reads stored definitions and hands out list, read,
 * create, update and delete builders. It also deletes by id and version, validates a definition's
 * stages, refreshes or stops and finalizes a pipeline, and exposes the definition store, the
 * pipeline manager and the REST client interface class.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.Collection;

import javax.ws.rs.core.UriInfo;

public interface BasePipelineComponent<T extends PipelineDefinition<T>, M> {
    void setClientInterfaceClazz(Class<? extends AbstractPipelineClientResource> clientInterfaceClazz);

    Collection<T> listPipelines() throws ComponentError;
    ItemReadStore.ItemAndVersion<T> getPipeline(String pipelineId) throws ComponentError;
    ItemReadWriteStore<T> getPipelineDefinitionRegistry();

    ListBuilder<T> getListBuilder();
    ReadBuilder<T> getReadBuilder();
    UpdateBuilder<T> getCreateBuilder();
    UpdateBuilder<T> getUpdateBuilder(String id, UriInfo uriInfo);
    DeleteBuilder getDeleteBuilder();

    void deletePipeline(String id, int version) throws ComponentError;
    void validateStages(T pipelineDefinition) throws ComponentError;

    ClientComponent getClientComponent();
    void refreshPipeline(String pipelineId) throws ComponentError;

    void stopAndFinalizePipelineJob(String pipelineId);

    Class<? extends AbstractPipelineClientResource> getClientInterface();

    PipelineManager<M> getPipelineManager();

    boolean managedModeEnabled();
}
