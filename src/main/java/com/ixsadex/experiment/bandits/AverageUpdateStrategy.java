package com.ixsadex.experiment.bandits;

/**
 * Compute a normal moving average of the value, using counts to dampen
 * the contribution of new rewards:
 * value<sub>t</sub> = ((n - 1)/n) * value<sub>t-1</sub> + (1/n) * reward<sub>t</sub>
 * where n is the number of points seen so far for the current variant.
 */
public class AverageUpdateStrategy implements UpdateStrategy {

  @Override
  public double update(long newCount, double oldValue, double reward) {
    // newCount must be at least 1. E.g. n=4, old 2.0 and reward 6.0 give 1.5 + 1.5 = 3.0, and n=1
    // returns the reward itself.
    return ((double)(newCount - 1) / newCount) * oldValue +
            ((double)1 / newCount) * reward;
  }
}
