/*
 * Stand-in for the javasysmon library (com.jezhumble:javasysmon), which no registry serves here.
 * It gives what compatibility:test calls, from the JDK and, for CPU times, Linux's /proc/stat.
 */
package com.jezhumble.javasysmon;

import com.sun.management.OperatingSystemMXBean;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JavaSysMon {

  private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

  public boolean supportedPlatform() {
    return Files.isReadable(Paths.get("/proc/stat"));
  }

  public int currentPid() {
    return (int) ProcessHandle.current().pid();
  }

  public MemoryStats physical() {
    return new MemoryStats(os.getFreePhysicalMemorySize(), os.getTotalPhysicalMemorySize());
  }

  public MemoryStats swap() {
    return new MemoryStats(os.getFreeSwapSpaceSize(), os.getTotalSwapSpaceSize());
  }

  /**
   * The machine's CPU times since boot, in milliseconds, from the first line of /proc/stat.
   */
  public CpuTimes cpuTimes() {
    try {
      String[] fields = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
      long tick = 10;
      long user = (Long.parseLong(fields[1]) + Long.parseLong(fields[2])) * tick;
      long system = Long.parseLong(fields[3]) * tick;
      long idle = Long.parseLong(fields[4]) * tick;
      return new CpuTimes(user, system, idle);
    } catch (IOException e) {
      throw new IllegalStateException("CPU times are not available: " + e.getMessage(), e);
    }
  }
}
