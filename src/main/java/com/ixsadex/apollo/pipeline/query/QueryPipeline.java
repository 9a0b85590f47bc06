/*
 * Query-typed pipeline that passes every argument unchanged to the generic Pipeline constructor,
 * fixing the message type to QueryRequestAndResponse. QueryPipelineManager creates these, giving
 * each one the unscoped registry as the global target and a prefixed view as its own metrics
 * target.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;

import java.util.List;
import java.util.Map;

public class QueryPipeline extends Pipeline<QueryRequestAndResponse> {

  public QueryPipeline(String instanceId,
                       String pipelineId,
                       List<StageConfig> stageConfigs,
                       StageFactory<QueryRequestAndResponse> stageFactory,
                       MetricRegistry globalMetricRegistry,
                       MetricRegistry metricRegistry,
                       ConfigurationComponent configurationComponent,
                       Map<String, String> initialGlobalPropertyMap) {
    super(instanceId, pipelineId, stageConfigs, stageFactory, globalMetricRegistry, metricRegistry, configurationComponent, initialGlobalPropertyMap);
  }

}
