/*
 * Builds a message whose recipient, sender, subject and body are each rendered as templates
 * against the current document and context. Each message gets a random UUID as its id, and its
 * only service parameter is the configured log level under "level". Sending and response handling
 * are inherited from the parent stage.
 */
package com.ixsadex.apollo.pipeline.index.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.LoggingMessageStageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Implementation of simple message based stage
 */
@AutoDiscover(type = "logging-message")
public class LoggingIndexMessageStage extends AbstractIndexMessageStage<LoggingMessageStageConfig> {

  @Inject
  public LoggingIndexMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Supplies the messaging client once startup is ready rather than through the constructor. The
   * inherited process uses this field, so documents arriving before this runs would find it unset.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(LoggingMessageStageConfig config) {
    // The result is an immutable one-entry map, so anything further along that tries to add
    // parameters to it fails.
    return Collections.singletonMap("level", config.getLogLevel());
  }

  @Override
  protected Message createMessage(Context ctx, LoggingMessageStageConfig config, PipelineDocument pipelineDocument) {
    // All four templates are rendered per document, so a body template can differ for every
    // document. The seventh argument is always null here.
    return new Message(UUID.randomUUID().toString(),
      config.getSupportedType(),
      renderTemplate(config.getTo(), pipelineDocument, ctx),
      renderTemplate(config.getFrom(), pipelineDocument, ctx),
      renderTemplate(config.getMessageSubjectTemplate(), pipelineDocument, ctx),
      renderTemplate(config.getMessageBodyTemplate(), pipelineDocument, ctx),
      null, getMessageServiceParams(config));
  }
}
