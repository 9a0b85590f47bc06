/*
 * Builds a fresh set of constant-valued gauges each time getMetrics is called, from the manager's
 * data sources and their job history. For each connector type it counts the data sources, and for
 * each connector and data source type it sums the "new" values over all history entries. Entries
 * for the same key are added together by addGaugeCount.
 */
package com.ixsadex.connectors.resources;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorsStatisticsMetricSet implements MetricSet {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorsStatisticsMetricSet.class);

    /**
     * Recreated on every getMetrics call; addGaugeCount writes into it.
     */
    private ConnectorManagerController mgr;
        Map<String, Metric> gauges;

    public ConnectorsStatisticsMetricSet(ConnectorManagerController mgr) {
        this.mgr = mgr;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        gauges = new HashMap<>();
        // Any exception is logged, and the gauges built up to that point are still returned.
        try {
            List<DataSource> dsList = mgr.getDataSources(null);
            for (DataSource ds : dsList) {

                String connType = ds.getConnector();
                addGaugeCount(connType + ".datasource.count", 1);

                // Add metric for each datasource
                String dsType = ds.getType();
                int count = 0;
                List<Map<String, Object>> singleHistory = mgr.getHistory(ds.getId());
                for (Map<String, Object> job : singleHistory) {
                    // A history entry without "new" adds nothing to the sum.
                    Integer c = (Integer) job.get("new");
                    if (c != null) {
                        count += c.intValue();
                    }
                }
                // Data sources sharing a connector and type add into one key; for example, two
                // "web" sources of type "x" with 3 and 4 new docs give web.datasource.x.docs.new =
                // 7.
                addGaugeCount(connType + ".datasource." + dsType + ".docs.new", count);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return gauges;
    }

    /**
     * Gauges hold fixed values, so a repeated key is replaced by a new gauge returning the old
     * value plus count; calling it twice with 1 yields a gauge returning 2.
     */
    private void addGaugeCount(String key, final int count) {
        Gauge<Integer> gauge = (Gauge<Integer>) gauges.get(key);
        if (gauge==null) {
            gauges.put(key, new Gauge<Integer>() {
                @Override
                public Integer getValue() {
                    return count;
                }
            });
        } else {
            final Integer oldValue = gauge.getValue();
            if (oldValue==null) {
                gauges.put(key, new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return count;
                    }
                });
            } else {
                gauges.put(key, new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return oldValue+count;
                    }
                });
            }
        }
    }

}
