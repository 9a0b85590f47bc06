/*
 * Exposes field mapping as an auto-discovered index stage, handing each document to a
 * FieldMappingStageProcessor together with the stage configuration and the context.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.util.FieldMappingStageProcessor;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "field-mapping")
public class FieldMappingStage extends SimpleIndexStage<FieldMappingConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingStage.class);
  private final FieldMappingStageProcessor processor;

  @Inject
  public FieldMappingStage(@Assisted StageAssistFactoryParams params) {
    super(params);
    // One processor is created per stage instance and reused for every document this stage
    // processes.
    processor = new FieldMappingStageProcessor();
  }

  @Override
  public PipelineDocument process(PipelineDocument document, Context context) {

    // renderTemplate is passed as a method reference so the processor can render templates through
    // this stage.
    return processor.mappingProcess(document, context, getConfiguration(), this::renderTemplate);

  }

}
