package com.ixsadex.experiment.bandits;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.service.aggregation.functions.ExtendedStatCounter;

/**
 * Interface for Multi-Armed Bandit (MAB) algorithms.
 */
public abstract class BanditAlgorithm {

  public static final long FIXED_SEED = 1234567890L;
  /**
   * Taken once when the class loads, so every use in the same JVM sees the same value.
   */
  public static final long RANDOM_SEED = System.currentTimeMillis();

  protected final int numArms;
  protected final long[] counts;
  protected final double[] values;
  protected final ExtendedStatCounter[] statistics;
  protected UpdateStrategy  updateStrategy = new AverageUpdateStrategy();

  public BanditAlgorithm(int numArms) {
    this.numArms = numArms;
    counts = new long[numArms];
    values = new double[numArms];
    statistics = new ExtendedStatCounter[numArms];
    for (int i = 0; i < numArms; i++) {
      statistics[i] = new ExtendedStatCounter();
    }
  }

  /**
   * Select the next arm.
   * @return selected arm (0-based)
   */
  public abstract int selectArm();
  /**
   * Update algorithm's data based on a reward from a previously selected arm.
   * @param arm 0-based number of arm
   * @param reward the reward value received from that arm.
   */
  public void update(int arm, double reward) {
    // The count is raised first, so the strategy sees n including this reward and n is never 0.
    counts[arm]++;
    values[arm] = updateStrategy.update(counts[arm], values[arm], reward);
    statistics[arm].merge(reward);
  }

  /**
   * Reset algorithm's state to initial state with empty model.
   */
  public void reset() {
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
      values[i] = 0.0;
      // Counters are replaced, not cleared, but within the same array.
      statistics[i] = new ExtendedStatCounter();
    }
  }

  /**
   * These getters return the live arrays, so writes through them change the algorithm's state
   * directly.
   */
  public long[] getCounts() {
    return counts;
  }

  public double[] getValues() {
    return values;
  }

  public ExtendedStatCounter[] getStatistics() {
    return statistics;
  }

  public void setUpdateStrategy(UpdateStrategy updateStrategy) {
    this.updateStrategy = Preconditions.checkNotNull(updateStrategy);
  }
}
