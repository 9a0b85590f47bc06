package com.ixsadex.fusion.service.client.grpc;

/**
 * How the delay before a retried gRPC call grows from the previous delay: multiplied by a factor,
 * capped at a maximum.
 */
public class RetryPolicy {

  /**
   * Doubles the delay up to 5 seconds.
   */
  public static final RetryPolicy DEFAULT = new RetryPolicy(2.0, 5_000L);

  private final double multiplier;
  private final long maxBackoffMillis;

  public RetryPolicy(double multiplier, long maxBackoffMillis) {
    this.multiplier = multiplier;
    this.maxBackoffMillis = maxBackoffMillis;
  }

  /**
   * The delay (ms) that follows one of the given length.
   */
  public long backoff(long previousMillis) {
    return Math.min(maxBackoffMillis, Math.max(1L, (long) (previousMillis * multiplier)));
  }
}
