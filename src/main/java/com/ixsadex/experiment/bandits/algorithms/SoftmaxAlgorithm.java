package com.ixsadex.experiment.bandits.algorithms;

import com.ixsadex.experiment.bandits.BanditAlgorithm;

import java.util.Random;

import org.apache.commons.math3.util.FastMath;

/**
 * Picks each arm with a probability proportional to exp(value / temperature): a low temperature
 * favours the best arm, a high one explores. A temperature of 0.0 switches to an annealed
 * temperature that falls with the total number of pulls.
 */
public class SoftmaxAlgorithm extends BanditAlgorithm {

  double temperature;

  Random r;

  /**
   * @param numArms     number of arms this algorithm will handle
   * @param temperature must be 0.0 (annealed) or more
   */
  public SoftmaxAlgorithm(int numArms, double temperature) {
    super(numArms);
    if (temperature < 0.0) {
      throw new IllegalArgumentException("temperature must be 0.0 or more but was " + temperature);
    }
    this.temperature = temperature;
    r = new Random(FIXED_SEED);
  }

  @Override
  public int selectArm() {
    double currentTemperature;
    if (this.temperature == 0.0) {
      long sum = 1;
      for (long count : this.counts) {
        sum += count;
      }
      currentTemperature = 1.0 / FastMath.log(sum + 1e-7);
    } else {
      currentTemperature = this.temperature;
    }
    // Shifting by the largest value keeps exp from overflowing; the probabilities do not change.
    double max = Double.NEGATIVE_INFINITY;
    for (double value : values) {
      max = Math.max(max, value);
    }
    double[] weights = new double[values.length];
    double total = 0.0;
    for (int i = 0; i < values.length; i++) {
      weights[i] = FastMath.exp((values[i] - max) / currentTemperature);
      total += weights[i];
    }
    double draw = r.nextDouble() * total;
    double cumulative = 0.0;
    for (int i = 0; i < weights.length; i++) {
      cumulative += weights[i];
      if (draw < cumulative) {
        return i;
      }
    }
    return weights.length - 1;
  }
}
