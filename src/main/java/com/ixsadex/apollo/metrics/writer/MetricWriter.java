/*
 * Declares a single-method sink that receives each Metric to be written.
 */
package com.ixsadex.apollo.metrics.writer;

import com.ixsadex.apollo.metrics.model.Metric;

@SuppressWarnings({"unused"})
public interface MetricWriter {
	void write(final Metric metric);
}
