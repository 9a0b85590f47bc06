/*
 * Builds cluster-wide usage totals by asking every discovered usage service for its metrics and
 * summing values that share a name. It also adds a gauge under "nodes" that counts the services
 * found, including ones whose request then fails. A service that throws a REST error is skipped
 * with a warning. When no services can be listed, the result is empty rather than holding a zero
 * node count.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics source that collects metrics for all usage services
 * 
 */
@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class AggregatingMetricsSource implements ClusterMetricsSource {
    private static final Logger LOG = LoggerFactory.getLogger(AggregatingMetricsSource.class);
    public static final String NUM_NODES = "nodes";
    
    private final ClientComponent clientComponent;
    
    @Inject
    public AggregatingMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }
    
    @Override
    public List<MetricValue> getMetrics() {
        // The map is keyed by metric name so that metrics from different nodes merge into one
        // entry. The returned order follows HashMap iteration and is not fixed.
        Map<String, MetricValue> aggrMap = new HashMap<>();
        Optional<List<UsageClientResource>> maybeClients = clientComponent.getAllResourceClients(UsageClientResource.class);
        if (maybeClients.isPresent()) {
            List<UsageClientResource> clients = maybeClients.get();
            LOG.debug("Found " + clients.size() + " " + UsageClientResource.class.getName() + " service instances");
            // The node count enters the map before any node metrics, so a node metric also named
            // "nodes" would be added onto it.
            aggrMap.put(NUM_NODES, MetricValue.gauge(NUM_NODES, clients.size()));
            for (UsageClientResource client : clients) {
                List<MetricValue> nodeMetrics;
                try {
                    nodeMetrics = client.getUsageMetrics(true, false);
                } catch (RESTError e) {
                    LOG.warn("Could not read metrics from usage service", e);
                    // Skipping here still leaves this service counted in the node gauge above.
                    continue;
                }
                for (MetricValue metric : nodeMetrics) {
                    MetricValue val = aggrMap.get(metric.getName());
                    if (val == null) {
                        aggrMap.put(metric.getName(), metric);
                    } else {
                        // The first node to report a name supplies the MetricValue object kept in
                        // the map, and later nodes add to it. For example, values 3, 4 and 5 from
                        // three nodes give 12. The sum goes through long, so fractional parts are
                        // dropped.
                        val.setValue(((Number) val.getValue()).longValue() + ((Number) metric.getValue()).longValue());
                    }
                }
            }
            return new ArrayList<>(aggrMap.values());
        } else {
            return new ArrayList<>();
        }
    }
}
