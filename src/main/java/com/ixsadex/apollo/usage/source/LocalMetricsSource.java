package com.ixsadex.apollo.usage.source;

/**
 * Metrics of this process only.
 */
public interface LocalMetricsSource extends MetricsSource {
}
