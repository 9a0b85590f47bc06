/*
 * Builds a message of the configured type with recipient, sender, subject and body each rendered
 * from the configured templates against the current query and context. It attaches no service
 * parameters, and sending and error recording are inherited unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.message.SlackMessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A stage for creating a slack message.
 */
@AutoDiscover(type = "slack-message")
public class SlackQueryMessageStage extends AbstractQueryMessageStage<SlackMessageStageConfig> {
  @Inject
  public SlackQueryMessageStage(@Assisted StageAssistFactoryParams params) {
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
  protected Map<String, Object> getMessageServiceParams(SlackMessageStageConfig config) {
    // Returns an immutable empty map, so no service-specific settings are sent with the message.
    return Collections.emptyMap();
  }

  @Override
  protected Message createMessage(Context context, SlackMessageStageConfig config, QueryRequestAndResponse queryRandR) {
    // A random UUID per message keeps ids unique across queries. The null argument leaves that
    // slot of the message empty.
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
