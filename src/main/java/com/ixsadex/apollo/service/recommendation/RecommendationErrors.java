/*
 * Declares the recommendation service's error types, codes 0 to 4, each registered with ErrorType
 * under COMPONENT.
 */
package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Errors of the recommendation service, registered under the RECO component.
 */
public class RecommendationErrors {

  public static final String COMPONENT = "RECO";

  public static final ErrorType InvalidRequest =
      register(0, "Invalid recommendation request");

  public static final ErrorType NullQuery =
      register(1, "The recommendation request has no query");

  public static final ErrorType NullDocument =
      register(2, "The recommendation request has no document");

  public static final ErrorType DisabledFeature =
      register(3, "Recommendations are not enabled for this collection");

  public static final ErrorType RecommendationPOST =
      register(4, "Could not process the recommendation request");

  /**
   * Runs from the static initializers in textual order, so touching any constant registers all
   * five codes, starting with 0.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
