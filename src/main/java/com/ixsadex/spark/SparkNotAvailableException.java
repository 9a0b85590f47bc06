package com.ixsadex.spark;

/**
 * Thrown when a Spark job is to run but no Spark master is available.
 */
public class SparkNotAvailableException extends RuntimeException {

  public SparkNotAvailableException(String message) {
    super(message);
  }
}
