package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Definitions are keyed by pipeline ID. Register replaces an entry with the same name instead of
 * failing.
 */
public interface PipelineDefinitionRegistry<T extends PipelineDefinition<T>> {

  /**
   * Stores a PipelineDefinition in the registry. If there exists a pipeline definition with the same
   * name, this method will replace it.
   *
   * @return the registered pipeline definition
   */
  T register(T pipeline);

  /**
   * Retrieves a pipeline definition from the registry
   *
   * @param pipelineId the id of the pipeline
   * @return The pipeline definition, keyed by Optional, that has the specified name; otherwise, absent if the name
   * does not exist in the registry
   */
  Optional<T> get(String pipelineId);

  /**
   * If possible return a cached copy of the pipeline (useful in testing); generally, should
   * return an instance of Optional.absent()
   *
   * @param id the id of the pipeline to retrieve
   * @return an Optional PipelineDefinition, keyed by the specified id; optional may be empty if pipeline doesn't exist
   */
  Optional<T> getCached(String id);

  /**
   * Unlike register, this takes the target pipeline ID separately from the definition.
   */
  T update(String pipelineId, T update);

  /**
   * Removes a pipeline that is in the PipelineStore with the name specified
   *
   * @param pipelineId the name of the pipeline to remove
   * @return whether or not the pipeline was removed successfully
   */
  boolean unregister(String pipelineId);

  /**
   * Retrieves a list of the all the pipeline definitions that are in the store
   *
   * @return a list of pipeline definitions in the store
   */
  List<T> list();
}
