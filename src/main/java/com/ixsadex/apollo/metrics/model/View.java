package com.ixsadex.apollo.metrics.model;

/**
 * What a metric describes: the host, or one service instance on it.
 */
public enum View {
  HOST,
  SERVICE_INSTANCE
}
