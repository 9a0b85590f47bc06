package com.ixsadex.experiment.bandits;

/**
 * Interface for strategies used for updating the value.
 */
public interface UpdateStrategy {

  /**
   *
   * @param newCount total number of data points for a specific variant (arm)
   * @param oldValue current value of that variant
   * @param reward new reward for that variant
   * @return new value of the variant
   */
  public double update(long newCount, double oldValue, double reward);
}
