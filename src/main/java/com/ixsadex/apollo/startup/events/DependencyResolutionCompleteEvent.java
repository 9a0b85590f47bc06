package com.ixsadex.apollo.startup.events;

/**
 * Posted each time the last waiting dependency callback has run, so nothing waits any more.
 */
public class DependencyResolutionCompleteEvent {
  private final int readyCount;
  private final long timestamp = System.currentTimeMillis();

  public DependencyResolutionCompleteEvent(int readyCount) {
    this.readyCount = readyCount;
  }

  /** Number of objects that were ready when resolution completed. */
  public int getReadyCount() {
    return readyCount;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "DependencyResolutionCompleteEvent{readyCount=" + readyCount + ", timestamp=" + timestamp + "}";
  }
}
