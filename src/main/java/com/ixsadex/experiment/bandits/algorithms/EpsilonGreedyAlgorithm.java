package com.ixsadex.experiment.bandits.algorithms;

import com.ixsadex.experiment.bandits.BanditAlgorithm;

import java.util.Random;

import org.apache.commons.math3.util.FastMath;

/**
 * Picks a uniformly random arm with probability epsilon, otherwise the arm with the highest value.
 * A fixed epsilon of 0.0 switches to an annealed rate.
 */
public class EpsilonGreedyAlgorithm extends BanditAlgorithm {

  double epsilon;

  Random r;

  /**
   * Instantiate a new EpsilonGreedyAlgorithm
   * @param numArms number of arms this algorithm will handle
   * @param epsilon epsilon parameter, corresponding to the probability to explore a random arm on selectArm steps.
   *                Must be between 0.0 (exploration probability decays with the total number of pulls)
   *                and 1.0 (explore all the time)
   */
  public EpsilonGreedyAlgorithm(int numArms, double epsilon) {
    super(numArms);
    if (epsilon < 0.0 || epsilon > 1.0) {
      throw new IllegalArgumentException("epsilon must be between 0.0 and 1.0 but was " + epsilon);
    }

    this.epsilon = epsilon;
    // The fixed seed makes every instance produce the same sequence of random draws.
    r = new Random(FIXED_SEED);
  }


  /**
   * With probability epsilon return a random arm, otherwise the arm with the highest value.
   * An epsilon of 0.0 uses an annealed rate of 1/log(total pulls).
   */
  @Override
  public int selectArm() {
    double currentEpsilon;
    if (this.epsilon == 0.0) {
      long sum = 1;
      for (long count: this.counts) {
        sum += count;
      }
      // Starting from 1, before any pulls this is 1/log(1+1e-7), about 1e7, so it always explores.
      // After 10 pulls it is 1/log(11), about 0.42.
      currentEpsilon = (1.0/FastMath.log(sum + 1e-7));
    } else {
      currentEpsilon = this.epsilon;
    }
    if (r.nextDouble() > currentEpsilon) {
      return ind_max();
    } else {
      return r.nextInt(this.counts.length);
    }
  }

  /**
   * Ties keep the lowest index. If no value exceeds negative infinity (for example all NaN), arm 0
   * is returned.
   */
  private int ind_max() {
    double max = Double.NEGATIVE_INFINITY;
    int maxIdx = 0;
    for (int i = 0; i < values.length;i++) {
      if (values[i] > max) {
        max = values[i];
        maxIdx = i;
      }
    }
    return maxIdx;
  }
}
