/*
 * Holds immutable stop options, a wait time and an abort flag, that DefaultConnectorJob.stop
 * passes to its DataProcessor before stopping itself. The units of the wait time are not defined
 * here.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

public class StopParams
{
  private final long waitTime;
  private final boolean abort;

  public StopParams(final long waitTime, final boolean abort)
  {
    this.waitTime = waitTime;
    this.abort = abort;
  }

  public long getWaitTime()
  {
    return waitTime;
  }

  public boolean isAbort()
  {
    return abort;
  }

  public static class Builder
  {
    private boolean abort = false;
    /**
     * Unless set, the builder yields a wait time of -1 and no abort.
     */
    private long waitTime = -1L;

    public StopParams build()
    {
      return new StopParams(waitTime, abort);
    }

    public Builder withAbort(boolean value)
    {
      this.abort = value;
      return this;
    }

    public Builder withWaitTime(long value)
    {
      this.waitTime = value;
      return this;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
