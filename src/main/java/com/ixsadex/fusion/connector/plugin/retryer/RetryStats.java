package com.ixsadex.fusion.connector.plugin.retryer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what a retryer did: failed and successful attempts, how many of the successes needed
 * retries, and the time spent waiting between attempts.
 */
public class RetryStats {

  private final AtomicLong failedAttempts = new AtomicLong();
  private final AtomicLong successfulAttempts = new AtomicLong();
  private final AtomicLong successesAfterRetry = new AtomicLong();
  private final AtomicLong timeAwaitingRetryMs = new AtomicLong();

  public void logFailedAttempt(long attemptNumber) {
    failedAttempts.incrementAndGet();
  }

  /**
   * Attempt numbers start at 1, so a success on a later attempt means it needed retries.
   */
  public void logSuccessfulAttempt(long attemptNumber) {
    successfulAttempts.incrementAndGet();
    if (attemptNumber > 1) {
      successesAfterRetry.incrementAndGet();
    }
  }

  public void addTimeAwaitingRetry(long millis) {
    timeAwaitingRetryMs.addAndGet(millis);
  }

  public long getFailedAttempts() {
    return failedAttempts.get();
  }

  public long getSuccessfulAttempts() {
    return successfulAttempts.get();
  }

  public long getSuccessesAfterRetry() {
    return successesAfterRetry.get();
  }

  public long getTimeAwaitingRetryMs() {
    return timeAwaitingRetryMs.get();
  }

  @Override
  public String toString() {
    return "RetryStats{failed=" + failedAttempts + ", successful=" + successfulAttempts
        + ", successesAfterRetry=" + successesAfterRetry + ", timeAwaitingRetryMs=" + timeAwaitingRetryMs + "}";
  }
}
