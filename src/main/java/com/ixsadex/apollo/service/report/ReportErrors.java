package com.ixsadex.apollo.service.report;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Errors of the reports service, registered under the REPORT component.
 */
public class ReportErrors {

  public static final String COMPONENT = "REPORT";

  public static final ErrorType MissingRequeriedParams =
      register(0, "Required report parameters are missing");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
