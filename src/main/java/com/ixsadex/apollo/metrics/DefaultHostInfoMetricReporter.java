/*
 * Builds one snapshot of host metrics and writes it as a HostMetric tagged with the nodeId system
 * property, through an SLF4J-backed writer. getMetrics fills a map from the platform
 * OperatingSystemMXBean, from reflective calls to getters found only on some bean implementations,
 * and from an optional native Sigar handle. It also records non-loopback addresses, a hostname,
 * free and total space for the var and data directories, and uptimes. The Sigar handle is set up
 * once in a static initializer and shared by every instance; when it is empty, the keys that come
 * from Sigar are left out. Each group of values has its own guard, so one failure drops only that
 * group's keys.
 */
package com.ixsadex.apollo.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.metrics.model.HostMetric;
import com.ixsadex.apollo.metrics.writer.MetricWriter;
import com.ixsadex.apollo.metrics.writer.Slf4jMetricWriter;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kamon.sigar.SigarProvisioner;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.Tcp;
import org.hyperic.sigar.Uptime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHostInfoMetricReporter implements HostInfoMetricReporter {
  private static final Logger log = LoggerFactory.getLogger(DefaultHostInfoMetricReporter.class);

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final MetricWriter metricWriter = new Slf4jMetricWriter(objectMapper);
  private final AgentLaunchConfig config;

  /**
   * After class initialisation this is never null, because every branch of the static block
   * assigns it to either an empty Optional or a loaded Sigar.
   */
  private static Optional<Sigar> sigar = null;


  static {
    try {
      // Windows on Java 9 or later is skipped without trying, and the log records that Sigar
      // cannot monitor there.
      if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
        sigar = Optional.empty();
        log.warn("On Windows systems and Java >= 9 monitoring of system parameters with Sigar library is not possible");
      }
      else {
        // The temp file is created only to find the system temp directory, where the native
        // library is provisioned; deleteOnExit removes the marker file when the JVM exits.
        File tmpFile = File.createTempFile("sigar", "tmp");
        tmpFile.deleteOnExit();
        File tmpDir = tmpFile.getParentFile();

        // Load sigar dynamic library
        SigarProvisioner.provision(tmpDir);
        sigar = Optional.of(new Sigar());
      }
    } catch (Exception e) {
      sigar = Optional.empty();
      log.warn("Could not provision Sigar library", e);
    }
  }

  public DefaultHostInfoMetricReporter(AgentLaunchConfig config) {
    this.config = config;
  }

  @Override
  public void report() {
    try {
      Stopwatch timer = Stopwatch.createStarted();
      Map<String, Object> map = getMetrics();
      long elapsed = timer.elapsed(TimeUnit.MILLISECONDS);
      // A collection slower than 500 ms is logged at info, so slow hosts show up without debug
      // logging.
      if( elapsed > 500L) {
        log.info("Collecting host metrics took {}ms", elapsed);
      } else {
        log.debug("Collecting host metrics took {}ms", elapsed);
      }
      HostMetric metric = new HostMetric.Builder(System.getProperty("nodeId")).build(map);
      metricWriter.write(metric);
    } catch(Throwable e) {
      log.warn("Could not retrieve host metrics", e);
    }
  }

  private final Map<String, Object> getMetrics() {
    Map<String, Object> res = new HashMap<>();

    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    res.put("os_name_s", os.getName());
    res.put("os_version_s", os.getVersion());
    res.put("os_arch_s", os.getArch());
    res.put("processors_l", os.getAvailableProcessors());

    // These getters are not on the standard interface, so they are called by name through
    // reflection; if a method is missing or fails, only a warning is logged and the key is
    // omitted.
    addSunOsValue(os, "getTotalPhysicalMemorySize", Long.class, res, "memory_total_l");
    addSunOsValue(os, "getFreePhysicalMemorySize", Long.class, res, "memory_free_l");
    addSunOsValue(os, "getCommittedVirtualMemorySize", Long.class, res, "virtual_memory_committed_l");
    addSunOsValue(os, "getTotalSwapSpaceSize", Long.class, res, "swap_total_l");
    addSunOsValue(os, "getFreeSwapSpaceSize", Long.class, res, "swap_free_l");
    addSunOsValue(os, "getSystemCpuLoad", Double.class, res, "cpu_load_d");
    addSunOsValue(os, "getSystemLoadAverage", Double.class, res, "load_average_d");

    if (sigar.isPresent()) {
      try {
        // some CPU usage stats
        CpuPerc cpu = sigar.get().getCpuPerc();
        res.put("cpu_sys_d", cpu.getSys());
        res.put("cpu_user_d", cpu.getUser());
        res.put("cpu_wait_d", cpu.getWait());
        res.put("cpu_combined_d", cpu.getCombined());
        res.put("cpu_idle_d", cpu.getIdle());
      } catch (Throwable t) {
        log.warn("Could not get CPU metrics from Sigar", t);
      }
    }

    // File descriptor counts exist only on the Unix bean, so other platforms get no
    // file_descriptors keys.
    if (os instanceof UnixOperatingSystemMXBean) {
      addSunOsValue(os, "getMaxFileDescriptorCount", Long.class, res, "file_descriptors_max_l");
      addSunOsValue(os, "getOpenFileDescriptorCount", Long.class, res, "file_descriptors_open_l");
    }

    res.put("addresses_ss", getAllAddresses());
    String hostname = getHostname();
    // The hostname key is omitted rather than stored as null when no name can be found.
    if (hostname != null) {
      res.put("hostname_s", hostname);
    }

    try {
      // Only an IOException is handled here; any other exception leaves getMetrics, and report
      // then logs it and writes nothing for that round.
      FileStore varStore = Files.getFileStore(Paths.get(config.getFusionDirectories().getVarDir()));
      long freeSpace = varStore.getUsableSpace();
      long totalSpace = varStore.getTotalSpace();
      FileStore dataStore = Files.getFileStore(Paths.get(config.getFusionDirectories().getDataDir()));
      // Sizes are added only when the directories sit on different stores, so one shared 100 GB
      // volume reports 100 GB total, not 200 GB.
      if (!dataStore.equals(varStore)) {
        freeSpace += dataStore.getUsableSpace();
        totalSpace += dataStore.getTotalSpace();
      }
      res.put("disk_free_l", freeSpace);
      res.put("disk_total_l", totalSpace);
    } catch (IOException e) {
      log.warn("Could not get disk space usage", e);
    }

    try {
      // The JVM uptime is stored before Sigar is touched, so a later Sigar failure in this block
      // still keeps agent_uptime_l.
      res.put("agent_uptime_l", ManagementFactory.getRuntimeMXBean().getUptime());

      if(sigar.isPresent()) {
        Uptime uptime = sigar.get().getUptime();
        // Sigar's double uptime is cut to a long, so 12345.9 becomes 12345.
        res.put("host_uptime_l", Double.valueOf(uptime.getUptime()).longValue());
      }
    } catch(Throwable t) {
      log.warn("Could not get uptime from Sigar", t);
    }

    if (sigar.isPresent()) {
      try {
        NetStat netstat = sigar.get().getNetStat();
        res.put("network_outbound_total_l", netstat.getAllOutboundTotal());
        res.put("network_inbound_total_l", netstat.getAllInboundTotal());

        // some TCP stats
        Tcp tcp = sigar.get().getTcp();
        res.put("network_tcp_connection_resets_l", tcp.getEstabResets());
        res.put("network_tcp_failed_connection_attempts_l", tcp.getAttemptFails());
        res.put("network_tcp_bad_segments_l", tcp.getInErrs());
        res.put("network_tcp_resets_sent_l", tcp.getOutRsts());
      } catch (Throwable t) {
        log.warn("Could not get nestat numbers from Sigar", t);
      }
    }

    return res;
  }

  private void addSunOsValue(OperatingSystemMXBean os, String method, Class<?> clazz, Map<String, Object> res, String key) {
    try {
      // The cast checks the returned type; a mismatch throws ClassCastException, which is caught
      // below so the key is skipped. A null result passes the cast and is stored.
      Object val = clazz.cast(getSunOsValue(os, method));
      res.put(key, val);
    } catch (Throwable e) {
      log.warn("Could not read OperatingSystemMXBean's value for " + method, e);
    }
  }

  private Object getSunOsValue(OperatingSystemMXBean os, String name) throws Exception {
    Method mth = os.getClass().getMethod(name);
    // The implementing class may not be public, and without setAccessible, invoke could fail with
    // IllegalAccessException even though the method itself is public.
    mth.setAccessible(true);
    return mth.invoke(os);
  }

  private Set<String> getAllAddresses() {
    // A Set removes the repeat when the default address also appears in the interface listing.
    Set<String> res = new HashSet<>();
    try {
      InetAddress localAddress = InetAddress.getLocalHost();
      if (localAddress != null && localAddress.getHostAddress() != null && !localAddress.isLoopbackAddress()) {
        res.add(localAddress.getHostAddress());
      }
    } catch(Throwable e) {
      log.warn("Could not get default ip address", e);
    }

    try {
      Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration means no interfaces were found, and the result then holds at most the
      // default address.
      if (netInterfaces != null) {
        while (netInterfaces.hasMoreElements()) {
          NetworkInterface ni = netInterfaces.nextElement();
          Enumeration<InetAddress> ips = ni.getInetAddresses();
          while (ips.hasMoreElements()) {
            InetAddress ip = ips.nextElement();
            if (!ip.isLoopbackAddress()) {
              res.add(ip.getHostAddress());
            }
          }
        }
      }
    } catch(Throwable e) {
      log.warn("Could not list network interfaces", e);
    }

    return res;
  }

  /**
   * Returns the local host's name unless it resolves to loopback, then falls back to Sigar's
   * network info, and returns null when neither gives a name.
   */
  private String getHostname() {
    try {
      InetAddress localAddress = InetAddress.getLocalHost();
      if (localAddress != null && localAddress.getHostAddress() != null && !localAddress.isLoopbackAddress()) {
        return localAddress.getHostName();
      }
    } catch(Throwable e) {
      log.warn("Could not get server's hostname", e);
    }

    try {
      if (!sigar.isPresent()) {
        return null;
      }

      return sigar.get().getNetInfo().getHostName();
    } catch(Throwable e) {
      log.warn("Could not get server's hostname", e);
      return null;
    }
  }

}
