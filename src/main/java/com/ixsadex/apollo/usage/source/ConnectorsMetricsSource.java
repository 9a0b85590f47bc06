/*
 * Turns the connectors service's usage counts into gauges, one per entry of the returned
 * name-to-count map. A warning is logged and an empty list comes back when the client is absent,
 * the service is unavailable or it answers with a REST error. Callers therefore see no exception
 * from these cases.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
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

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class ConnectorsMetricsSource implements ClusterMetricsSource {

    private static Logger LOG = LoggerFactory.getLogger(ConnectorsMetricsSource.class);

    private final ClientComponent clientComponent;

    @Inject
    public ConnectorsMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> res = new ArrayList<>();

        // Only one client is looked up, so a single connectors instance is queried and nothing is
        // summed across instances.
        Optional<ConnectorsClientResource> maybeResource = clientComponent.getResourceClient(ConnectorsClientResource.class);
        if (!maybeResource.isPresent()) {
            LOG.warn("Connectors service is not available, unable to retrieve connectors usage metrics");
        } else {
            try {
                // The map is fetched in one call, so a failure leaves no partial results in the
                // list.
                Map<String, Long> usageNumbers = maybeResource.get().getUsageNumbers();
                for (Map.Entry<String, Long> entry : usageNumbers.entrySet()) {
                    res.add(MetricValue.gauge(entry.getKey(), entry.getValue()));
                }
            } catch (ClientResourceFactory.ServiceNotAvailableException e) {
                // Unavailability is logged by its message alone, while the REST error below is
                // logged with its full stack trace.
                LOG.warn("Unable to retrieve connectors usage metrics: {}", e.getMessage());
            } catch (RESTError e) {
                LOG.warn("Unable to retrieve connectors usage metrics", e);
            }
        }

        return res;
    }

}
