package com.ixsadex.apollo.messaging.email;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.AbstractMessageService;
import com.ixsadex.apollo.messaging.MessageService;

import java.util.Collections;
import java.util.Date;

import javax.mail.Session;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * TODO: Parse message.from for the display name part
 **/
public class SMTPMessageService extends AbstractMessageService implements MessageService {

  private static transient Logger log = LoggerFactory.getLogger(SMTPMessageService.class);


  private SMTPConfiguration config;

  /**
   * Handles only the "smtp" type.
   */
  public SMTPMessageService(SMTPConfiguration config) {
    super(SMTPMessageService.class.getName(),
            Collections.singleton("smtp"));
    this.config = config;
  }

  @Override
  protected void sendMessageInternal(Message message, MessageResponse result) {

    Email email = new SimpleEmail();

    // Support authentication
    String user = (String) message.getMessageServiceParams().get("smtp.username");  // SMTP username
    String password = (String) message.getMessageServiceParams().get("smtp.password");  // SMTP password

    email.setHostName(this.config.getSmtpServer());
    // A missing port takes the schema default of SMTPConfiguration, 25 (465 for SSL).
    email.setSmtpPort(this.config.getSmtpPort() != null ? this.config.getSmtpPort() : 25);
    email.setSslSmtpPort(String.valueOf(config.getSmtpSSLPort() != null ? config.getSmtpSSLPort() : 465));
    // A missing flag takes the schema default of SMTPConfiguration, true.
    email.setSSLOnConnect(!Boolean.FALSE.equals(this.config.useSSL()));

    if (user != null && password != null) {
      email.setAuthenticator(new DefaultAuthenticator(user, password));
    }

    try {
      // Building the session up front checks the host settings before composing the email.
      Session mailSession = email.getMailSession();
      // may want to check the connection here to fail fast
      log.info(mailSession.toString());
    } catch (EmailException e) {
      log.error("Exception", e);
      // Code 10 with a throwable makes AbstractMessageService.send throw instead of retrying.
      result.setErrorCode(10);
      result.setErrorThrowable(new MessageException("Unable to create session", e));
      return;
    }

    // Next create the email and send
    try {
      // TODO: parse the display name part of the from address, it's pretty much ignored right now
      email.setFrom(message.getFrom());
      email.setSubject(message.getSubject());
      email.setMsg(message.getBody());

      // Every address in the to list becomes a recipient.
      for (String to : message.getTo()) {
        email.addTo(to);
      }

      // send the email (this issues the connect)
      String msgId = email.send();

      // Records the Message-ID that Commons Email returns from send() against this message's id.
      result.add(message.getId(), new Date(), SMTPMessageService.class.getName(), Collections.singletonMap("Message-ID", msgId));

    } catch (EmailException e) {
      log.error("Exception", e);
      result.setErrorCode(10);
      result.setErrorThrowable(e);
    }
  }
}
