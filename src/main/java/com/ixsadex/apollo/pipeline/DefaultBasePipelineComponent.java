/*
 * Keeps pipeline definitions in an item store and exposes list, read, create, update and delete
 * operations, each built as a builder whose base store call is wrapped by update strategies.
 * Create and update share secret copying, stage schema validation and link extraction. Update also
 * checks the id against the URL, merges with the stored pipeline and refreshes the running
 * pipeline through a remote client. Deletion and refresh first check that the pipeline exists and
 * is allowed in managed mode, then act on the running job through the pipeline manager or the
 * client. The client interface class must be set through its setter before any path that needs a
 * remote client.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.LinkExtractingUpdateStrategy;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.component.CopySecretsUpdateStrategy;
import com.ixsadex.apollo.pipeline.component.IdGeneratingUpdateStrategy;
import com.ixsadex.apollo.pipeline.component.IdPathCheckUpdateStrategy;
import com.ixsadex.apollo.pipeline.component.MergePipelineUpdateStrategy;
import com.ixsadex.apollo.pipeline.component.PipelineRefreshingUpdateStrategy;
import com.ixsadex.apollo.pipeline.component.StageSchemaValidatingUpdateStrategy;
import com.ixsadex.apollo.pipeline.impl.StageRef;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first type argument must be given as a concrete class by the direct subclass, because
 * deletePipeline reads it back from the generic superclass at runtime.
 */
public abstract class DefaultBasePipelineComponent<T extends PipelineDefinition<T>, M> implements BasePipelineComponent<T, M> {

    private static final Logger log = LoggerFactory.getLogger(DefaultBasePipelineComponent.class);
    private final PipelineManager<M> pipelineManager;
    private final ItemReadWriteStore<T> pipelineDefinitionRegistry;
    private final SchemaValidator validator;
    private final ItemReadWriteStore<StageConfig> stageConfigRegistry;
    private final ClientComponent clientComponent;
    private final Set<String> stageTypes;
    private final ObjectMapper mapper;
    private final LinkManager linkManager;
    private final Class<T> pipelineClazz;
    private final ConfigurationComponent configurationComponent;
    /**
     * Not final and not set by the constructor, so it stays null until setClientInterfaceClazz is
     * called; getClientInterface and the client lookups in delete and update read it.
     */
    private Class<? extends AbstractPipelineClientResource> clientInterfaceClazz;


    protected DefaultBasePipelineComponent(ItemReadWriteStore<T> pipelineDefinitionRegistry, PipelineManager<M> pipelineManager, ObjectMapper mapper,
                                           ItemReadWriteStore<StageConfig> stageConfigRegistry, ClientComponent clientComponent, Set<String> stageTypes,
                                           LinkManager linkManager, Class<T> pipelineClazz, ConfigurationComponent configurationComponent) {
        this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
        this.pipelineManager = pipelineManager;
        // The schema validator is built from the same mapper that the stage schema validating
        // strategies receive, so both read stage configs the same way.
        this.validator = new SchemaValidator(mapper);
        this.mapper = mapper;
        this.stageConfigRegistry = stageConfigRegistry;
        this.clientComponent = clientComponent;
        this.stageTypes = stageTypes;
        this.linkManager = linkManager;
        this.pipelineClazz = pipelineClazz;
        this.configurationComponent = configurationComponent;

    }

    @Override
    public void setClientInterfaceClazz(Class<? extends AbstractPipelineClientResource> clientInterfaceClazz) {
        this.clientInterfaceClazz = clientInterfaceClazz;
    }


    @Override
    public Collection<T> listPipelines() throws ComponentError {
        return getListBuilder().build().apply().collect(Collectors.toList());
    }

    @Override
    public ItemReadStore.ItemAndVersion<T> getPipeline(String pipelineId) throws ComponentError {
        // An item that is not present is turned into an UnknownPipeline error with status 404
        // rather than being returned empty.
        ItemReadStore.ItemAndVersion<T> pipeline = getReadBuilder().build().apply(FusionResource.of(pipelineClazz, pipelineId));
        if (pipeline.isPresent()) {
            return pipeline;
        }
        ComponentError unknownPipeline = new ComponentError(PipelineErrors.UnknownPipeline, "Pipeline '" + pipelineId + "' does not exist");
        throw unknownPipeline.applyRecommendedHttpStatus(Response.Status.NOT_FOUND);
    }


    @Override
    public ItemReadWriteStore<T> getPipelineDefinitionRegistry() {
        return pipelineDefinitionRegistry;
    }


    @Override
    public ListBuilder<T> getListBuilder() {
        // The supplier is evaluated only when the built list function is applied, so each apply
        // streams the store's current items.
        return ListBuilder.newBuilder(() -> pipelineDefinitionRegistry.getItems().stream());
    }


    @Override
    public ReadBuilder<T> getReadBuilder() {
        return ReadBuilder.newBuilder(resourceToRead -> pipelineDefinitionRegistry.getItem(resourceToRead.getId()));
    }


    @Override
    public UpdateBuilder<T> getCreateBuilder() {
        // createItem is used with no fallback to replace, so creating an id that already exists
        // fails. The id generating, secret copying, stage validating and post update link
        // extracting strategies are added around this base function in this order.
        return UpdateBuilder.newBuilder(
                (ItemReadStore.ItemAndVersion<T> pipelineAndVersion) -> {
                    T pipeline = pipelineAndVersion.get();
                    int newVersion = pipelineDefinitionRegistry.createItem(pipeline.getId(), pipeline);
                    return ItemReadStore.ItemAndVersion.of(pipeline, newVersion);
                })
                .addLast(new IdGeneratingUpdateStrategy())
                .addLast(new CopySecretsUpdateStrategy(pipelineDefinitionRegistry))
                .addLast(new StageSchemaValidatingUpdateStrategy(mapper, stageTypes, stageConfigRegistry))
                .addLast((UpdateFunction.PostUpdate) new LinkExtractingUpdateStrategy(linkManager));
    }


    @Override
    public UpdateBuilder<T> getUpdateBuilder(String idFromUrl, UriInfo uriInfo) {

        // The update behaves as an upsert: an unknown id is created and an existing one is
        // replaced.
        return UpdateBuilder.newBuilder(
                (ItemReadStore.ItemAndVersion<T> pipelineAndVersion) -> {
                    T pipeline = pipelineAndVersion.get();
                    int newVersion;
                    try {
                        newVersion = pipelineDefinitionRegistry.createItem(pipeline.getId(), pipeline);
                    } catch (ItemStoreException.ItemAlreadyExistsException e) {
                        // The in context strategy is given the request's query parameters lazily,
                        // through a supplier over uriInfo, and is applied to the incoming item
                        // before the replace.
                        InContextUpdateStrategy<T> inContextUpdateStrategy = new InContextUpdateStrategy(() -> uriInfo.getQueryParameters(), linkManager);
                        inContextUpdateStrategy.apply(pipelineAndVersion);
                        // The version carried in with the request is passed as the expected
                        // version, so the replace is checked against the stored item's current
                        // version.
                        newVersion = pipelineDefinitionRegistry.replaceItem(pipeline.getId(), pipeline, pipelineAndVersion.version());
                    }
                    return ItemReadStore.ItemAndVersion.of(pipeline, newVersion);
                })
                .addLast(new IdPathCheckUpdateStrategy(idFromUrl))
                .addLast(new CopySecretsUpdateStrategy(pipelineDefinitionRegistry))
                .addLast(new MergePipelineUpdateStrategy(pipelineDefinitionRegistry))
                .addLast(new StageSchemaValidatingUpdateStrategy(mapper, stageTypes, stageConfigRegistry))
                .addLast((UpdateFunction.PostUpdate) new LinkExtractingUpdateStrategy(linkManager))
                .addLast(new PipelineRefreshingUpdateStrategy(() -> clientComponent.getResourceClient(getClientInterface()).get()));
    }


    @Override
    public DeleteBuilder getDeleteBuilder() {

        // The function returns true whenever deletePipeline returns normally; every failure
        // reaches the caller as an exception instead.
        DeleteBuilder deleteBuilder = DeleteBuilder.newBuilder((resourceToDelete, version) -> {
            deletePipeline(resourceToDelete.getId(), version);
            return true;
        });

        return deleteBuilder;
    }

    @Override
    public void deletePipeline(String pipelineId, int version) throws ComponentError {
        // Runs before anything is removed, so a missing pipeline gives 404 and, in managed mode,
        // an unsafe one gives 403 with the store left unchanged.
        getPipelineOrFail(pipelineId);
        // A false result from the store skips everything below and ends in the 500 error at the
        // end of the method.
        if (pipelineDefinitionRegistry.deleteItem(pipelineId, version)) {
            try {
                // Runs after the definition has already been removed from the store. Any exception
                // here, including an absent client, is wrapped in a PipelineRuntimeError, and then
                // the unlink below is skipped.
                Optional<? extends AbstractPipelineClientResource> client = clientComponent.getResourceClient(getClientInterface());
                client.get().stopPipeline(pipelineId);
            } catch (Exception e) {
                throw new ComponentError(PipelineErrors.PipelineRuntimeError, "Pipeline " + pipelineId + " could not be stopped on all nodes:", e);
            }
            // Reads T from the concrete subclass, so a class such as X extends
            // DefaultBasePipelineComponent<MyPipeline, M2> yields MyPipeline. If the direct
            // superclass is not parameterized, the cast to ParameterizedType fails instead.
            Class<T> pojoClass = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            Preconditions.checkState(PipelineDefinition.class.isAssignableFrom(pojoClass),
                    "Check type parameters for this class, should have gotten a subclass of PipelineDefinition here");
            FusionResourceType resourceType = FusionResourceType.of(pojoClass);
            // The links recorded for this pipeline are removed under a resource built from its
            // type and id.
            FusionResource resource = FusionResource.create(resourceType, pipelineId);
            linkManager.unlink(resource);
            return;
        }
        throw new ComponentError(PipelineErrors.Unknown, "Pipeline was not deleted").applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
    }

    @NotNull
    protected ItemReadStore.ItemAndVersion<T> getPipelineOrFail(String pipelineId) throws ComponentError {
        // Reads the store directly rather than through the read builder, so no builder steps run
        // here.
        ItemReadStore.ItemAndVersion<T> pipeline = pipelineDefinitionRegistry.getItem(pipelineId);
        if (!pipeline.isPresent()) {
            throw new ComponentError(PipelineErrors.UnknownPipeline, "Unknown pipeline " + pipelineId).applyRecommendedHttpStatus(Response.Status.NOT_FOUND);
        }
        // The message joins the ids of every stage configuration in the pipeline, not only the
        // unsafe ones; stages a and b give "a,b".
        if (managedModeEnabled() && pipeline.get().isUnsafe()) {
            T pipelineDefinition = pipeline.get();
            String unsafePipelineStages = pipelineDefinition.getStageConfigurations()
                    .stream()
                    .map(StageConfig::getId)
                    .collect(Collectors.joining(","));
            throw new ComponentError(PipelineErrors.PipelineUnsafeError, String.format("Unsafe pipeline %s had the following unsafe stages: %s ", pipelineId, unsafePipelineStages)).applyRecommendedHttpStatus(Response.Status.FORBIDDEN);
        }

        return pipeline;
    }

    @Override
    public void validateStages(T pipeline) throws ComponentError {
        // Clear redaction markers from the pipeline before validating its stages
        PipelineDefinitionMergeUtil.clearRedactionFromPipeline(pipeline);

        for (StageConfig initialStageConfig : pipeline.getStageConfigurations()) {
            // Each config is schema checked as written, before a StageRef is swapped for the
            // stored config it refers to.
            validator.validateStageConfig(initialStageConfig);
            StageConfig stageConfig;
            if(initialStageConfig instanceof StageRef) {
                stageConfig = stageConfigRegistry.getItem(initialStageConfig.getId()).get();
            } else {
                stageConfig = initialStageConfig;
            }
            String type = stageConfig.getType();
            // A stage with a null type skips the check; any other type must be one of the
            // configured stage types, else 400.
            if(type != null) {
                if (!stageTypes.contains(type)) {
                    throw new ComponentError(Errors.General, "Unknown stage type '" + type + "'. Valid stage types: " + stageTypes).applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
                }
            }
        }
    }

    @Override
    public ClientComponent getClientComponent() {
        return clientComponent;
    }


    @Override
    public void refreshPipeline(String pipelineId) throws ComponentError {
        // Fails with 404 or 403 before the running job is touched.
        getPipelineOrFail(pipelineId);
        stopAndFinalizePipelineJob(pipelineId);
        // Recreates the pipeline with an empty parameter map after the previous job has been
        // stopped or finalized.
        pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
    }

    @Override
    public void stopAndFinalizePipelineJob(String pipelineId) {
        Optional<Pipeline<M>> pipeline = pipelineManager.getPipeline(pipelineId);
        if (pipeline.isPresent()) {
            // A running pipeline is only asked to stop; a pipeline in any other state has its job
            // finalized. An id the manager does not know is ignored.
            if (pipeline.get().getState().equals(Pipeline.State.RUNNING)) {
                pipeline.get().maybeStop();
            } else {
                pipelineManager.finalizeJob(pipelineId);
            }
        }
    }

    @Override
    public Class<? extends AbstractPipelineClientResource> getClientInterface() {
        return clientInterfaceClazz;
    }

    @Override
    public PipelineManager<M> getPipelineManager() {
        return pipelineManager;
    }


    @Override
    public boolean managedModeEnabled() {
        // Managed mode is read from the configuration component on each call, so the check in
        // getPipelineOrFail follows its current value.
        return this.configurationComponent.managedModeEnabled();
    }
}
