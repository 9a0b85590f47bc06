/*
 * Stand-in for the javasysmon library's CpuTimes (see JavaSysMon in this folder).
 */
package com.jezhumble.javasysmon;

public class CpuTimes {

  private final long userMillis;
  private final long systemMillis;
  private final long idleMillis;

  public CpuTimes(long userMillis, long systemMillis, long idleMillis) {
    this.userMillis = userMillis;
    this.systemMillis = systemMillis;
    this.idleMillis = idleMillis;
  }

  public long getTotalMillis() {
    return userMillis + systemMillis + idleMillis;
  }

  /**
   * The share of time the CPUs were busy between an earlier reading and this one, from 0 to 1.
   */
  public float getCpuUsage(CpuTimes previous) {
    long total = getTotalMillis() - previous.getTotalMillis();
    if (total <= 0) {
      return 0;
    }
    return (float) (total - (idleMillis - previous.idleMillis)) / total;
  }
}
