/*
 * Supplies the e-mail message service. The builder reports "smtp" as its one message type and
 * SMTPConfiguration as the class that stored configurations are read into. build wraps such a
 * configuration in an SMTPMessageService.
 */
package com.ixsadex.apollo.messaging.email;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

/**
 * Builds the e-mail service that sends "smtp" messages through the server its configuration names.
 */
@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class SMTPMessageServiceBuilder implements MessageServiceBuilder {

  @Override
  public MessageService build(MessageServiceConfiguration config) throws MessageException {
    // The cast needs a config of the class getConfigClass names; any other type fails with
    // ClassCastException.
    return new SMTPMessageService((SMTPConfiguration) config);
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("smtp");
  }

  @Override
  public Class<? extends MessageServiceConfiguration> getConfigClass() {
    return SMTPConfiguration.class;
  }
}
