/*
 * Sends one message for each pipeline document and records the outcome in the pipeline context,
 * while the document itself passes through unchanged. Subclasses decide how the message is built
 * and what service parameters it carries. process asks createMessage for the message and sends it
 * as a one-element list through msgResource. It then stores the response under the configured
 * response key, and sets the configured error key to true when the response reports a nonzero
 * error code. Subclasses assign msgResource, so that must happen before the first document is
 * processed.
 */
package com.ixsadex.apollo.pipeline.index.stages.messaging;

import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.message.MessageStageConfig;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index pipeline stage to send messages.
 */
public abstract class AbstractIndexMessageStage<MSC extends MessageStageConfig> extends SimpleIndexStage<MSC> implements WithSideEffects {
  private static transient Logger log = LoggerFactory.getLogger(AbstractIndexMessageStage.class);

  /**
   * Left unset by this class; subclasses assign it in their readiness callbacks, and process
   * dereferences it on every document.
   */
  protected MessagingClientResource msgResource;

  protected AbstractIndexMessageStage(StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public PipelineDocument process(PipelineDocument pipelineDocument, Context context)
          throws Exception {
    Message msg = createMessage(context, getConfiguration(), pipelineDocument);
    MessageResponse response = msgResource.send(Collections.singletonList(msg));
    // A null response skips the error check but is still stored under the response key below, so
    // readers of that key must handle null.
    if (response != null) {
      log.debug("Response for message {} has error code: {}", msg.getId(), response.getErrorCode());
      // Zero means success; any other code only sets the error flag, so later stages keep running
      // and must check the flag themselves.
      if (response.getErrorCode() != 0) {
        log.warn("Error sending message: message id: " + msg.getId() + ", pipeline document id: "
                + pipelineDocument.getId() + ", code: " + response.getErrorCode()
                + " error msg: " + response.getErrorMessage(), response.getErrorThrowable());
        context.setProperty(getConfiguration().getErrorKey(), true);
      }
    }

    context.setProperty(getConfiguration().getResponseKey(), response);
    return pipelineDocument;
  }

  protected abstract Message createMessage(Context ctx, MSC config, PipelineDocument pipelineDocument);

  protected abstract Map<String, Object> getMessageServiceParams(MSC config);
}
