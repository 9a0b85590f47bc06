package com.ixsadex.apollo.usage.source;

/**
 * Metrics of the whole cluster (collected from all nodes or from shared stores).
 */
public interface ClusterMetricsSource extends MetricsSource {
}
