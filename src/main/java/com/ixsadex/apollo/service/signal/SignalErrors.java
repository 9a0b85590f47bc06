/*
 * Declares the signals service's two error types, codes 0 and 1, registered with ErrorType under
 * COMPONENT when the class initializes.
 */
package com.ixsadex.apollo.service.signal;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Errors of the signals service, registered under the SIGNAL component.
 */
public class SignalErrors {

  public static final String COMPONENT = "SIGNAL";

  public static final ErrorType CollectionNotFound =
      register(0, "Collection not found");

  public static final ErrorType SignalsNotEnabled =
      register(1, "Signals are not enabled for this collection");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
