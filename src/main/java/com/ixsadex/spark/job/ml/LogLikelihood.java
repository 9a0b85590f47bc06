package com.ixsadex.spark.job.ml;

/**
 * Dunning's log-likelihood ratio (G^2) for a 2x2 contingency table of counts: k11 both events,
 * k12 the first without the second, k21 the second without the first, k22 neither.
 */
public final class LogLikelihood {

  private LogLikelihood() {
  }

  private static double xLogX(long x) {
    return x == 0 ? 0.0 : x * Math.log(x);
  }

  /** Unnormalized entropy of the counts: xLogX(sum) minus the sum of xLogX of each count. */
  private static double entropy(long... elements) {
    long sum = 0;
    double result = 0.0;
    for (long element : elements) {
      if (element < 0) {
        throw new IllegalArgumentException("Counts must be non-negative, got " + element);
      }
      result += xLogX(element);
      sum += element;
    }
    return xLogX(sum) - result;
  }

  public static double logLikelihoodRatio(long k11, long k12, long k21, long k22) {
    double rowEntropy = entropy(k11 + k12, k21 + k22);
    double columnEntropy = entropy(k11 + k21, k12 + k22);
    double matrixEntropy = entropy(k11, k12, k21, k22);
    if (rowEntropy + columnEntropy < matrixEntropy) {
      // round-off error
      return 0.0;
    }
    return 2.0 * (rowEntropy + columnEntropy - matrixEntropy);
  }

  /**
   * The signed square root of the ratio: positive when k11 is larger than expected if the two
   * events were independent, negative when it is smaller.
   */
  public static double rootLogLikelihoodRatio(long k11, long k12, long k21, long k22) {
    double llr = logLikelihoodRatio(k11, k12, k21, k22);
    double sqrt = Math.sqrt(llr);
    if ((double) k11 / (k11 + k12) < (double) k21 / (k21 + k22)) {
      sqrt = -sqrt;
    }
    return sqrt;
  }
}
