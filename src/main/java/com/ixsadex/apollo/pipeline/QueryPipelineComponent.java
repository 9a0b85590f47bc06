/*
 * Declares the query pipeline service: the generic pipeline operations for query definitions plus
 * a per-pipeline metrics lookup, implemented by DefaultQueryPipelineComponent.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;

public interface QueryPipelineComponent extends BasePipelineComponent<QueryPipelineDefinition, QueryRequestAndResponse> {

  MetricResponse getPipelineMetrics(String id, Boolean pretty, String rateUnitString, String durationUnitString, Boolean showSamples)
      throws ComponentError;
}
