/*
 * Callback through which an object is handed the active SparkContext.
 */
package com.ixsadex.spark.job.ml;

import org.apache.spark.SparkContext;

public interface SparkContextAware {
  void initSparkContext(SparkContext sparkContext);
}
