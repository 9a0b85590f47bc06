package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.common.models.ExtendedStatValue;

import java.io.Serializable;

import org.apache.commons.math3.util.FastMath;
import org.apache.spark.util.StatCounter;

/**
 * A class for tracking the mean value and statistics of a set of numbers (count, mean, sum, max,
 * min, variance, skewness and kurtosis) in a numerically robust way. Includes
 * support for merging two counters. Moments are updated incrementally for single values
 * and combined pairwise when merging counters.
 * This class is backed by Spark's StatCounter class.
 */
public class ExtendedStatCounter implements Serializable {

    /**
     * stat supplies count, mean, stdev, min and max. m1 is the running mean. m2 to m4 are sums of
     * powers of deviations from the mean, not divided by n.
     */
    private StatCounter stat = new StatCounter();
    private double sumOfLogs = 0.0;
    private double sumOfSquares = 0.0;
    private double sum = 0.0;
    private double m1 = 0.0;
    private double m2 = 0.0;
    private double m3 = 0.0;
    private double m4 = 0.0;
    private double n = 0.0;

    @Override
    public Object clone() {
        ExtendedStatCounter res = new ExtendedStatCounter();
        res.stat = stat.copy();
        res.sumOfLogs = sumOfLogs;
        res.sumOfSquares = sumOfSquares;
        res.sum = sum;
        res.m1 = m1;
        res.m2 = m2;
        res.m3 = m3;
        res.m4 = m4;
        res.n = n;
        return res;
    }

    /**
     * Merges this value into this counter, incrementally adjusting the mean and the higher central moments.
     * @param x value to add
     */
    public void merge(double x) {
        // n1 is the count before x. m4 reads the old m2 and m3, and m3 reads the old m2, so the
        // update order m4, m3, m2 must be kept.
        double n1 = n;
        stat.merge(x);
        n++;
        double delta = x - m1;
        double delta_n = delta / n;
        double delta_n2 = delta_n * delta_n;
        double term1 = delta * delta_n * n1;
        m1 = m1 + delta_n;
        m4 = m4 + term1 * delta_n2 * (n * n - 3*n + 3) + 6 * delta_n2 * m2 - 4*delta_n * m3;
        m3 = m3 + term1 * delta_n * (n - 2) - 3 * delta_n * m2;
        m2 = m2 + term1;
        // FastMath.log gives -Infinity for 0 and NaN for negative values, and that carries into
        // the geometric mean.
        sumOfLogs += FastMath.log(x);
        sum += x;
        sumOfSquares += x * x;
    }

    /**
     * Merges another counter into this one, combining the means and the higher central moments of both sets.
     * @param other another counter to add
     */
    public void merge(ExtendedStatCounter other) {
        // When merging with itself, a clone is merged instead, so the fields are not read while
        // they are being rewritten.
        if (other == this) {
            merge((ExtendedStatCounter) other.clone());
        } else {
            stat.merge(other.stat);
            sumOfLogs += other.sumOfLogs;
            sum += other.sum;
            sumOfSquares += other.sumOfSquares;

            double newN = n + other.n;
            if (newN == 0) {
                return;
            }
            double delta = other.m1 - m1;
            double delta2 = delta * delta;
            double delta3 = delta * delta2;
            double delta4 = delta2 * delta2;
            double newM1 = (n * m1 + other.n * other.m1) / newN;
            // Example: merging {1} into {3} gives delta 2, newN 2 and newM2 = 0 + 0 + 4*1*1/2 = 2,
            // which is the sum of squared deviations around mean 2.
            double newM2 = m2 + other.m2 + delta2 * n * other.n / newN;
            double newM3 = m3 + other.m3 + delta3 * n * other.n * (n - other.n) / (newN*newN);
            newM3 = newM3 + 3 * delta * (n * other.m2 - other.n * m2) / newN;
            double newM4 = m4 + other.m4 + delta4 * n * other.n * (n*n - n*other.n + other.n*other.n) / (newN*newN*newN);
            newM4 = newM4 + 6 * delta2 * (n*n*other.m2 + other.n*other.n*m2) / (newN*newN) + 4 * delta * (n*other.m3 - other.n*m3) / newN;
            n = newN;
            m1 = newM1;
            m2 = newM2;
            m3 = newM3;
            m4 = newM4;
        }
    }

    /**
     * Return the geometric mean. This is the nth root of the product of the values observed by this counter.
     * This method uses the additional column <code>sumOfLogs</code> and the property that
     * exp(log(x_1) + ... + log(x_n)) = (x_1 * ... * x_n).
     * @return the geometric mean, or NaN if no values were observed
     */
    public double getGeometricMean() {
        if (stat.count() > 0) {
            // stat.count() and n grow together, so either one can serve as the divisor.
            return FastMath.exp(sumOfLogs / stat.count());
        }
        return Double.NaN;
    }

    /**
     * Computes the sample skewness of the numeric values of this <code>ExtendedStatCounter</code>.
     * The skewness calculates the asymmetry of the particular values. A value of 0 describes
     * a dataset with a symmetric distribution. Negative numbers describe a skewed left data set and a
     * positive value depicts a skewed right data set. If a <em>k</em>th moment value is
     * <pre>mk(n) = sum_(i=0)^(n-1) (x_i - mean)^k/n,</pre>
     * the moment coefficient of skewness is
     * <pre>g_1 = m3(n) / m2(n)^(3/2)</pre>
     * .
     * @return the skewness of all the values of this dataset, or NaN if the second moment is 0
     */
    public double getSkewness() {
        if (m2 != 0) {
            // Because m2 and m3 are sums, sqrt(n)*m3/m2^1.5 equals (m3/n)/(m2/n)^1.5, which is
            // g_1.
            return (FastMath.sqrt(n) * m3) / FastMath.pow(m2, 1.5);
        }
        return Double.NaN;
    }

    /**
     * Computes the sample kurtosis of the numeric values of this <code>ExtendedStatCounter</code>.
     * The kurtosis describes whether the data is heavier or lighter
     * tailed compared to a normal distribution. If a <em>k</em>th moment value is
     * <pre>mk(n) = sum_(i=0)^(n-1) (x_i - mean)^k/n</pre>,
     * the moment coefficient of kurtosis is
     * <pre>g_2 = m4(n) / m2(n)^2 - 3</pre>
     * .
     * @return The kurtosis of all the values of this dataset, or NaN if the second moment is 0
     */
    public double getKurtosis() {
        if (m2 != 0) {
            // Likewise, n*m4/m2^2 equals (m4/n)/(m2/n)^2, which gives g_2 after subtracting 3.
            return (n * m4) / (m2 * m2) - 3;
        }
        return Double.NaN;
    }

    public double getSum() {
        return sum;
    }

    public double getSumOfLogs() {
        return sumOfLogs;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    public double getNormalizedStdev() {
        // avoid dividing by a zero mean
        if (Double.valueOf(stat.mean()) == 0.0) {
            return 0.0;
        }
        // This is the coefficient of variation, stdev divided by mean.
        return stat.stdev() / stat.mean();
    }

    public StatCounter getStat() {
        return stat;
    }

    public ExtendedStatValue getStatisticsValue() {
        return new ExtendedStatValue(getStat().count(), getStat().mean(), getStat().stdev(), getStat().variance(), getStat().max(), getStat().min(), getSum(), getSumOfLogs(), getSumOfSquares(), getGeometricMean(), getSkewness(), getKurtosis());
    }

    @Override
    public String toString() {
        return stat.toString() + String.format("(sum: %f, sumOfLogs: %f, sumOfSquares: %f, geoMean: %f, skewness: %f, " +
                "kurtosis: %f, nStdev: %f)", getSum(), getSumOfLogs(), getSumOfSquares(), getGeometricMean(),
                getSkewness(), getKurtosis(), getNormalizedStdev());
    }
}
