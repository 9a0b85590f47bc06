/*
 * Holds an immutable record of a connector's earlier runs: status text, previous and current block
 * ids, run count, and first and last run times in milliseconds. DefaultConnectorJob reads only the
 * two block ids from it. empty() stands for no history, with null strings and -1 for the count and
 * both times.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

public class JobHistory {
    private final String status;
    private final String previousBlockId;
    private final String blockId;
    private final int noOfRuns;
    private final long firstRunTimeMs;
    private final long lastRunTimeMs;

    public JobHistory(final String status, final String previousBlockId, final String blockId, final int noOfRuns, final long firstRunTimeMs, final long lastRunTimeMs)
    {
      this.status = status;
      this.previousBlockId = previousBlockId;
      this.blockId = blockId;
      this.noOfRuns = noOfRuns;
      this.firstRunTimeMs = firstRunTimeMs;
      this.lastRunTimeMs = lastRunTimeMs;
    }

    /**
     * -1 marks "no value" for the count and times, so any check for a missing history should
     * compare against -1 rather than 0.
     */
    private JobHistory()
    {
      this.status = null;
      this.previousBlockId = null;
      this.blockId = null;
      this.noOfRuns = -1;
      this.firstRunTimeMs = -1l;
      this.lastRunTimeMs = -1l;
    }

    public static JobHistory empty() {
      return new JobHistory();
    }

    public String getStatus()
    {
      return status;
    }

    public String getPreviousBlockId()
    {
      return previousBlockId;
    }

    public String getCurrentBlockId()
    {
      return blockId;
    }

    public int getNoOfRuns()
    {
      return noOfRuns;
    }

    public long getFirstRunTimeMs()
    {
      return firstRunTimeMs;
    }

    public long getLastRunTimeMs()
    {
      return lastRunTimeMs;
    }
  }
