/*
 * Works out the cores and memory a Spark driver can use: compute builds an instance, runs the
 * cores step and then the memory step, and returns it with the public fields filled. Master URLs
 * starting with "local" use LocalSparkClusterRegistrar and the configured worker memory; all
 * others sum over the workers in WorkerStore. Memory fields hold bytes, and any field a step
 * leaves unset keeps its default of zero.
 */
package com.ixsadex.spark.driver;

import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.worker.WorkerStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAvailableResources {
  private static final Logger log = LoggerFactory.getLogger(SparkAvailableResources.class);

  public long totalCores;
  public long configuredTotalCores;
  public long totalMemory;
  public long executorMemory;
  public long configuredExecutorMemory;

  private final String sparkMasterUrl;
  private final SparkDriverConfiguration config;
  private final WorkerStore workerStore;

  private SparkAvailableResources(String sparkMasterUrl, SparkDriverConfiguration config, WorkerStore workerStore) throws Exception {
    this.sparkMasterUrl = sparkMasterUrl;
    this.config = config;
    this.workerStore = workerStore;
  }

  public void calculateMemoryAllocation() throws Exception {
    // The amount of memory to use for each executor, if configured
    String executorMemFromConfig = config.getString("spark.executor.memory", null);
    if (executorMemFromConfig != null && executorMemFromConfig.trim().isEmpty()) {
      executorMemFromConfig = null;
    }
    configuredExecutorMemory = SparkUtil.memoryFromString(executorMemFromConfig);

    // local mode: fall back to the configured worker memory
    if (sparkMasterUrl.startsWith("local")) {
      // In local mode, executorMemory is set only when spark.executor.memory is absent and the
      // worker memory is non-blank. Otherwise it stays zero, and the configured value lives only
      // in configuredExecutorMemory.
      if (executorMemFromConfig == null) {
        String configuredWorkerMemory = config.sparkWorkerMemory.get();
        if (configuredWorkerMemory != null && !configuredWorkerMemory.trim().isEmpty())
          executorMemory = SparkUtil.memoryFromString(configuredWorkerMemory);
      }
      return;
    }

    long totalWorkersMemoryInMb = 0;
    // Long.MAX_VALUE marks that no worker was seen; with an empty store, executorMemory is left
    // untouched and totalMemory becomes zero.
    long executorMemoryInMb = Long.MAX_VALUE;

    //  the smallest memory any worker has determines the `executorMemory`
    for (WorkerConfig workerConfig : workerStore.getItems()) {
      int workerMem = workerConfig.getMemoryMB();
      totalWorkersMemoryInMb += workerMem;
      executorMemoryInMb = Math.min(workerMem, executorMemoryInMb);
      log.debug("Available memory on Spark worker '{}': {}", workerConfig.getHost(), workerMem);
    }
    // The long multiplier converts megabytes to bytes without int overflow. Workers of 4096 and
    // 2048 MB give a totalMemory of 6144 MB, or 6442450944 bytes, and an executorMemory of 2048
    // MB, or 2147483648 bytes.
    totalMemory = totalWorkersMemoryInMb * (1024L * 1024L);
    if (executorMemoryInMb != Long.MAX_VALUE)
      executorMemory = executorMemoryInMb * (1024L * 1024L);
  }

  /**
   * Compute total cores for all workers defined for the managed Spark cluster.
   * A positive `spark.cores.max` setting is kept in configuredTotalCores.
   */
  public void calculateCoresAllocation() {
    // Local mode returns before spark.cores.max is read, so configuredTotalCores stays zero there.
    if (sparkMasterUrl.startsWith("local")) {
      totalCores = LocalSparkClusterRegistrar.getCpus(sparkMasterUrl);
      return;
    }

    // cores limit configured by the user, if any
    String totalCoresFromConfig = config.getString("spark.cores.max", null);
    if (totalCoresFromConfig != null && totalCoresFromConfig.trim().isEmpty()) {
      totalCoresFromConfig = null;
    }
    if (totalCoresFromConfig != null) {
      // A non-numeric value, including one with surrounding spaces since only the blank check
      // trims, throws NumberFormatException out of compute. Zero or negative values are ignored.
      int coresFromConfig = Integer.parseInt(totalCoresFromConfig);
      if (coresFromConfig > 0) {
        configuredTotalCores = coresFromConfig;
      }
    }

    int totalAvailableCores = 0;
    for (WorkerConfig workerConfig : workerStore.getItems()) {
      totalAvailableCores += workerConfig.getCores();
      log.debug("Available cores on Spark worker '{}': {}", workerConfig.getHost(), workerConfig.getCores());
    }
    // With no workers, or only zero-core ones, totalCores keeps its previous value, which is zero
    // on a fresh instance.
    if(totalAvailableCores>0) {
      totalCores = totalAvailableCores;
    }
  }

  @Override
  public String toString() {
    return "AvailableResources{"+
      "totalCores=" + totalCores +
      ", totalMemory=" + totalMemory +
      ", executorMemory=" + executorMemory +
      ", configuredTotalCores=" + configuredTotalCores +
      ", configuredExecutorMemory=" + configuredExecutorMemory +
      '}';
  }

  /**
   * Computes cores and memory allocation
   */
  public static SparkAvailableResources compute(String sparkMasterUrl, SparkDriverConfiguration config, WorkerStore workerStore) throws Exception {
    SparkAvailableResources available = new SparkAvailableResources(sparkMasterUrl, config, workerStore);
    available.calculateCoresAllocation();
    available.calculateMemoryAllocation();
    return available;
  }
}
