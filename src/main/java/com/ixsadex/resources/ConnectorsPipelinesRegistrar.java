/*
 * Registers three connector index stages, for Tika parsing, field mapping and language detection,
 * plus a "metadata_normalization" pipeline that combines them with the default dynamic mapping and
 * Solr stages. The base registrar does the registration and reads the two overridden lists for
 * what to register.
 */
package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.AbstractIndexPipelineRegistrar;
import com.ixsadex.apollo.pipeline.index.DefaultIndexPipelineRegistrar;
import com.ixsadex.apollo.pipeline.index.config.nlp.LanguageDetectionStageConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.connectors.utils.FieldMappingUtil;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class ConnectorsPipelinesRegistrar extends AbstractIndexPipelineRegistrar {

  private static final StageConfig CONN_TIKA_STAGE = new TikaParsingConfig("conn_tika", true, false, true,
      false, null, null,
      null, null, true,
      false, null, null,
      null, null, null);

  /**
   * Language is detected from the content and title fields.
   */
  private static final StageConfig CONN_LANGUAGE_DETECTION_STAGE =
      new LanguageDetectionStageConfig("conn_language_detection", Arrays.asList("content", "title"), "document",
          null, null);


  private static final StageConfig CONN_FIELD_MAPPING_STAGE =
      FieldMappingUtil.dynamicFieldMapping("conn_mapping");


  /**
   * In the pipeline, field mapping sits between parsing and language detection, unlike the order
   * of the registration list, and the two default stages come last; the empty map gives the
   * pipeline no extra properties.
   */
  private static final IndexPipelineDefinition METADATA_NORMALIZATION_PIPELINE =
      new IndexPipelineDefinition("metadata_normalization",
          Arrays.asList(
              CONN_TIKA_STAGE,
              CONN_FIELD_MAPPING_STAGE,
              CONN_LANGUAGE_DETECTION_STAGE,
              DefaultIndexPipelineRegistrar.DEFAULT_DYN_MAPPING_STAGE,
              DefaultIndexPipelineRegistrar.DEFAULT_SOLR_STAGE
          ), Collections.emptyMap());

  @Inject
  public ConnectorsPipelinesRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
  }

  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    // Only the three connector stages are listed; the default stages the pipeline uses belong to
    // DefaultIndexPipelineRegistrar and are not registered here.
    return Arrays.asList(
        CONN_TIKA_STAGE,
        CONN_LANGUAGE_DETECTION_STAGE,
        CONN_FIELD_MAPPING_STAGE
    );
  }

  @Override
  protected List<IndexPipelineDefinition> pipelinesToRegister() {
    return Collections.singletonList(METADATA_NORMALIZATION_PIPELINE);
  }
}
