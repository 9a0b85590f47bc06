/*
 * Samples heap and non-heap used and committed bytes from the given MemoryMXBean into four
 * registry histograms, once per interval, until the thread is interrupted. The constructor
 * resolves the histograms up front, so the caller only has to start the thread. As a daemon, the
 * thread does not keep the JVM running.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A daemon thread that samples JVM heap and non-heap usage at a fixed interval into histograms
 * ("jvm.memory.heap.used", ...), so the registry shows the distribution over time and not only the
 * current value.
 */
public class JVMMeterHistograms extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger(JVMMeterHistograms.class);

  private final MemoryMXBean memoryMXBean;
  private final long intervalMillis;
  private final Histogram heapUsed;
  private final Histogram heapCommitted;
  private final Histogram nonHeapUsed;
  private final Histogram nonHeapCommitted;

  public JVMMeterHistograms(MetricRegistry registry, MemoryMXBean memoryMXBean, long interval, TimeUnit unit) {
    super("jvm-meter-histograms");
    setDaemon(true);
    this.memoryMXBean = memoryMXBean;
    // Converted once; e.g. an interval of 30 SECONDS gives 30000 ms between samples.
    this.intervalMillis = unit.toMillis(interval);
    this.heapUsed = registry.histogram("jvm.memory.heap.used");
    this.heapCommitted = registry.histogram("jvm.memory.heap.committed");
    this.nonHeapUsed = registry.histogram("jvm.memory.non-heap.used");
    this.nonHeapCommitted = registry.histogram("jvm.memory.non-heap.committed");
  }

  void sample() {
    MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
    heapUsed.update(heap.getUsed());
    heapCommitted.update(heap.getCommitted());
    MemoryUsage nonHeap = memoryMXBean.getNonHeapMemoryUsage();
    nonHeapUsed.update(nonHeap.getUsed());
    nonHeapCommitted.update(nonHeap.getCommitted());
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      try {
        // Sampling comes before the sleep, so the first sample is taken as soon as the thread
        // starts.
        sample();
        Thread.sleep(intervalMillis);
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        LOG.debug("Could not sample JVM memory usage", e);
      }
    }
  }
}
