/*
 * Builds SlackMessageService instances for configurations of type "slack" and is registered as one
 * of several MessageServiceBuilder bindings. getConfigClass tells callers to read such
 * configurations as SlackConfiguration, which build then casts to.
 */
package com.ixsadex.apollo.messaging.slack;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class SlackMessageServiceBuilder implements MessageServiceBuilder {
    public SlackMessageServiceBuilder() {
    }

    @Override
    public MessageService build(MessageServiceConfiguration config) throws MessageException {
        // The cast fails with ClassCastException for any other configuration class, and the new
        // service connects to Slack before this returns.
        return new SlackMessageService((SlackConfiguration)config);
    }

    @Override
    public Set<String> getSupportedTypes() {
        return Collections.singleton("slack");
    }

    @Override
    public Class<? extends MessageServiceConfiguration> getConfigClass() {
        return SlackConfiguration.class;
    }
}
