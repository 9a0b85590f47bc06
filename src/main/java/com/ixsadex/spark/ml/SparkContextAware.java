package com.ixsadex.spark.ml;

import org.apache.spark.SparkContext;

/**
 * Marks models that receive the shared local SparkContext before their init runs.
 */
public interface SparkContextAware {
  void initSparkContext(SparkContext sparkContext);
}
