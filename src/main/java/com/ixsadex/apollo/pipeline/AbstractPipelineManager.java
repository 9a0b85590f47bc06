/*
 * Holds at most one live Pipeline instance per pipeline id in a concurrent map and builds
 * instances from definitions in the PipelineDefinitionRegistry. Stage references are resolved
 * against the stage config store, and the subclass produces the concrete instance through
 * newPipeline. An instance leaves the map when it reaches a terminal state or when finalizeJob is
 * called, and either path appends a PipelineStatus snapshot to a per-id history that
 * getHistoricalJobs returns.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.impl.StageRef;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class AbstractPipelineManager<M> implements PipelineManager<M> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractPipelineManager.class);

    private final PipelineDefinitionRegistry pipelineDefinitionRegistry;
    private final MetricRegistry metricRegistry;
    /**
     * Maps a definition id to its live instance. putIfAbsent and the two-argument remove stop
     * concurrent creators and listeners from overwriting or dropping a newer instance.
     */
    private final ConcurrentMap<String, Pipeline<M>> currentPipelines;
    private final StageFactory<M> stageFactory;
    private final ItemReadWriteStore<StageConfig> stageConfigRegistry;
    private final ConfigurationComponent configurationComponent;

    public AbstractPipelineManager(PipelineDefinitionRegistry pipelineDefinitionRegistry,
                                   MetricRegistry metricRegistry,
                                   ItemReadWriteStore<StageConfig> stageConfigRegistry,
                                   StageFactory<M> stageFactory,
                                   ConfigurationComponent configurationComponent) {
        this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
        this.metricRegistry = metricRegistry;
        this.currentPipelines = new ConcurrentHashMap<>();
        this.stageConfigRegistry = stageConfigRegistry;
        this.stageFactory = stageFactory;
        this.configurationComponent = configurationComponent;
    }

    @Override
    public Optional<Pipeline<M>> getPipeline(String pipelineId) {
        return Optional.fromNullable(currentPipelines.get(pipelineId));
    }

    @VisibleForTesting
    Collection<Pipeline<M>> getPipelines() {
        // Returns a copy, so later changes to the map do not affect the caller's list.
        return Lists.newArrayList(currentPipelines.values());
    }

    @VisibleForTesting
    Pipeline<M> createPipeline(String pipelineId, Map<String, String> initialProperties) {
        return getOrCreatePipeline(pipelineId, initialProperties, true);
    }

    @Override
    public Pipeline<M> getOrCreatePipeline(String pipelineId, Map<String, String> initialProperties) {
        return getOrCreatePipeline(pipelineId, initialProperties, false);
    }

    public ConfigurationComponent getConfigurationComponent() {
        return configurationComponent;
    }

    protected abstract Pipeline<M> newPipeline(String instanceId, String pipelineId, List<StageConfig> stageConfigs,
                                               StageFactory<M> stageFactory, MetricRegistry metricRegistry,
                                               Map<String, String> initialProperties);

    private Pipeline<M> createPipeline(PipelineDefinition definition, Map<String, String> initialProperties) {
        // pipelineId is in the MDC only while the instance is built, so log lines written on this
        // thread during construction carry the id.
        MDC.put("pipelineId", definition.getId());
        LOG.debug("Creating Pipeline " + definition.getId());
        List<StageConfig> definedStageConfigs = definition.getStageConfigurations();

        List<StageConfig> resolvedStageConfigs = new ArrayList<>(definedStageConfigs.size());
        for (StageConfig stageConfig : definedStageConfigs) {
            // A StageRef only names a stored stage, so it is replaced by the full StageConfig
            // fetched by id from stageConfigRegistry; the defined order is kept.
            if (stageConfig instanceof StageRef) {
                stageConfig = stageConfigRegistry.getItem(stageConfig.getId()).get();
            }
            resolvedStageConfigs.add(stageConfig);
        }

        // Each instance gets a random UUID as its instance id, distinct from the pipeline id it is
        // stored under.
        String nextId = UUID.randomUUID().toString();

        Pipeline<M> pipeline = newPipeline(
                nextId, definition.getId(), resolvedStageConfigs, stageFactory, metricRegistry,
                initialProperties);

        MDC.remove("pipelineId");

        // Reaching a terminal state removes the instance, if it is still the live one, and writes
        // it to history, so the next getOrCreate builds a new one.
        pipeline.addStateListener(new Runnable() {
            @Override
            public void run() {
                // If finalizeJob has already removed this instance, remove returns false and no
                // second history entry is written.
                if (currentPipelines.remove(pipeline.getPipelineId(), pipeline)) {
                    writePipelineToHistory(pipeline);
                }
            }
        }, Pipeline.State.STOPPED, Pipeline.State.FINISHED, Pipeline.State.FAILED);
        return pipeline;
    }

    private Pipeline<M> getOrCreatePipelineImpl(String pipelineId,
                                                Map<String, String> initialProperties,
                                                boolean failIfExists) {
        Pipeline<M> existingPipeline;
        // The map is checked before the registry, so a live instance is returned without looking
        // up its definition.
        existingPipeline = currentPipelines.get(pipelineId);
        if (existingPipeline == null) {
            Optional<PipelineDefinition> definition = pipelineDefinitionRegistry.get(pipelineId);
            if (!definition.isPresent()) {
                // We can't create the job if we don't have the definition
                throw new RuntimeException("No such pipeline: " + pipelineId);
            }
            Pipeline<M> newPipeline = createPipeline(definition.get(), initialProperties);
            // The instance is stored under the definition's id. If another thread stored one
            // first, putIfAbsent returns that instance, and the one just built here is neither
            // stored nor returned.
            existingPipeline = currentPipelines.putIfAbsent(definition.get().getId(), newPipeline);
            if (existingPipeline == null) {
                // We have won a race to create the job. Return the new one.
                return newPipeline;
            }
            // Otherwise we have lost a race and existingPipeline will be set
        }

        // This is reached both when an instance was already live and when a race was lost; with
        // failIfExists set, the caller gets an exception in both cases.
        if (failIfExists) {
            throw new RuntimeException("An instance of pipeline '" + pipelineId + "' already exists");
        }

        return existingPipeline;
    }

    private Pipeline<M> getOrCreatePipeline(String pipelineId, Map<String, String> initialProperties, boolean failIfExists) {
        Pipeline<M> res = getOrCreatePipelineImpl(pipelineId, initialProperties, failIfExists);
        // An instance whose stages are null or empty is removed by id and built once more. The
        // second result is returned as it is.
        if (res.getStages() == null || res.getStages().isEmpty()) {
            currentPipelines.remove(pipelineId);
            res = getOrCreatePipelineImpl(pipelineId, initialProperties, failIfExists);
        }
        return res;
    }

    @Override
    public void finalizeJob(String pipelineId) {
        LOG.info("Finalizing Pipeline " + pipelineId);
        // Removal is by key alone, so it takes whichever instance is live; a second call for the
        // same id finds nothing and only logs a warning.
        Pipeline<M> pipeline = currentPipelines.remove(pipelineId);
        if (pipeline != null) {
            writePipelineToHistory(pipeline);
        } else {
            LOG.warn("We have already finalized Pipeline " + pipelineId);
        }
    }

    /**
     * This is synchronized so that two threads cannot both find no list for an id and each create
     * one, which would lose an entry.
     */
    private synchronized void writePipelineToHistory(Pipeline<M> pipeline) {
        List<PipelineStatus> history = histories.get(pipeline.getPipelineId());
        if (history == null) {
            // CopyOnWriteArrayList lets readers iterate a returned history while new statuses are
            // appended.
            history = new CopyOnWriteArrayList<>();
            histories.put(pipeline.getPipelineId(), history);
        }
        history.add(PipelineStatus.create(pipeline));
    }

    public List<PipelineStatus> getHistoricalJobs(String pipelineId) {
        List<PipelineStatus> jobs = histories.get(pipelineId);
        if (jobs == null) {
            return Collections.emptyList();
        }
        // Returns the stored list itself, so the caller sees statuses added later. An unknown id
        // yields an empty immutable list.
        return jobs;
    }

    /**
     * Maps a pipeline id to the statuses of its removed instances in the order they were recorded.
     */
    Map<String, List<PipelineStatus>> histories = new ConcurrentHashMap<>();
}
