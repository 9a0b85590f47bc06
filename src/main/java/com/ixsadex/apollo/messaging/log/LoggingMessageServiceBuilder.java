/*
 * Supplies the message service for type "log". getConfigClass names
 * LoggingMessageServiceConfiguration as the class that stored configurations are read into, and
 * build wraps one in a LoggingMessageService.
 */
package com.ixsadex.apollo.messaging.log;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

/**
 * Builds the service that writes "log" messages to the server log; MessageServiceManager adds one
 * at startup when none is stored.
 */
@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class LoggingMessageServiceBuilder implements MessageServiceBuilder {

  @Override
  public MessageService build(MessageServiceConfiguration config) throws MessageException {
    // Throws ClassCastException unless the configuration is a LoggingMessageServiceConfiguration,
    // the class getConfigClass returns.
    return new LoggingMessageService((LoggingMessageServiceConfiguration) config);
  }

  @Override
  public Set<String> getSupportedTypes() {
    // An immutable one-element set; callers cannot add types to it.
    return Collections.singleton("log");
  }

  @Override
  public Class<? extends MessageServiceConfiguration> getConfigClass() {
    return LoggingMessageServiceConfiguration.class;
  }
}
