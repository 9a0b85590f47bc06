/*
 * Creates PagerDuty message services from configuration. Governator binds it as one of possibly
 * several MessageServiceBuilder singletons.
 */
package com.ixsadex.apollo.messaging.pagerduty;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class PagerDutyMessageServiceBuilder implements MessageServiceBuilder {

    @Override
    public MessageService build(MessageServiceConfiguration config) {
        // The cast expects the PagerDutyConfiguration that getConfigClass declares; any other
        // configuration throws ClassCastException.
        return new PagerDutyMessageService((PagerDutyConfiguration) config);
    }

    @Override
    public Set<String> getSupportedTypes() {
        return ImmutableSet.of("pagerduty");
    }

    @Override
    public Class<? extends MessageServiceConfiguration> getConfigClass() {
        return PagerDutyConfiguration.class;
    }
}
