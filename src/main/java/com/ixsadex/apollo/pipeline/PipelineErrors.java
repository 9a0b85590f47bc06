/*
 * Defines the pipeline error types as constants. Each is registered with ErrorType under component
 * "PIPELINE", with a fixed code and message, when the class is initialised.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Error types of pipelines, profiles and stages.
 */
public class PipelineErrors {
  /**
   * This is a string-literal constant, so it is inlined and already set when the registrations
   * below run, whatever their order.
   */
  public static final String COMPONENT = "PIPELINE";

  public static final ErrorType Unknown = register(0, "Unknown pipeline error");
  public static final ErrorType UnknownPipeline = register(1, "Unknown pipeline");
  public static final ErrorType UnknownStage = register(2, "Unknown stage");
  public static final ErrorType UnknownStageType = register(3, "Unknown stage type");
  public static final ErrorType UnknownProfile = register(4, "Unknown profile");
  public static final ErrorType PipelineRuntimeError = register(5, "Pipeline runtime error");
  public static final ErrorType PipelineUnsafeError = register(6, "Pipeline contains unsafe stages");
  public static final ErrorType PipelineNotSuccessfulStatus = register(7, "Pipeline did not finish successfully");

  /**
   * Pairs this class's component with the given code and message; codes 0 to 7 are used above.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
