package com.ixsadex.experiment.bandits;

/**
 * Compute a weighted moving average of the value, where "counts" are ignored
 * and parameter "alpha" is applied instead:
 * value<sub>t</sub> = (1-alpha) * value<sub>t-1</sub> + alpha * reward<sub>t</sub>
 * <br>Alpha must be between 0.0 and 1.0.
 */
public class AlphaUpdateStrategy implements UpdateStrategy {
  double alpha;

  public AlphaUpdateStrategy(double alpha) {
    // Both bounds are exclusive, so 0.0 and 1.0 are rejected.
    if (alpha <= 0.0 || alpha >= 1.0) {
      throw new IllegalArgumentException("Alpha must be between 0.0 and 1.0, but was " + alpha);
    }
    this.alpha = alpha;
  }

  @Override
  public double update(long newCount, double oldValue, double reward) {
    // E.g. alpha 0.2, old value 1.0 and reward 6.0 give 0.8 + 1.2 = 2.0.
    return (1.0 - alpha) * oldValue +
            alpha * reward;
  }
}
