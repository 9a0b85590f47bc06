/*
 * Builds a message of the configured type whose recipient, sender, subject and body are each
 * rendered from the configured templates against the current query and context. It attaches a
 * single "level" service parameter that carries the configured log level.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.LoggingMessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

@AutoDiscover(type = "logging-message")
public class LoggingQueryMessageStage extends AbstractQueryMessageStage<LoggingMessageStageConfig> {

  @Inject
  public LoggingQueryMessageStage(@Assisted StageAssistFactoryParams params) {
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
  protected Map<String, Object> getMessageServiceParams(LoggingMessageStageConfig config) {
    // The returned map holds one entry and is immutable, so callers cannot add keys to it.
    return Collections.singletonMap("level", config.getLogLevel());
  }

  @Override
  protected Message createMessage(Context context, LoggingMessageStageConfig config, QueryRequestAndResponse queryRandR) {
    // A fresh random UUID identifies each message, so two queries never share an id even with
    // identical rendered content. The null argument leaves that slot of the message empty.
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
