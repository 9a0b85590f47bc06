/*
 * Index stage that logs each document as it passes and returns it unchanged. When the
 * configuration's detailed flag is set, it logs the document serialized to JSON by the injected
 * ObjectMapper, plus the toString forms of the document and the context; otherwise it logs only
 * the document id.
 */
package com.ixsadex.apollo.pipeline.index.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an example of a basic index stage that logs the documents.
 */
@AutoDiscover(type = "index-logging")
public class LoggingIndexStage extends SimpleIndexStage<LoggingIndexStageConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingIndexStage.class);

  private final ObjectMapper mapper;

  @Inject
  public LoggingIndexStage(@Assisted StageAssistFactoryParams params, ObjectMapper mapper) {
    super(params);
    this.mapper = mapper;
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {

    if (getConfiguration().getDetailed()) {
      LOG.info("Formatted message: " + mapper.writeValueAsString(message));
      LOG.info("message: " + message + ", context: " + context);
    }  else {
      LOG.info("message: " + message.getId());
    }

    // pass through the message unmodified
    return message;
  }

}
