package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.Map;

/**
 * A PipelineManager is responsible for cleanly handling the lifecycle of a pipeline
 */
public interface PipelineManager<M> {
  /**
   * Get a pipeline with the provided id
   * If a pipeline is in the manager with the provided id, return Optional.of(pipeline)
   * If no pipeline with the provided id exists, return Optional.absent()
   *
   * @param id the id used to identify a pipeline
   * @return Optional<Pipeline> that can be used to get a pipeline
   */
  Optional<Pipeline<M>> getPipeline(String id);

  /**
   * Get or create a pipeline with the provided id
   * If a pipeline is in the manager with the provided id, return it
   * If no pipeline with the provided id exists, create it, add it to the manager, and return it
   *
   * @param id the id used to identify a pipeline (or create it if it doesn't exist)
   * @return Pipeline instance
   */
  Pipeline<M> getOrCreatePipeline(String id, Map<String, String> properties);

  /**
   * Watch the pipeline for completion and call finalize when it reaches a finished state
   *
   * @param id the id used to identify a pipeline
   */
  public void finalizeJob(String id);
}
