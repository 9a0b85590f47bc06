package com.ixsadex.apollo.pipeline.index;

import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import org.junit.Test;

/**
 * The "_system" metric pipeline that the registrar creates at start holds a default Solr index
 * stage that passes the schema check the pipeline service runs: its optional "unmapped" rule,
 * whose source is required, is left unset rather than half filled.
 */
public class DefaultMetricPipelineRegistrarTest {

  @Test
  public void theDefaultSolrStageIsValid() throws Throwable {
    ObjectMapper mapper = new ObjectMapper();
    StageConfig stage = new DefaultMetricPipelineRegistrar(null, mapper).pipelinesToRegister().get(0).getStageConfigurations().get(0);
    new SchemaValidator(mapper).validateStageConfig(stage);
    assertNull(((SolrIndexStageConfig) stage).getUnmapped());
  }
}
