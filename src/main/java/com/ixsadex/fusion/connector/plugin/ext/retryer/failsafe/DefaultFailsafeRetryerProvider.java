/*
 * Builds one retryer from the connector configuration when it is created and hands that same
 * instance out on every get call.
 */
package com.ixsadex.fusion.connector.plugin.ext.retryer.failsafe;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.RetryerProvider;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import javax.inject.Inject;

public class DefaultFailsafeRetryerProvider implements RetryerProvider {

    /**
     * Chosen once in the constructor; get never rebuilds it.
     */
    protected final Retryer retryer;
    protected final ConnectorConfig connectorConfig;

    @Inject
    public DefaultFailsafeRetryerProvider(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;

        final ConnectorPluginProperties props = connectorConfig.properties();
        // Only properties that implement RetryConfig carry retry settings; anything else gets the
        // shared static FailsafeRetryer.DEFAULT, which allows no retries.
        if(props instanceof RetryConfig) {
            final RetryConfig.Properties retryConfig = ((RetryConfig) props).fetchRetryProperties();
            this.retryer = new FailsafeRetryer(retryConfig);
        } else {
            this.retryer = FailsafeRetryer.DEFAULT;
        }
    }

    @Override
    public Retryer get() {
        return retryer;
    }
}
