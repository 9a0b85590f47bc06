package com.ixsadex.fusion.connector.plugin.api.job;

/**
 * Which run of a connector job this is: the run id, the config it runs, how many runs the config
 * had before, this run's number, and the times (epoch ms) of the first and the last run.
 */
public class JobRunInfo {

  private final String id;
  private final String configId;
  private final long totalRuns;
  private final long currentRunNumber;
  private final long firstRunTimeMs;
  private final long lastRunTimeMs;

  public JobRunInfo(String id, String configId, long totalRuns, long currentRunNumber, long firstRunTimeMs, long lastRunTimeMs) {
    this.id = id;
    this.configId = configId;
    this.totalRuns = totalRuns;
    this.currentRunNumber = currentRunNumber;
    this.firstRunTimeMs = firstRunTimeMs;
    this.lastRunTimeMs = lastRunTimeMs;
  }

  public String getId() {
    return id;
  }

  public String getConfigId() {
    return configId;
  }

  public long getTotalRuns() {
    return totalRuns;
  }

  public long getCurrentRunNumber() {
    return currentRunNumber;
  }

  public long getFirstRunTimeMs() {
    return firstRunTimeMs;
  }

  public long getLastRunTimeMs() {
    return lastRunTimeMs;
  }


  @Override
  public String toString() {
    return "JobRunInfo{id='" + id + "', configId='" + configId + "', totalRuns=" + totalRuns
        + ", currentRunNumber=" + currentRunNumber + "}";
  }
}
