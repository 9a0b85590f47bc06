/*
 * Reports metrics by writing the whole list as one info-level log line, with no network or other
 * output.
 */
package com.ixsadex.apollo.usage.reporter;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple logging implementation of the {@link MetricsReporter} interface.
 *
 */
@Singleton
public class LoggingMetricsReporter implements MetricsReporter {
	private static final Logger LOG = LoggerFactory.getLogger(LoggingMetricsReporter.class);

	@Inject
	public LoggingMetricsReporter() {
	}

	@Override
	public void report(List<MetricValue> metrics) {
		// The text comes from the list's toString, so each metric appears as MetricValue renders
		// itself.
		LOG.info("Metrics to report: " + metrics.toString());
	}
}
