package com.ixsadex.fusion.connector.component;

/**
 * Supplies the retryer of a connector.
 */
public interface RetryerProvider {
  Retryer get();
}
