/*
 * Stand-in for the javasysmon library's MemoryStats (see JavaSysMon in this folder).
 */
package com.jezhumble.javasysmon;

public class MemoryStats {

  private final long freeBytes;
  private final long totalBytes;

  public MemoryStats(long freeBytes, long totalBytes) {
    this.freeBytes = freeBytes;
    this.totalBytes = totalBytes;
  }

  public long getFreeBytes() {
    return freeBytes;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  @Override
  public String toString() {
    return "total: " + totalBytes + ", free: " + freeBytes;
  }
}
