/*
 * Base class for query stages that send one message per query.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.config.message.MessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sends a message built from the query and stores the messaging response in the pipeline context.
 */
public abstract class AbstracQueryMessageStage<MSC extends MessageStageConfig> extends QueryStage<MSC> {

  private static transient Logger log = LoggerFactory.getLogger(AbstracQueryMessageStage.class);

  /**
   * No code here assigns this, so it must be set before process runs or the send call fails.
   */
  protected MessagingClientResource msgResource;

  protected AbstracQueryMessageStage() {
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, MSC config, QueryRequestAndResponse queryRandR, StageCallback<QueryRequestAndResponse> stageCallback) throws Exception {

    // The subclass decides the message content from the context, the stage config and the current
    // query.
    Message msg = createMessage(context, config, queryRandR);

    // The resource takes a list, so the single message is wrapped in a one-element list.
    MessageResponse response = msgResource.send(Collections.singletonList(msg));
    if (response != null) {
      log.debug("Response for message {} has error code: {}", msg.getId(), response.getErrorCode());
      // An error code of 0 counts as success; any other code is logged with its message and
      // throwable.
      if (response.getErrorCode() != 0) {
        log.warn("Error sending message: "+queryRandR+" Code: "+response.getErrorCode()+" Error Msg: "+response.getErrorMessage(), response.getErrorThrowable());
        // The error flag is only ever set to true here and is never cleared, so a null response
        // leaves it untouched.
        context.setProperty(config.getErrorKey(), true);
      }
    }
    // This runs on every path, so the response key is set even when the response is null or holds
    // an error.
    context.setProperty(config.getResponseKey(), response);

    // The query is returned unchanged, so later stages see the same request and response objects.
    return queryRandR;
  }

  protected abstract Message createMessage(PipelineContext context, MSC config, QueryRequestAndResponse queryRandR);

  protected abstract Map<String, Object> getMessageServiceParams(MSC config);

}
