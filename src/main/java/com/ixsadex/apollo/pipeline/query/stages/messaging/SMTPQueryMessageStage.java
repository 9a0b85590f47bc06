/*
 * Builds an email-style message with recipient, sender, subject and body each rendered from the
 * configured templates against the current query and context. It attaches the configured SMTP
 * username and password as service parameters for the messaging client. Sending and error
 * recording are inherited unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.SMTPMessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SMTPMessageStage will send an email message based on information in the pipe
 */
@AutoDiscover(type = "smtp-message")
public class SMTPQueryMessageStage extends AbstractQueryMessageStage<SMTPMessageStageConfig> {

  private static transient Logger log = LoggerFactory.getLogger(SMTPQueryMessageStage.class);

  @Inject
  public SMTPQueryMessageStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Receives the messaging client once startup is ready, which fills the inherited field that
   * process sends through.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(SMTPMessageStageConfig config) {
    // The credentials are placed in the map exactly as configured, with no templating applied,
    // unlike the address and text fields.
    Map<String, Object> result = new HashMap<>();
    result.put("smtp.username", config.getSmtpUser());
    result.put("smtp.password", config.getSmtpPassword());
    return result;
  }

  @Override
  protected Message createMessage(Context context, SMTPMessageStageConfig config, QueryRequestAndResponse queryRandR) {
    // Each message gets a random UUID, and the null argument leaves that slot of the message
    // unset, as in the other text-based message stages.
    return new Message(
            UUID.randomUUID().toString(),
            config.getSupportedType(),
            renderTemplate(config.getTo(), queryRandR, context),
            renderTemplate(config.getFrom(), queryRandR, context),
            renderTemplate(config.getMessageSubjectTemplate(), queryRandR, context),
            renderTemplate(config.getMessageBodyTemplate(), queryRandR, context),
            null,
            getMessageServiceParams(config)
    );
  }

}
