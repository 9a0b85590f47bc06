package com.ixsadex.experiment.bandits.algorithms;

import com.ixsadex.experiment.bandits.BanditAlgorithm;

import org.apache.commons.math3.util.FastMath;

/**
 * Upper confidence bound (UCB1): first pulls every arm once, then picks the arm with the highest
 * value plus sqrt(2 ln(total pulls) / pulls of the arm), a bonus that shrinks as an arm is tried.
 */
public class Ucb1Algorithm extends BanditAlgorithm {

  public Ucb1Algorithm(int numArms) {
    super(numArms);
  }

  /**
   * Ties keep the lowest index.
   */
  @Override
  public int selectArm() {
    long total = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] == 0) {
        return i;
      }
      total += counts[i];
    }
    double logTotal = FastMath.log(total);
    double best = Double.NEGATIVE_INFINITY;
    int bestIdx = 0;
    for (int i = 0; i < counts.length; i++) {
      double ucb = values[i] + FastMath.sqrt(2.0 * logTotal / counts[i]);
      if (ucb > best) {
        best = ucb;
        bestIdx = i;
      }
    }
    return bestIdx;
  }
}
