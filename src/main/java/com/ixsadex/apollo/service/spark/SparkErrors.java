/*
 * Defines the SPARK component's error types as constants. Each constant is registered through
 * ErrorType.register during class initialization, with a fixed code from 0 to 8 and a message.
 * Callers use these constants to report failures such as an unavailable master, a failed jar
 * build, a missing job configuration or status, or an unlicensed job type.
 */
package com.ixsadex.apollo.service.spark;

import com.ixsadex.apollo.common.error.ErrorType;

public class SparkErrors {

  public static final String COMPONENT = "SPARK";

  // --- Spark errors ---
  public static final ErrorType SparkMasterUnavailable =
      register(0, "No Spark Master available");

  public static final ErrorType UberJarFailure =
      register(1, "Failed to build an jar to execute Spark jobs");

  public static final ErrorType FAILURE_TO_STOP =
      register(2, "Failed to stop Spark driver application");

  public static final ErrorType SparkMasterStatusError =
      register(3, "Failed to retrieve Spark Master status");

  public static final ErrorType JobConfigurationError =
      register(4, "Job configuration error");

  public static final ErrorType JobExecutionError =
      register(5, "Job execution error");

  public static final ErrorType JobConfigurationNotExist =
      register(6, "Job configuration not found");

  public static final ErrorType JobStatusNotExist =
      register(7, "Job execution status not found");

  public static final ErrorType JobNotLicensed =
      register(8, "Not licensed to run the requested job type");

  /**
   * Supplies COMPONENT for every constant, so each declaration passes only its code and message.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
