/*
 * Builds a message with recipient, sender, subject and body each rendered as templates from the
 * current document and context, and sends it through the inherited parent flow. The service
 * parameters carry the configured SMTP user name and password under "smtp.username" and
 * "smtp.password". Each message id is a fresh random UUID.
 */
package com.ixsadex.apollo.pipeline.index.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.SMTPMessageStageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of simple message based stage
 */
@AutoDiscover(type = "smtp-message")
public class SMTPIndexMessageStage extends AbstractIndexMessageStage<SMTPMessageStageConfig> {
  private static transient Logger log = LoggerFactory.getLogger(SMTPIndexMessageStage.class);

  @Inject
  public SMTPIndexMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Assigns the client used by the inherited process, so this callback must run before any
   * document arrives.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(SMTPMessageStageConfig config) {
    // A new map is built for every message, so nothing in it is shared between sends; null config
    // values are stored as null entries.
    Map<String, Object> result = new HashMap<>();
    result.put("smtp.username", config.getSmtpUser());
    result.put("smtp.password", config.getSmtpPassword());
    return result;
  }

  @Override
  protected Message createMessage(Context ctx, SMTPMessageStageConfig config, PipelineDocument pipelineDocument) {
    // Only the four address and text fields go through template rendering; the credentials are
    // passed exactly as configured.
    return new Message(UUID.randomUUID().toString(),
      config.getSupportedType(),
      renderTemplate(config.getTo(), pipelineDocument, ctx),
      renderTemplate(config.getFrom(), pipelineDocument, ctx),
      renderTemplate(config.getMessageSubjectTemplate(), pipelineDocument, ctx),
      renderTemplate(config.getMessageBodyTemplate(), pipelineDocument, ctx),
      null, getMessageServiceParams(config));
  }
}
