/*
 * Spark property keys and their string defaults, used by SparkConfiguration as configuration names
 * and initial values.
 */
package com.ixsadex.spark;

public class SparkConfigurationConstants {

  /* Configuration constants */
  public static final String SPARK_EXECUTOR_MEMORY  = "spark.executor.memory";
  public static final String SPARK_TASK_MAX_FAILURES = "spark.task.maxFailures";
  public static final String DEFAULT_SPARK_EXECUTOR_MEMORY = "2g";
  public static final String DEFAULT_SPARK_TASK_MAX_FAILURES = "10";

}
