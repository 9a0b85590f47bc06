/*
 * Declares the aggregation service's error types; each constant registers its code and message
 * with ErrorType under COMPONENT when the class initializes.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Errors of the aggregation service, registered under the AGGR component.
 */
public class AggregatorErrors {

  public static final String COMPONENT = "AGGR";

  public static final ErrorType Unknown =
      register(0, "An unknown aggregation error occurred");

  public static final ErrorType InvalidParameters =
      register(1, "Invalid aggregation parameters");

  public static final ErrorType SolrError =
      register(2, "Error calling Solr during aggregation");

  /**
   * Fixes the component, so each constant passes only its code and message.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
