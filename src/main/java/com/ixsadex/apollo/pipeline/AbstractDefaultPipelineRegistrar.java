/*
 * Makes sure a fixed set of default stages and pipelines exists in the cluster, creating only
 * those that are missing. Subclasses supply the stage configs and pipeline definitions. init takes
 * a ZooKeeper lock through Curator and then runs createStages before createPipelines, so no other
 * holder of the same lock can run at the same time. Existing stages are found by listing them
 * once, and each pipeline by fetching it by id, where a 404 means it is absent. Newly created
 * index and query pipelines are linked either to the shared group or to the system app, and REST
 * failures are wrapped in the checked PipelineRegistrarException.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.AbstractStageClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SystemAppRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PipelineRegistrars ensure that certain default pipelines and stages are present in the cluster.
 */
public abstract class AbstractDefaultPipelineRegistrar<T extends PipelineDefinition<T>> {

    /**
     * The logger is named after the runtime subclass, because getClass() is used rather than this
     * class.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final SchemaValidator schemaValidator;
    protected final CuratorComponent curatorComponent;

    /**
     * The path is built from this abstract class's name, not getClass(), so every subclass uses
     * the same lock path and all registrars are serialized against one another across processes
     * sharing the ZooKeeper ensemble.
     */
    protected final String LOCK_ZNODE = "/locks/" + AbstractDefaultPipelineRegistrar.class.getSimpleName();

    protected AbstractDefaultPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
        this.curatorComponent = curatorComponent;
        // The validator is built from the given mapper and used only by
        // unsafeNewDefaultStageConfig.
        this.schemaValidator = new SchemaValidator(mapper);
    }

    protected abstract List<? extends StageConfig> stageConfigsToRegister();
    protected abstract List<T> pipelinesToRegister();

    public void init(AbstractPipelineClientResource<T> pipelineClientResource, AbstractStageClientResource stageClientResource, LinkManager linkManager) throws Exception {
        // Stages are created before pipelines within one hold of the lock; the callable's null
        // result is discarded by runInMutex.
        runInMutex(() -> {
            createStages(stageClientResource);
            createPipelines(pipelineClientResource, linkManager);
            return null;
        });
    }

    protected void createStages(AbstractStageClientResource stageClientResource) throws PipelineRegistrarException {
        try {
            // Existing stage ids are read once, before the loop, so the check sees only stages
            // that were present when the call began.
            Set<String> existingStages = stageClientResource.listStageInstances(null).stream().map(s -> s.getId()).collect(Collectors.toSet());
            for(StageConfig stageConfig: stageConfigsToRegister()) {
                if(!existingStages.contains(stageConfig.getId())) {
                    LOG.info("Registering stage '" + stageConfig.getId() + "'");
                    stageClientResource.createStage(stageConfig);
                } else {
                    LOG.debug("Stage '" + stageConfig.getId() + "' already exists, not registering");
                }
            }
        } catch (RESTError e) {
            // Only RESTError is wrapped here; runtime exceptions from the client pass through
            // unchanged.
            throw new PipelineRegistrarException("Could not create stages", e);
        }
    }

    protected void createPipelines(AbstractPipelineClientResource<T> pipelineClientResource, LinkManager linkManager) throws PipelineRegistrarException {
        try {
            for(T pipeline: pipelinesToRegister()) {
                String pipelineId = pipeline.getId();
                boolean pipelineExists = true; // assume it exists for error handling
                try {
                    pipelineClientResource.getPipeline(pipelineId);
                } catch (RESTError error) {
                    // Only a 404 means the pipeline is missing and should be created. Any other
                    // HTTP status aborts the whole run at the first failing pipeline and leaves
                    // the later ones unprocessed.
                    if (!Response.Status.NOT_FOUND.equals(error.httpStatus)) {
                        throw new PipelineRegistrarException("Could not create pipelines", error);
                    } else {
                        pipelineExists = false;
                    }
                }
                if (!pipelineExists) {
                    LOG.info("Registering pipeline '" + pipelineId + "'");
                    pipelineClientResource.createPipeline(pipeline);
                    // Links are added only for pipelines created in this call, so a pipeline that
                    // already exists gets no link check. Ids listed as public become part of the
                    // _shared group, all others are placed in the context of the _system app, and
                    // definitions that are neither index nor query pipelines get no link.
                    if (pipeline instanceof IndexPipelineDefinition) {
                        if (SystemAppRegistrar.PUBLIC_INDEX_PIPELINES.contains(pipelineId)) {
                            linkManager.addLinkIfNotExists(FusionResource.indexPipeline(pipelineId), FusionResource.group("_shared"), LinkType.IsPartOf);
                        } else {
                            linkManager.addLinkIfNotExists(FusionResource.indexPipeline(pipelineId), FusionResource.app("_system"), LinkType.InContextOf);
                        }
                    } else if (pipeline instanceof QueryPipelineDefinition) {
                        if (SystemAppRegistrar.PUBLIC_QUERY_PIPELINES.contains(pipelineId)) {
                            linkManager.addLinkIfNotExists(FusionResource.queryPipeline(pipelineId), FusionResource.group("_shared"), LinkType.IsPartOf);
                        } else {
                            linkManager.addLinkIfNotExists(FusionResource.queryPipeline(pipelineId), FusionResource.app("_system"), LinkType.InContextOf);
                        }
                    }
                } else {
                    LOG.debug("Pipeline '" + pipelineId + "' already exists, not registering");
                }
            }
        } catch (RESTError e) {
            throw new PipelineRegistrarException("Could not create pipelines", e);
        }
    }

    /**
     * A checked exception that reports a registration failure, with the REST error as its cause.
     */
    public static class PipelineRegistrarException extends Exception {
        public PipelineRegistrarException(String s) { super(s);}
        public PipelineRegistrarException(String s, Throwable e) { super(s, e); }
    }

    /**
     * Runs callable within mutex
     */
    protected void runInMutex(Callable<Void> callable) throws Exception {
        // A new Curator mutex object is built on each call, but all of them point at LOCK_ZNODE.
        // acquire() blocks with no timeout until the lock is free, and the finally block releases
        // it even when the callable throws.
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        lock.acquire();
        try {
            callable.call();
        } finally {
            lock.release();
        }
    }

    /**
     * Any exception from building the default config is wrapped in an unchecked RuntimeException,
     * so subclasses can call this while building the list for stageConfigsToRegister without
     * declaring throws.
     */
    protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) {
        try {
            return schemaValidator.newDefaultStageConfig(clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
