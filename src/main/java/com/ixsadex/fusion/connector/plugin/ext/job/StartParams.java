/*
 * Start parameters with no fields; the builder returns a fresh, empty instance.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

public class StartParams
{
  public static class Builder
  {
    public StartParams build()
    {
      return new StartParams();
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
