/*
 * Builds Dropwizard gauges for connector data sources: per connector, how many data sources exist,
 * and per connector and data source type, the sum of "new" counts over all jobs in those sources'
 * history. Each getMetrics call rebuilds the map from the controller, and every gauge returns a
 * fixed number captured while building.
 */
package com.ixsadex.resources;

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

  private ConnectorManagerController mgr;
  /**
   * Replaced on each getMetrics call and filled through addGaugeCount, so it is only meaningful
   * while getMetrics runs.
   */
  Map<String, Metric> gauges;

  public ConnectorsStatisticsMetricSet(ConnectorManagerController mgr) {
    this.mgr = mgr;
  }

  public Map<String, Metric> getMetrics() {
    gauges = new HashMap<>();
    try {
      List<DataSource> dsList = mgr.getDataSources(null);
      for (final DataSource ds : dsList) {
        final String connType = ds.getConnector();
        addGaugeCount(connType + ".datasource.count", 1);
        final String dsType = ds.getType();
        int count = 0;
        final List<Map<String, Object>> singleHistory = mgr.getHistory(ds.getId());
        for (Map<String, Object> job : singleHistory) {
          // Jobs with no "new" entry add nothing; a value of another number type throws
          // ClassCastException, which ends the loop through the catch below.
          Integer c = (Integer) job.get("new");
          if (c != null) {
            count += c;
          }
        }
        // Sources sharing a connector and type add into one key; counts of 4 and 6 give 10.
        addGaugeCount(connType + ".datasource." + dsType + ".docs.new", count);
      }
    } catch (Exception cme) {
      LOG.error(cme.getMessage(), cme);
    }
    return gauges;
  }

  /**
   * Sums by replacing the gauge with one returning old plus new; three web data sources give
   * web.datasource.count values 1, then 1+1=2, then 2+1=3.
   */
  private void addGaugeCount(String key, final int count) {
    Gauge<Integer> gauge = (Gauge<Integer>) gauges.get(key);
    if (gauge == null) {
      gauges.put(key, new Gauge<Integer>() {
        @Override
        public Integer getValue() {
          return count;
        }
      });
    } else {
      final Integer oldValue = gauge.getValue();
      if (oldValue == null) {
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
            return oldValue + count;
          }
        });
      }
    }
  }
}
