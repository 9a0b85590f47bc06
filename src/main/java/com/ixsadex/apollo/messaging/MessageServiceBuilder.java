package com.ixsadex.apollo.messaging;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;

import java.util.Set;

/**
 * Builds the message service (Slack, PagerDuty, e-mail...) for a stored configuration.
 */
public interface MessageServiceBuilder {

  MessageService build(MessageServiceConfiguration config) throws MessageException;

  /** Message types that the services built here send. */
  Set<String> getSupportedTypes();

  /** The configuration class that stored configurations of these services are read as. */
  Class<? extends MessageServiceConfiguration> getConfigClass();
}
