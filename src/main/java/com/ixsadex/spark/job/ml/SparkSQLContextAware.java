package com.ixsadex.spark.job.ml;

import org.apache.spark.sql.SQLContext;

/**
 * For MLModel that requires an SQLContext at <code>init</code> time
 */
public interface SparkSQLContextAware {
  /**
   * Receives the context that implementations use to build DataFrames.
   */
  public void initSQLContext(SQLContext sqlContext);
}
