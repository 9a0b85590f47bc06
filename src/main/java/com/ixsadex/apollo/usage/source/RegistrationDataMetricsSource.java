/*
 * Exposes each property of the registration service's data record as a gauge, keeping the property
 * name and its raw value. If no registration client is available, the list is empty. A REST error
 * is logged and also yields an empty list.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.RegistrationClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets usage metrics from the registration service
 * 
 */
@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class RegistrationDataMetricsSource implements ClusterMetricsSource {
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationDataMetricsSource.class);
    private final ClientComponent clientComponent;

    @Inject
    public RegistrationDataMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public List<MetricValue> getMetrics() {
        Optional<RegistrationClientResource> maybeClient = clientComponent.getResourceClient(RegistrationClientResource.class);
        List<MetricValue> res = new ArrayList<>();
        if (maybeClient.isPresent()) {
            try {
                // The whole record is fetched in one call, so a failure leaves nothing partial in
                // the result.
                RegistrationClientResource.RegistrationData data = maybeClient.get().get();
                for (Map.Entry<String, Object> entry : data.getProperties().entrySet()) {
                    // Values are passed through as Objects, so non-numeric properties become
                    // gauges too.
                    res.add(MetricValue.gauge(entry.getKey(), entry.getValue()));
                }

            } catch (RESTError e) {
                LOG.warn("Could not read registration data", e);
            }
        }

        return res;
    }
}
