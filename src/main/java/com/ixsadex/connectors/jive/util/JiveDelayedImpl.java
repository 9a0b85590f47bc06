package com.ixsadex.connectors.jive.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A DelayQueue element that becomes available the given number of milliseconds after it is
 * created; used to space out requests to Jive.
 */
public class JiveDelayedImpl implements Delayed {

  private final long readyAtNanos;

  public JiveDelayedImpl(long delayMillis) {
    this.readyAtNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
  }

  @Override
  public long getDelay(TimeUnit unit) {
    return unit.convert(readyAtNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
  }

  @Override
  public int compareTo(Delayed other) {
    return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
  }
}
