package com.ixsadex.apollo.messaging;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

/**
 * An abstract class to help with the nuts of sending messages.
 *
 */
public abstract class AbstractMessageService implements MessageService {
  private static transient Logger log = LoggerFactory.getLogger(AbstractMessageService.class);

  protected String serviceName;
  protected Set<String> supportedTypes;
  ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);

  /**
   * The set is wrapped as a read-only view, so callers of getSupportedTypes cannot change it.
   */
  protected AbstractMessageService(String serviceName, Set<String> supportedTypes) {
    this.serviceName = serviceName;
    this.supportedTypes = Collections.unmodifiableSet(supportedTypes);
  }

  protected AbstractMessageService(String serviceName) {
    this.serviceName = serviceName;
  }

  protected abstract void sendMessageInternal(Message m, MessageResponse result);

  @Override
  public MessageResponse send(Message... toSend) throws MessageException {

    MessageResponse response = new MessageResponse();
    for (Message message : toSend) {

      // Each message is sent on a response of its own, so a later message that succeeds does not
      // clear the error of an earlier one that failed.
      MessageResponse result = new MessageResponse();

      sendMessageInternal(message, result);

      //if there was an exception thrown, then bail.  Nothing more we can do
      int errorCode = result.getErrorCode();
      if (errorCode != 0) {
        // Error code 10 with a throwable stops the whole batch by throwing, so later messages are
        // not sent.
        if (errorCode == 10) {
          if (result.getErrorThrowable() != null) {
            throw new MessageException("Serious problem while processing message " + message,
                result.getErrorThrowable());
          }
        }
        if (result.isErrorRetryable()) {
          // A retryable error gets up to 3 more attempts, with waits of 100, 200 and 300 ms (at
          // most 600 ms per message). Retrying stops as soon as the error clears or is no longer
          // retryable.
          int attempt = 0;
          while (result.getErrorCode() != 0
              && result.isErrorRetryable()
              && attempt < 3) {
            attempt++;
            int delay = attempt * 100; //TODO: be smarter here
            log.info("Retrying send message " + message.getId() + " in " + delay + " ms. attempt " + attempt);
            try {
              TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              break;
            }
            // The error is cleared before resending so that a successful attempt leaves code 0 and
            // ends the loop.
            result.clearError();
            sendMessageInternal(message, result);
          }
        }
      }
      response.add(result.getReceipts());
      if (result.getErrorCode() != 0) {
        response.setErrorCode(result.getErrorCode());
        response.setErrorMessage(result.getErrorMessage());
        response.setErrorThrowable(result.getErrorThrowable());
        response.setErrorRetryable(result.isErrorRetryable());
        response.setErrorContext(result.getErrorContext());
      }
    }
    return response;
  }

  @Override
  public Set<String> getSupportedTypes() {
    return supportedTypes;
  }

  /**
   * Subclasses can overide this to perform any necessary cleanup logic upon shutdown.
   *
   * @throws MessageException if there is a problem shutting down this service.
   */
  @Override
  public void shutdown() throws MessageException {

  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  /**
   * Render the template, populating the following template variables: id, to, from, subject, body, type, schedule
   *
   * @param templateStr The template.  Uses StringTemplate syntax
   * @param message the message to use as input
   *
   * @return The rendered string
   */
  protected String renderTemplate(String templateStr, Message message) {
    // The template can only use these variable names: id, to, from, subject, body, type and
    // schedule.
    ST template = new ST(templateStr);
    template.add("id", message.getId());
    template.add("to", message.getTo());
    template.add("from", message.getFrom());
    template.add("subject", message.getSubject());
    template.add("body", message.getBody());
    template.add("type", message.getType());
    template.add("schedule", message.getSchedule());
    return template.render();
  }
}
