/*
 * Sends one message per query through the messaging client and records the outcome in the pipeline
 * context, returning the query request and response unchanged. Subclasses build the message in
 * createMessage and supply per-service parameters through getMessageServiceParams. Subclasses also
 * assign msgResource in their whenReady hooks, and process dereferences it without a check, so
 * that assignment must happen before the first query.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.config.message.MessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryMessageStage<MSC extends MessageStageConfig> extends QueryStage<MSC> implements WithSideEffects {

  private static transient Logger log = LoggerFactory.getLogger(AbstractQueryMessageStage.class);
  /**
   * Stays null until a subclass's whenReady runs, and process calls it directly.
   */
  protected MessagingClientResource msgResource;


  protected AbstractQueryMessageStage(StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse queryRandR, Context context) throws Exception {
    Message msg = createMessage(context, getConfiguration(), queryRandR);
    // The message is sent as a one-element list, so each query produces exactly one send.
    MessageResponse response = msgResource.send(Collections.singletonList(msg));
    // A null response skips the error check but is still stored under the response key below, so
    // readers of that key must handle null.
    if (response != null) {
      log.debug("Response for message {} has error code: {}", msg.getId(), response.getErrorCode());
      // Only a nonzero code marks failure, and the error key is only ever set to true, so a
      // successful send leaves it unset rather than false.
      if (response.getErrorCode() != 0) {
        log.warn("Error sending message: " + queryRandR + " Code: " + response.getErrorCode() + " Error Msg: " + response.getErrorMessage(), response.getErrorThrowable());
        context.setProperty(getConfiguration().getErrorKey(), true);
      }
    }
    context.setProperty(getConfiguration().getResponseKey(), response);
    return queryRandR;
  }

  protected abstract Message createMessage(Context context, MSC config, QueryRequestAndResponse queryRandR);

  protected abstract Map<String, Object> getMessageServiceParams(MSC config);
}
