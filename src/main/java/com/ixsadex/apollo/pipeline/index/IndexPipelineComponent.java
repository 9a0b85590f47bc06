/*
 * Contract for running documents through an index pipeline; IndexPipelineComponentModule binds it
 * to DefaultIndexPipelineComponent. Each indexing call takes one IndexPipelineRequestParameters.
 * The variants return either an IndexPipelineStatResponse or the resulting documents as an
 * Iterable, and a debug variant returns an IndexPipelineDebugResponse. Failures surface as
 * ComponentError or IOException, and getPipelineMetrics reports metrics for a collection, pipeline
 * or stage.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.BasePipelineComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;

import java.io.IOException;

public interface IndexPipelineComponent extends BasePipelineComponent<IndexPipelineDefinition, PipelineDocument> {
  /**
   * Shared key name under which a pipeline id is stored or looked up.
   */
  String PIPELINE_ID = "pipelineId";
  int TIMEOUT = 30000;

  MetricResponse getPipelineMetrics(final String collectionId,
                                    final Boolean getTopStages,
                                    final String pipelineId,
                                    final String stageId,
                                    final Boolean isPipeline) throws ComponentError;

  IndexPipelineStatResponse index(IndexPipelineRequestParameters requestParameters) throws ComponentError, IOException;

  Iterable<PipelineDocument> indexNoStats(IndexPipelineRequestParameters requestParameters) throws ComponentError, IOException;

  IndexPipelineStatResponse indexPipelineDocument(IndexPipelineRequestParameters requestParameters) throws ComponentError, IOException;

  Iterable<PipelineDocument> indexPipelineDocumentNoStats(IndexPipelineRequestParameters requestParameters) throws ComponentError, IOException;

  IndexPipelineClientResource.IndexPipelineDebugResponse debugPipelineDocument(IndexPipelineRequestParameters requestParameters) throws ComponentError, IOException;
}
