/*
 * Builds a message whose recipient, sender, subject and body are rendered as templates against the
 * current document and context. It passes no service parameters, and each message gets a random
 * UUID id. Sending and recording the response are left to the parent stage.
 */
package com.ixsadex.apollo.pipeline.index.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.SlackMessageStageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Implementation of simple message based stage
 */
@AutoDiscover(type = "slack-message")
public class SlackIndexMessageStage extends AbstractIndexMessageStage<SlackMessageStageConfig> {

  @Inject
  public SlackIndexMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * The inherited process sends through this client, so it must be set before the first document
   * is processed.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(SlackMessageStageConfig config) {
    // An immutable empty map, so this stage adds no service-specific settings to the message.
    return Collections.emptyMap();
  }

  @Override
  protected Message createMessage(Context ctx, SlackMessageStageConfig config, PipelineDocument pipelineDocument) {
    // The seventh constructor argument is null, as in the other template-based stages.
    return new Message(UUID.randomUUID().toString(),
      config.getSupportedType(),
      renderTemplate(config.getTo(), pipelineDocument, ctx),
      renderTemplate(config.getFrom(), pipelineDocument, ctx),
      renderTemplate(config.getMessageSubjectTemplate(), pipelineDocument, ctx),
      renderTemplate(config.getMessageBodyTemplate(), pipelineDocument, ctx),
      null, getMessageServiceParams(config));
  }
}
