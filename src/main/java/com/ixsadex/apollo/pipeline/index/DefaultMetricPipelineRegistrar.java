/*
 * Registers one pipeline, "_system", whose only stage is a default SolrIndexStageConfig created
 * through unsafeNewDefaultStageConfig, and no standalone stage configs.
 * DefaultIndexPipelineRegistrar also returns a pipeline with the id "_system", built there from
 * SYSTEM_SOLR_STAGE.
 */
package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@AutoBindSingleton
public class DefaultMetricPipelineRegistrar extends AbstractIndexPipelineRegistrar {

  @Inject
  public DefaultMetricPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
  }

  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  /**
   * A new definition and stage config are built on every call rather than kept in a field.
   */
  @Override
  protected List<IndexPipelineDefinition> pipelinesToRegister() {
    return Arrays.asList(
            // our default pipeline for writing the monitoring records to Solr
            new IndexPipelineDefinition("_system",
                    Arrays.asList(unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)),
                    Collections.emptyMap()));
  }
}
